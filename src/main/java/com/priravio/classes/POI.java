/*
 * Plain holder of one point of interest. DataLayerTest expects Core_DB's get_POI to return one
 * with id 0 for a deleted row.
 */
package com.priravio.classes;

public class POI
{
	public long     id           = 0;
	public String   Name         = "";
	public String   Description  = "";
	public double   LAT          = 0;
	public double   LON          = 0;
	public double   ALT          = 0;
	public int      Type         = 0;
	public long     creationDate = 0;
	public int      Sharing      = 0;
	public boolean  Mark         = false;
	public int      Alert        = 0;
}
