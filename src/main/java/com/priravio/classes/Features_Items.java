/*
 * Holds one FEATURES_2 row, filled by Features_DB by column name. It also carries display and
 * purchase fields that the database read leaves at their defaults.
 */
package com.priravio.classes;

//това ще го държим в лист
public class Features_Items {
    public String Id,feature,domain,title_bg,title_en,description_bg,description_en,
            files,original_files,version,api_version,bundle_id,type,filename;
    public Integer filesize;
    /**
     * icon_id is not set in the constructor and keeps Java's default of 0.
     */
    public int icon_id, relation;
    public boolean purchased, not_implemented, enabled;

    public float price;
    public Features_Items(){
        Id="";feature="";domain="";description_bg="";description_en="";version="";files="";original_files="";
        title_bg="";title_en=""; api_version=""; bundle_id=""; type=""; purchased=false; not_implemented=true; price=0f;
        enabled=false; filename=""; filesize=0; relation=0;
    }
}
