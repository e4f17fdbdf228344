/*
 * A saved route: its title, routing method, the map data version and its waypoints in order.
 * waypoints starts as an empty list.
 */
package com.priravio.classes;

import java.util.ArrayList;

public class Route
{
	public long     id             = 0;
	public String   title          = "";
	public String   db_Version     = "";
	public int      routing_method = 0;
	public String   description    = "";
	public long     date           = 0;
	public ArrayList<WayPoint> waypoints = new ArrayList<WayPoint>();
}
