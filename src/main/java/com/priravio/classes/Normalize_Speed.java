package com.priravio.classes;

/**
 * Speeds given in km/h, in the units of the chosen system.
 */
public class Normalize_Speed
{
	/** The number alone: km/h when metric, else mph. */
	public static float Convert_No_Marks(int kmh, boolean metric)
	{
		// Example: 100 km/h gives about 62.14 mph.
		return metric ? kmh : kmh / 1.609344f;
	}
}
