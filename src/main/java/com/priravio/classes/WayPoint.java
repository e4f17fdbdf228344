/*
 * Stores coordinates as scaled integers alongside object and poi ids, and converts them back to
 * degrees by dividing by OFRM.Multiplier.
 */
package com.priravio.classes;

import com.priravio.OFRM;

public class WayPoint
{

	public long id = 0;
	public int lat = 0;
	public int lon = 0;
	public long    object_id      = 0;
	public long    poi_id         = 0; 
	public float   percent        = 0;	
	public int[] route_segment;
	

	public WayPoint() 
	{
	
		
	} 
	public WayPoint(int oid, int la, int lo) {
		lat = la;
		lon = lo;
		object_id = oid;
	} 
	
	
	public WayPoint(int oid, int la, int lo, int per) {
		lat = la;
		lon = lo;
		object_id = oid;
		// per counts ten-thousandths, so 2500 becomes 0.25.
		percent = (float)per / 10000.0f;
	}
	
	public float lat(){
		// Casting to float before dividing keeps the fractional part that integer division would
		// lose.
		return (float)lat/ OFRM.Multiplier;
	}
	
	public float lon(){
		return (float)lon/ OFRM.Multiplier;
	}



}
