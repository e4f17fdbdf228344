/*
 * Plain holder of one map object. lat and lon are parallel arrays that stay null until set.
 */
package com.priravio.classes;

public class Map_Object
{
	public long     id           = 0;
	public String   name         = "";
	public long     type_id      = 0;
	public long     city_id      = 0;
	public long     kvartal_id   = 0;
	public double[] lat;
	public double[] lon;
	public int      maxspeed     = 0;
}
