/*
 * Plain holder of one record: its name, coordinates, its city's name, and the ids of its country,
 * state, region and city.
 */
package com.priravio.classes;

public class Kvartal
{
	public long     id           = 0;
	public String   name         = "";
	public String   city         = "";
	public float    lat          = 0;
	public float    lon          = 0;
	public int      country_id   = 0;
	public int      state_id     = 0;
	public int      region_id    = 0;
	public int      city_id      = 0;
}
