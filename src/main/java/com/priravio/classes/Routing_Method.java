/*
 * Plain holder of one routing method: its id and display name.
 */
package com.priravio.classes;

public class Routing_Method
{
	public long     id           = 0;
	public String   name         = "";
}
