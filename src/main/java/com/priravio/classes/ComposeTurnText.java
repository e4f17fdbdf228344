/*
 * Builds a spoken navigation instruction from a numeric maneuver code, a distance in meters, an
 * object name and two optional numbers. Both compose methods pick a phrase from the Android string
 * resources by code and round the distance to metric or imperial units, as OFRM.metric_system
 * chooses. They then append a unit word, the object name and numbers. The locale field, set
 * through SetLocale or SetLocaleStr before composing, decides whether numbers go through
 * OFRM.SayNumVoiced (locale 1) or are written as plain digits. Both compose methods read resources
 * from OFRM.instance rather than from the context given to the constructor.
 */
package com.priravio.classes;

import android.content.Context;
import android.util.Log;

import com.priravio.OFRM;
import com.priravio.R;

public class ComposeTurnText
{
	/**
	 * Starts at 0; in this class only the value 1 changes any output.
	 */
	int locale = 0;

	/**
	 * ASCII digits only, tested one at a time as substrings by StrContainsDigits.
	 */
	String[] digits =
	{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	/**
	 * Set by the constructor; the compose methods declare their own local ctx from OFRM.instance,
	 * which hides this field.
	 */
	Context ctx;

	public ComposeTurnText(Context ctx)
	{
		this.ctx = ctx;
	}

	public void SetLocale(int locale)
	{
		this.locale = locale;
	}

	/**
	 * The string is mapped to the same integer codes by OFRM.localeStr_to_int, so the rules for
	 * locale 1 apply to whatever string maps to 1.
	 */
	public void SetLocaleStr(String locale)
	{
		SetLocale(OFRM.localeStr_to_int(locale));
	}

	/**
	 * Returns true as soon as any ASCII digit occurs anywhere in str; an empty string gives false.
	 * On a one-character substring it tests whether that character is a digit.
	 */
	boolean StrContainsDigits(String str)
	{
		for (int i = 0; i < digits.length; i++)
		{
			if (str.contains(digits[i]))
				return true;
		}
		return false;
	}

	// Replaces every run of digits with its spoken form (locale 1 only)
	public String replaceDigits(String buff)
	{
		// For any locale other than 1 the input comes back unchanged.
		if (this.locale == 1)
		{
			// k is not reset between passes, so each pass resumes at the start of the words just
			// inserted instead of rescanning from the beginning.
			int k = 0;
			while (StrContainsDigits(buff))
			{
				String tmp_buff = "";
				// Moves k forward to the first digit of the next run.
				while (k < buff.length() & !StrContainsDigits(buff.substring(k, k + 1)))
				{
					k++;
				}
				// j counts the digits in the current run, and tmp_buff collects them.
				int j = 0;
				// Gathers consecutive digits. For example, "Bus 12A" gives k = 4, tmp_buff = "12"
				// and j = 2, so the next step yields "Bus " + SayNumVoiced(1, 12, true) + "A".
				while (k + j < buff.length() & StrContainsDigits(buff.substring(k + j, k + j + 1)))
				{
					tmp_buff += buff.charAt(k + j);
					j++;
					// Leaves the loop when the run reaches the end of the string.
					if (k + j < buff.length())
						continue;
					else
						break;
				}
				// Splices the voiced number in place of the digit run. A run too large for an int
				// makes Integer.valueOf throw NumberFormatException.
				buff = buff.substring(0, k) + OFRM.SayNumVoiced(this.locale, Integer.valueOf(tmp_buff), true) + buff.substring(k + j, buff.length());
			}
		}
		return buff;
	}

	/**
	 * The turn code selects the phrase: 0 to 8 for basic and transit moves, 301 to 303 for
	 * roundabouts, 401 to 404 for ramps and 501/502 for U-turns. Codes 101/102 share the
	 * right-turn text and 201/202 the left-turn text. An unknown code leaves turn_text empty, and
	 * the result still gets the distance part.
	 */
	public String DoComposeTurnText(int turn, double distance, String object_name, int street_number, int object_position)
	{
		String turn_text = "";
		Context ctx = OFRM.instance;

		if (turn == 0)
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_left);
		else if (turn == 1)
			turn_text = ctx.getResources().getString(R.string.navigation_move_keep_straight);
		else if (turn == 2)
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_right);
		else if (turn == 3)
			turn_text = ctx.getResources().getString(R.string.navigation_move_midpoint); // ...midpoint...
		else if (turn == 4)
			turn_text = ctx.getResources().getString(R.string.navigation_move_arrival); // ...arrival...
		else if (turn == 5)
			turn_text = ctx.getResources().getString(R.string.navigation_move_approach_stop); // ...approaching
																								// stop...
		else if (turn == 6)
			turn_text = ctx.getResources().getString(R.string.navigation_move_change_pubtransp); // ...change
																									// public
																									// transport...
		else if (turn == 7)
			turn_text = ctx.getResources().getString(R.string.navigation_move_recede_stop); // ...recede stop...
		else if (turn == 8)
			turn_text = ctx.getResources().getString(R.string.navigation_move_mount_pubtransp);// ...mount public
																								// transport...
		else if (turn == 101)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_right);
		} else if (turn == 102)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_right);
		} else if (turn == 201)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_left);
		} else if (turn == 202)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_left);
		} else if (turn == 301)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_roundabout_entry); // Enter
																										// roundabout
		} else if (turn == 302)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_roundabout_exit); // Exit
																									// roundabout
		} else if (turn == 303)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_roundabout_exit_no); // Exit
																										// roundabout
																										// at no. X
		} else if (turn == 401)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_ramp_enter_left); // Enter ramp left side
		} else if (turn == 402)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_ramp_enter_right); // Enter ramp right side
		} else if (turn == 403)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_ramp_exit_right); // Exit ramp right side
		} else if (turn == 404)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_ramp_exit_left);// Exit ramp left side
		} else if (turn == 501)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_u_turn_left); // U-turn left
		} else if (turn == 502)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_u_turn_right); // U-turn right
		}

		// Metric example: 1234.6 m rounds to 1235, and dividing by 10 and multiplying by 10 gives
		// 1230. Above 2000 m the value becomes whole kilometers by integer division, so 2999 m
		// gives 2. Imperial: above 5280 ft it becomes rounded miles; otherwise the feet are
		// truncated to tens.
		int distance_int = 0;
		if (!OFRM.metric_system)
		{
			float distance_in_ft = (float) Math.round(Normalize_Distance.meters_to_feets((float) distance));
			if (distance_in_ft > 5280)
			{
				distance_int = Math.round(Normalize_Distance.meters_to_miles((float) distance));
			} else
			{
				int tmp = ((int) distance_in_ft) / 10;
				distance_int = tmp * 10;
			}
		} else
		{
			int tmp = 0;
			int distance_long = (int) Math.round(distance);
			if (distance_long > 2000)
			{
				distance_int = distance_long / 1000;
			} else
			{
				tmp = distance_long / 10;
				distance_int = tmp * 10;
			}
		}
		String distance_roundup = "";

		// Copying keeps object_name unchanged for the later checks; a null object_name throws
		// NullPointerException here.
		String oname = new String(object_name);

		// For transit codes 5 to 8 and roundabout exits 302/303, the object name takes the place
		// of the distance, and no unit word follows.
		if ((turn >= 5 && turn <= 8) || turn == 302 || turn == 303)
		{
			// The approach-stop and recede-stop codes always use the name as given.
			if ((turn == 7) || (turn == 5))
			{
				distance_roundup += " " + object_name;
			} else
			{
				// For codes 6, 8, 302 and 303 in locale 1, digits in the name are replaced by
				// their voiced form, provided the result is not empty.
				String clean_oname = replaceDigits(oname);
				if ((!clean_oname.equals("")) && (this.locale == 1))
				{
					distance_roundup += " " + clean_oname;
				} else
				{
					distance_roundup += " " + object_name;
				}
			}
		} else if (this.locale == 1)
		{
			// Every other code speaks the rounded distance; only locale 1 passes it through
			// SayNumVoiced.
			distance_roundup += " " + OFRM.SayNumVoiced(this.locale, distance_int, false);
		} else
		{
			distance_roundup += " " + String.valueOf(distance_int);
		}

		// The unit word uses the same thresholds as the rounding above (2000 m, 5280 ft), so the
		// unit matches the number it follows.
		if (!((turn >= 5 && turn <= 8) || turn == 302 || turn == 303))
		{
			if (OFRM.metric_system)
			{
				if (Math.round(distance) > 2000)
				{
					distance_roundup += " " + ctx.getResources().getString(R.string.navigation_move_km);
				} else
				{
					distance_roundup += " " + ctx.getResources().getString(R.string.navigation_move_meters);
				}
			} else if (Math.round(Normalize_Distance.meters_to_feets((float) distance)) > 5280)
			{
				distance_roundup += " " + ctx.getResources().getString(R.string.navigation_move_miles);
			} else
			{
				distance_roundup += " " + ctx.getResources().getString(R.string.navigation_move_feets);
			}
		}

		// Gives phrase then distance, for example the left-turn text + " 1230 " + the meters text.
		String turn_text_str = turn_text + distance_roundup;

		// Only plain left, straight and right moves (0 to 2 and 101/102/201/202) get a "via"
		// clause naming the object.
		if (!object_name.equals("") && ((turn >= 0 && turn <= 2) || turn == 202 || turn == 201 || turn == 102 || turn == 101))
		{
			if (!object_name.equals(""))
				turn_text_str += " " + ctx.getResources().getString(R.string.navigation_move_via) + " " + object_name;
		}

		// Arrival appends the name, then the street number and object position, each only when it
		// is nonzero.
		if (turn == 4)
		{
			if (!object_name.equals(""))
			{
				turn_text_str += " " + object_name;
			}
			if (street_number != 0)
			{
				turn_text_str += " " + OFRM.SayNumVoiced(this.locale, street_number, false);
			}
			if (object_position != 0)
			{
				turn_text_str += " " + OFRM.SayNumVoiced(this.locale, object_position, false);
			}
		}
		// A roundabout exit always appends street_number through SayNumVoiced with true, even when
		// it is 0.
		if (turn == 302)
		{
			turn_text_str += " " + OFRM.SayNumVoiced(this.locale, street_number, true);
		}
		// Debug log of the finished text.
		Log.d(OFRM.TAG, "TURN TEXT made: " + turn_text_str);

		return turn_text_str;
	}

	/**
	 * Same computation as DoComposeTurnText, except that left/right codes use the *_new resources
	 * and the sentence starts with the after_text phrase. The distance comes before the maneuver
	 * instead of after it.
	 */
	public String DoComposeTurnText_(int turn, double distance, String object_name, int street_number, int object_position)
	{
		String turn_text = "";
		Context ctx = OFRM.instance;

		if (turn == 0)
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_left_new);
		else if (turn == 1)
			turn_text = ctx.getResources().getString(R.string.navigation_move_keep_straight);
		else if (turn == 2)
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_right_new);
		else if (turn == 3)
			turn_text = ctx.getResources().getString(R.string.navigation_move_midpoint); // ...midpoint...
		else if (turn == 4)
			turn_text = ctx.getResources().getString(R.string.navigation_move_arrival); // ...arrival...
		else if (turn == 5)
			turn_text = ctx.getResources().getString(R.string.navigation_move_approach_stop); // ...approaching stop...
		else if (turn == 6)
			turn_text = ctx.getResources().getString(R.string.navigation_move_change_pubtransp); // ...change public
																									// transport...
		else if (turn == 7)
			turn_text = ctx.getResources().getString(R.string.navigation_move_recede_stop); // ...recede stop...
		else if (turn == 8)
			turn_text = ctx.getResources().getString(R.string.navigation_move_mount_pubtransp);// ...mount public
																								// transport...
		else if (turn == 101)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_right_new);
		} else if (turn == 102)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_right_new);
		} else if (turn == 201)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_left_new);
		} else if (turn == 202)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_left_new);
		} else if (turn == 301)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_roundabout_entry); // Enter
																										// roundabout
		} else if (turn == 302)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_roundabout_exit); // Exit
																									// roundabout
		} else if (turn == 303)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_roundabout_exit_no); // Exit
																										// roundabout
																										// at no. X
		} else if (turn == 401)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_ramp_enter_left); // Enter ramp left side
		} else if (turn == 402)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_ramp_enter_right); // Enter ramp right side
		} else if (turn == 403)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_ramp_exit_right); // Exit ramp right side
		} else if (turn == 404)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_ramp_exit_left);// Exit ramp left side
		} else if (turn == 501)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_u_turn_left); // U-turn left
		} else if (turn == 502)
		{
			turn_text = ctx.getResources().getString(R.string.navigation_move_turn_u_turn_right); // U-turn right
		}

		// Read once and placed at the front of the result.
		String after_text = ctx.getResources().getString(R.string.navigation_move_turn_after_new);

		// Same rounding as in DoComposeTurnText: whole kilometers above 2000 m or rounded miles
		// above 5280 ft, otherwise tens of meters or feet.
		int distance_int = 0;
		if (!OFRM.metric_system)
		{
			float distance_in_ft = (float) Math.round(Normalize_Distance.meters_to_feets((float) distance));
			if (distance_in_ft > 5280)
			{
				distance_int = Math.round(Normalize_Distance.meters_to_miles((float) distance));
			} else
			{
				int tmp = ((int) distance_in_ft) / 10;
				distance_int = tmp * 10;
			}
		} else
		{
			int tmp = 0;
			int distance_long = (int) Math.round(distance);
			if (distance_long > 2000)
			{
				distance_int = distance_long / 1000;
			} else
			{
				tmp = distance_long / 10;
				distance_int = tmp * 10;
			}
		}
		String distance_roundup = "";

		String oname = new String(object_name);

		// Transit and roundabout-exit codes speak the object name here, with no distance.
		if ((turn >= 5 && turn <= 8) || turn == 302 || turn == 303)
		{
			if ((turn == 7) || (turn == 5))
			{
				distance_roundup += " " + object_name;
			} else
			{
				String clean_oname = replaceDigits(oname);
				if ((!clean_oname.equals("")) && (this.locale == 1))
				{
					distance_roundup += " " + clean_oname;
				} else
				{
					distance_roundup += " " + object_name;
				}
			}
		} else if (this.locale == 1)
		{
			distance_roundup += " " + OFRM.SayNumVoiced(this.locale, distance_int, false);
		} else
		{
			distance_roundup += " " + String.valueOf(distance_int);
		}

		// Adds the unit word only when a distance was spoken.
		if (!((turn >= 5 && turn <= 8) || turn == 302 || turn == 303))
		{
			if (OFRM.metric_system)
			{
				if (Math.round(distance) > 2000)
				{
					distance_roundup += " " + ctx.getResources().getString(R.string.navigation_move_km);
				} else
				{
					distance_roundup += " " + ctx.getResources().getString(R.string.navigation_move_meters);
				}
			} else if (Math.round(Normalize_Distance.meters_to_feets((float) distance)) > 5280)
			{
				distance_roundup += " " + ctx.getResources().getString(R.string.navigation_move_miles);
			} else
			{
				distance_roundup += " " + ctx.getResources().getString(R.string.navigation_move_feets);
			}
		}

		// Order is after_text, distance with its unit, then the maneuver; for example after_text +
		// " 120 " + meters text + " " + right-turn text.
		String turn_text_str = after_text + distance_roundup + " " + turn_text;

		// Appends the "via" clause for plain left, straight and right codes with a non-empty name.
		if (!object_name.equals("") && ((turn >= 0 && turn <= 2) || turn == 202 || turn == 201 || turn == 102 || turn == 101))
		{
			if (!object_name.equals(""))
				turn_text_str += " " + ctx.getResources().getString(R.string.navigation_move_via) + " " + object_name;
		}

		// Arrival details are appended only when nonzero or non-empty, as in DoComposeTurnText.
		if (turn == 4)
		{
			if (!object_name.equals(""))
			{
				turn_text_str += " " + object_name;
			}
			if (street_number != 0)
			{
				turn_text_str += " " + OFRM.SayNumVoiced(this.locale, street_number, false);
			}
			if (object_position != 0)
			{
				turn_text_str += " " + OFRM.SayNumVoiced(this.locale, object_position, false);
			}
		}
		// Appends the roundabout exit number even when it is 0.
		if (turn == 302)
		{
			turn_text_str += " " + OFRM.SayNumVoiced(this.locale, street_number, true);
		}
		// The log line also records every input, so a text can be traced back to its turn code and
		// distance.
		Log.d(OFRM.TAG, "TURN TEXT made: " + turn_text_str + " dir: " + turn + " distance: " + distance + " object_name: " + object_name + " street_number: " + street_number + " object_position: " + object_position);

		return turn_text_str;
	}
}
