/*
 * Plain record of a track's visibility, color, date, length in meters and title.
 */
package com.priravio.classes;

public class Track
{
	public long     id           	= 0;
	public boolean 	visible 		= false;
	public boolean 	enabled 		= false;
	public int 		color 		= 0;
	/**
	 * Thickness starts at 1, while the other numeric fields start at zero.
	 */
	public int 		thickness 	= 1;
	public int		on_date		= 0;
	public float	meters		= 0.0f;
	public String   title        	="";
}
