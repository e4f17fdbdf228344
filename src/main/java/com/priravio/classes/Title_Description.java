/*
 * Holds an id, a title, a description and a checked flag, all starting at empty or zero values.
 */
package com.priravio.classes;

public class Title_Description
{
	public long     id           = 0; 
	public String   title        = "";
	public String   description  = "";
	public boolean  checked      = false;
}
