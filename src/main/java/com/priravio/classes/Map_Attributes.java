/*
 * Plain holder of one attribute record: its id, name and type code.
 */
package com.priravio.classes;

public class Map_Attributes
{
	public long     id           = 0;
	public String   name         = "";
	public int      type         = 0;
}
