/*
 * Plain holder of one city record, with zero and empty-string defaults until a loader fills it.
 */
package com.priravio.classes;

public class City
{
	public long     id           = 0;
	public String   name         = "";
	public String   region       = "";
	public float    lat          = 0;
	public float    lon          = 0;
	public int      country_id   = 0;
	public int      state_id     = 0;
	public int      region_id    = 0;
}
