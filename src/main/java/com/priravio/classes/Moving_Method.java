/*
 * Plain holder of one moving method: an id, a name and three byte-sized settings.
 */
package com.priravio.classes;

public class Moving_Method
{
	public long     id              = 0;
	public String   name            = "";
	public byte     size_filter     = 0;
	public byte     enter_one_way   = 0;
	public byte     enter_forbidden = 0;
}
