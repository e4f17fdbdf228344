/*
 * A mutable pair of doubles, x and y, set by the constructor.
 */
package com.priravio.classes;

public class PointD
{
	public double x;
	public double y;

	public PointD(double x, double y)
	{
		this.x = x;
		this.y = y;
	}
}
