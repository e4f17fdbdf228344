/*
 * Holds a named record with id, float coordinates and country_id.
 */
package com.priravio.classes;

public class State {
	public long 	id 			= 0;
	public String  	name 		= "";
	public float 	lat 		= 0;
	public float 	lon 		= 0;
	public int 		country_id 	= 0;
}
