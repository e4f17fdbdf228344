/*
 * Holds one FEATURES_IN_BUNDLES row, with zero ids and empty texts until Features_DB fills it.
 */
package com.priravio.classes;

public class Features_In_Bundles_Items {
    public Integer id;
    public Integer bundle_id;
    public Integer feature_id;
    public String description;
    public String notes;
    public Features_In_Bundles_Items(){
        id=0; bundle_id=0; feature_id=0; description=""; notes="";
    }
}
