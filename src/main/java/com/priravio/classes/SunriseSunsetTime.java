/*
 * Computes the sunrise or sunset time for one UTC calendar day. The constructor truncates the
 * given date to UTC midnight, and time() adds the event's computed hour to that midnight. Both
 * getters share this state and run the same steps, seeded with an approximate event time of 6 h or
 * 18 h.
 */
package com.priravio.classes;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sunrise and sunset for a place and a day, by the sunrise equation of the Almanac for Computers
 * (zenith 90.833 degrees). The times are the UT times shifted by timezone hours.
 */
public class SunriseSunsetTime
{
	double lat, lon;
	int timezone;
	Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	public SunriseSunsetTime(double lat, double lon, Date date, int timezone)
	{
		this.lat = lat;
		this.lon = lon;
		this.timezone = timezone;
		day.setTime(date);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
	}

	public Date getSunrise()
	{
		return time(true);
	}

	public Date getSunset()
	{
		return time(false);
	}

	Date time(boolean rising)
	{
		double lngHour = lon / 15;
		double t = day.get(Calendar.DAY_OF_YEAR) + ((rising ? 6 : 18) - lngHour) / 24;
		double M = 0.9856 * t - 3.289;
		double L = mod(M + 1.916 * sin(M) + 0.020 * sin(2 * M) + 282.634, 360);
		double RA = mod(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(L)))), 360);
		// Moves RA into the same 90-degree quadrant as L, since atan alone loses the quadrant,
		// then converts degrees to hours.
		RA = (RA + Math.floor(L / 90) * 90 - Math.floor(RA / 90) * 90) / 15;
		double sinDec = 0.39782 * sin(L);
		double cosDec = Math.cos(Math.asin(sinDec));
		double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * sin(lat)) / (cosDec * Math.cos(Math.toRadians(lat)));
		// Clamping keeps acos defined: when the sun never rises or never sets, cosH leaves [-1, 1]
		// and the result would otherwise be NaN.
		double H = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
		H = (rising ? 360 - H : H) / 15;
		double UT = mod(H + RA - 0.06571 * t - 6.622 - lngHour, 24);
		return new Date(day.getTimeInMillis() + Math.round((UT + timezone) * 3600000));
	}

	static double sin(double degrees)
	{
		return Math.sin(Math.toRadians(degrees));
	}

	static double mod(double a, double b)
	{
		// Keeps the result in [0, b) for negative a too: mod(-30, 360) gives 330, where Java's %
		// alone gives -30.
		return ((a % b) + b) % b;
	}
}
