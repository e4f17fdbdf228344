/*
 * Holds one point's latitude, longitude and elevation; time stays null until it is set.
 */
package com.priravio.classes;

import java.util.Date;

public class TrackPoint 
{
	public double   lat;
	public double   lon;
	public double   elevation;
	public Date time;
}
