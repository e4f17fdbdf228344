/*
 * Holds what one search-result list row shows and identifies, filled either from explicit title,
 * subtitle, id, icon and distance values or from a City.
 */
package com.priravio.models;

import com.priravio.R;
import com.priravio.classes.City;

/**
 *
 * Search Row Model. Used to model a List Item
 *
 */
public class Search_Row_Model {

    public String Title = "";
    public String  Sub_Title = "";

    public int Icon = 0;
    public long ID = 0;

    public double Distance = 0;
    public float Percent = 0;

    public float lat = 0;
    public float lon = 0;

    public int pos = 0;
    public int number = 0;



    public Search_Row_Model(String title,String sub_title,long id,int icon,double distance){
        Title = title;
        Sub_Title = sub_title;
        Icon = icon;
        ID = id;
        Distance = distance;
    }

    /**
     * Copies name, region, id and coordinates from the city and uses the city drawable, so
     * Distance, Percent, pos and number keep their 0 defaults.
     */
    public Search_Row_Model(City c){
        Title = c.name;
        Sub_Title = c.region;
        Icon = R.drawable.city;
        ID = c.id;
        lat = c.lat;
        lon = c.lon;

    }
}
