package com.priravio.classes;

/**
 * Distances for display and speech, in metric or imperial units.
 */
public class Normalize_Distance
{
	public static float meters_to_feets(float meters)
	{
		return meters * 3.28084f;
	}

	public static float meters_to_miles(float meters)
	{
		return meters / 1609.344f;
	}

	/** Example: 850 m gives "850 m", 2500 m gives "2.5 km"; 100 m imperial gives "328 ft". */
	public static String Convert(float meters, boolean metric)
	{
		if (metric)
		{
			// Switches to km at 1000 m and to miles at 5280 ft. Exactly 1000 m gives "1.0 km", one
			// decimal after rounding.
			if (meters < 1000) return Math.round(meters) + " m";
			return Math.round(meters / 100) / 10.0 + " km";
		}
		float feet = meters_to_feets(meters);
		if (feet < 5280) return Math.round(feet) + " ft";
		return Math.round(meters_to_miles(meters) * 10) / 10.0 + " mi";
	}
}
