/*
 * Holds name, details, object_id and percent, empty or zero by default.
 */
package com.priravio.classes;

public class Street_Detail {
	public String Name = "";
	public String Details = "";
	public int object_id = 0;
	public float percent = 0;
}
