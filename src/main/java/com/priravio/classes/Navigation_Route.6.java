package com.priravio.classes;

import android.content.ContentValues;
import android.location.Location;
import android.os.Handler;

import com.priravio.Main_UI;
import com.priravio.OFRM;
import com.priravio.views.GLMapView;
import java.util.ArrayList;

public class Navigation_Route
{
  public class Ways
  {
    public double lon1, lat1, lon2, lat2;
    public double way_length;

    public String name;

    public int id;
    public int type_id;
    public int num_lanes;
    public int speed_limit;
    public boolean is_tunnel;
  }

  public class Path
  {
    public int junction_id;
    public double path_length;
    public ArrayList<Ways> Ways;
    public Direction direction;
    public boolean direction_spoken              = false;
    public boolean direction_immediate_spoken    = false;
    public LanesConfig lane_assist;
    public ArrayList<Alarms> Alarms;
    public boolean has_jcv                       = false;
    public boolean has_la                        = false;
    public boolean has_rs                        = false;
    public boolean has_alarm                     = false;
    public String jcv_name                       = "";
    public boolean is_midpoint                   = false;
  }

  public class Segment
  {
    public float percent_beg = 0;

    public double segment_length;

    public ArrayList<Path> Paths;
  }
  public ArrayList<Segment>   Segments;

  public Map_DB mdb;
  boolean found_adequate_object;
  public int lock_id_shortest;
  static double lastBearing;
  /**
   * Snaps a fix onto the closest route way whose direction agrees with travel, returning a copy of
   * the fix. Sets found_adequate_object and lock_id_shortest, and moves lock_route_radius one step
   * toward its low or high bound.
   */
  public Location LockRoute(Location fix)
  {
    Location outLoc = new Location(fix);
    double loc_lat = fix.getLatitude();
    double loc_lon = fix.getLongitude();
    double locate_bearing;

    // Without a bearing in the fix, the one from the previous call is reused so direction matching
    // still has something to compare against.
    if (fix.hasBearing())
      locate_bearing = fix.getBearing();
    else
      locate_bearing = lastBearing;

    // Reset before the zoom check, so a skipped call reports that nothing was locked.
    found_adequate_object = false;

    // At zoom values above 5 the fix is returned unchanged and the radius is left as it is.
    if (GLMapView.native_get_zoom() > 5)
      return outLoc;
    
    int[] om = GLMapView.native_get_objects_lonlat((float) loc_lon, (float) loc_lat, lock_route_radius);

    // Any real candidate scores far below this start value, so the first one that passes the
    // margins wins.
    double best_score = 100000;

    if (om != null && om.length > 0)
    {
      double best_lon = loc_lon;
      double best_lat = loc_lat;
      double best_bear = locate_bearing;
      for (int i = 0; i < om.length; i++)
      {
        // Only objects that belong to the current route can be locked onto.
        boolean obj_in_path = FindObjIDInRouteLockRoute(om[i]);
        if (!obj_in_path)
          continue;

        ContentValues cvobj = mdb_get_object(om[i]);

        if (cvobj == null)
          continue;

        Integer type_id = cvobj.getAsInteger("type_id");

        if (type_id == null)
          continue;

        boolean is_routable = false;

        // Public transport mode accepts every routable type; other modes also drop transit and
        // connector types.
        if (moving_method == OFRM.mm_public_transport)
        {
          is_routable = mdb.is_object_type_routable(type_id);
        }
        else
          is_routable = mdb.is_object_type_routable(type_id)  && !GLMapView.native_isObjectTypePublicTransport(type_id) && !GLMapView.native_isObjectTypeConnector(type_id);

        if (!is_routable)
          continue;

        Map_Object mapobj = mdb_get_map_object(om[i]);

        boolean cache_check = cache_is_type_allowed(type_id);

        if (cvobj == null || !cache_check)
          continue;

        for (int j = 0; j + 1 < mapobj.lat.length; ++j)
        {
          double lon1 = mapobj.lon[j];
          double lon2 = mapobj.lon[j + 1];
          double lat1 = mapobj.lat[j];
          double lat2 = mapobj.lat[j + 1];

          PointD p1 = new PointD(loc_lon, loc_lat);
          PointD p2 = new PointD(lon1, lat1);
          PointD p3 = new PointD(lon2, lat2);
          PointD pd = ProjectDot(p1, p2, p3);

          float current_speed = fix.getSpeed();
          boolean error_margin_speed;
          boolean error_margin_distance;
          boolean error_margin;
          error_margin_speed = true;
          error_margin_distance = true;
          float av_bearing = (float) locate_bearing;
          double way_bearing = getBearing(lat1, lon1, lat2, lon2);
          double bearing_diff;


          // Adjust way_bearing if OK to travel both ways on Way

          boolean one_way = GLMapView.native_get_ignoreOneWay() || !GLMapView.native_isIDOneWay(om[i]);
          // Where travel is allowed both ways, way_bearing is folded by 180 to within 90 degrees
          // of travel, so driving against the drawing direction still matches. For a one-way way
          // it is only wrapped by 360, so the reverse direction stays about 180 degrees off.
          if (one_way)
          {
            while (way_bearing - locate_bearing > 90)
              way_bearing -= 180;

            while (locate_bearing - way_bearing > 90)
              way_bearing += 180;
          }
          else
          {
          while (way_bearing - locate_bearing > 180)
            way_bearing -= 360;

          while (locate_bearing - way_bearing > 180)
            way_bearing += 360;
          }

          bearing_diff = (double) av_bearing;
          bearing_diff = Math.abs(bearing_diff - way_bearing);

          double adjusted_current;

          // Turning penalty: every degree of mismatch adds 0.0000012 to the score, so 10 degrees
          // adds 0.000012.
          double bb_tolerance = Math.abs(locate_bearing - way_bearing);

          // Adjusted Current Formula

          adjusted_current = Math.sqrt(nav_distance_project_dot);
          adjusted_current = adjusted_current + bb_tolerance * .0000012;

          // Below 5 m/s the allowed bearing error scales with speed, for example 6 degrees at 3
          // m/s. At 5 m/s or more the speed margin stays true.
          if (current_speed < 5) // 5 meters/sec.
            error_margin_speed = (bearing_diff < 2 * current_speed) ? true : false;

          error_margin_distance = (adjusted_current < 5);

          error_margin = error_margin_speed || error_margin_distance;

          // Across all segments of all candidates, the lowest score that passes either margin
          // wins. Its projected point and way bearing replace the fix.
          if (error_margin && best_score > adjusted_current)
          {
            best_score = adjusted_current;
            best_lon = pd.x * 10000000 / 10000000;
            best_lat = pd.y * 10000000 / 10000000;
            best_bear = way_bearing;
            lock_id_shortest = om[i];
            found_adequate_object = true;
          }
        }
      }
      // If no candidate passed, these still hold the raw fix values, so the output equals the
      // input apart from the bearing fallback.
      loc_lon = best_lon;
      loc_lat = best_lat;
      locate_bearing = best_bear;
    }

    outLoc.setLatitude(loc_lat);
    outLoc.setLongitude(loc_lon);
    outLoc.setBearing((float) locate_bearing);
    // Saved for later fixes that have no bearing.
    lastBearing = locate_bearing;

    // Shrink the search radius while locked, widen it otherwise
    if (found_adequate_object)
    {
      // The radius moves in steps of 0.00002 between 0.00039 and 0.00047, so going from one bound
      // to the other takes 4 calls.
      if (lock_route_radius > lock_route_radius_low)
        lock_route_radius -= lock_route_radius_step;
    }
    else
    {
      if (lock_route_radius < lock_route_radius_high)
        lock_route_radius += lock_route_radius_step;
    }

    return outLoc;
  }

  public Segment getSegment(int segment_no)
  {
    // Out-of-range indices give null instead of throwing. The same holds for the getters below.
    return (segment_no >= 0 && segment_no < Segments.size()) ? Segments.get(segment_no) : null;
  }

  public Path getPath(int segment_no, int path_no)
  {
    Segment segment = getSegment(segment_no);

    return (segment != null && path_no >= 0 && path_no < segment.Paths.size()) ? segment.Paths.get(path_no) : null;
  }

  public void setPath(int segment_no, int path_no, Path path)
  {
    Segment segment = getSegment(segment_no);

    // An out-of-range index is silently ignored; the list never grows.
    if (segment != null && path_no >= 0 && path_no < segment.Paths.size())
      segment.Paths.set(path_no, path);
  }

  public Ways getWay(int segment_no, int path_no, int way_no)
  {
    Path path = getPath(segment_no, path_no);

    return (path != null && way_no >= 0 && way_no < path.Ways.size()) ? path.Ways.get(way_no) : null;
  }

  /**
   * Returns the last way of the last path of the last segment, or null if any of these lists is
   * empty.
   */
  public Ways getLastWay()
  {
    int segment_no = Segments.size() - 1;

    if (segment_no >= 0)
    {
      int path_no = Segments.get(segment_no).Paths.size() - 1;

      if (path_no >= 0)
      {
        int way_no = Segments.get(segment_no).Paths.get(path_no).Ways.size() - 1;

        if (way_no >= 0)
          return Segments.get(segment_no).Paths.get(path_no).Ways.get(way_no);
      }
    }

    return null;
  }

  public double current_lat;
  public double current_lon;
  double prev_lat;
  double prev_lon;
  public double current_alt;
  double prev_alt;
  public int _CurrentSegment;
  public int _CurrentPath;
  double time_ms;
  double prev_time_ms;
  public double immediate_speed;
  public double max_speed;
  public double average_speed;
  public double average_speed_stops;
  public double immediate_vertical_speed;
  public double time_navigating_move;
  public double time_navigating_stop;
  public double time_navigating_total;
  public double time_start_navigation;
  public int last_junction_id;

  double time_s;
  double distance_travelled;
  boolean last_time_oor_warning;
  public static int nr_prefs_refresh = 1;

  /**
   * _CurrentSegment and _CurrentPath are one-based here: the finished path is at index minus one,
   * and index _CurrentPath of the same segment is the next path.
   */
  void process_end_of_path()
  {
    Path path = getPath(_CurrentSegment - 1, _CurrentPath - 1);
    if (path == null || path.direction == null)
      return;

    pending_turn = path.direction.turn;
    immediate_turn = pending_turn;

    // Turn code 9 makes the near-turn text active.
    if (pending_turn == 9)
    {
      signal_near_turn = true;
      TurnNearText = path.direction.turn_near_text;
    }
    else
      signal_near_turn = false;

    last_time_oor_warning = false;

    TurnText = path.direction.turn_text;
    TurnTextFileName = path.direction.direction_filename;
    TurnImmediateText = path.direction.turn_immediate_text;

    // -1 means no near turn is pending. These values are kept only when the next path's turn comes
    // within the warning range.
    pending_turn_near_len = -1;
    pending_turn_near = -1;
    if (_CurrentPath < Segments.get(_CurrentSegment - 1).Paths.size())
    {
      Path cur_Path;
      cur_Path = Segments.get(_CurrentSegment - 1).Paths.get(_CurrentPath);
      int lang = OFRM.localeStr_to_int(OFRM.UILang);

      if (lang == 1)
        GenDirFile(cur_Path.direction.turn_text, cur_Path.direction.direction_filename);

      int next_path_speed_limit = 0;
      next_path_speed_limit = cur_Path.Ways.get(0).speed_limit;

      // Warning range is 10 s of travel at the next path's speed limit in km/h. For example, 50
      // km/h gives 50 / 3.6 * 10, about 139 m. A limit of 0 gives a range of 0, so no near turn is
      // pending.
      double warn_range_m = next_path_speed_limit / 3.6 * 10;  // 10 sec. Travel time

      if (cur_Path.direction != null && cur_Path.direction.len < warn_range_m)
      {
        pending_turn_near_len = cur_Path.direction.len;
        pending_turn_near = cur_Path.direction.turn;
      }
    }
        OFRM.Log("TURN: "+ TurnText);
  }

  public void CalcValues()
  {
    if (immediate_speed > max_speed)
      max_speed = immediate_speed;

    // This is a running half-and-half blend, not a true mean: each new speed of at least 1 km/h
    // counts for half.
    if (immediate_speed >= 1.0)
      average_speed_stops = (average_speed_stops + immediate_speed) / 2;

    // time_s is divided by directly; with doubles a zero gives infinity or NaN rather than an
    // exception.
    immediate_vertical_speed = Math.abs((prev_alt - current_alt)) / (time_s);

    if (immediate_speed >= 1.0)
      time_navigating_move += (time_ms - prev_time_ms);
    else
      time_navigating_stop += (time_ms - prev_time_ms);

    time_navigating_total = time_navigating_move + time_navigating_stop;

    double ms_since_start = time_ms - time_start_navigation;
    double s_since_start = ms_since_start / 1000.0;
    // Multiplying by 3.6 converts metres per second to km/h, so distance_travelled is expected in
    // metres. Right at the start s_since_start is near 0, which inflates the result.
    average_speed = (distance_travelled / s_since_start) * 3.6;  // kph
  }

  public void CalcValuesNoNavigation(Location loc)
  {
    time_ms = System.currentTimeMillis();
    current_lon = loc.getLongitude();
    current_lat = loc.getLatitude();
    // Location speed is in m/s; it is stored in km/h, which the 1.0 thresholds in CalcValues
    // compare against.
    immediate_speed = ((double) (loc.getSpeed())) * 3.6;
    double step_distance = 0;

    if (prev_lon != -500) // -500 means no previous position
    {
      step_distance = Distance(prev_lon, prev_lat, current_lon, current_lat);
    }

    distance_travelled += step_distance;

    CalcValues();
    // The previous values are updated only after CalcValues, which needs the old prev_time_ms.
    prev_lon = current_lon;
    prev_lat = current_lat;
    prev_time_ms = time_ms;
  }

  public static int steps_slidepos_min;
  public static int steps_slidepos = 5;
  public static float lock_route_radius_high = 0.00047f;
  public static float lock_route_radius_low = 0.00039f;
  public static float lock_route_radius_step = 0.00002f;

  public float lock_route_radius = lock_route_radius_low;

  public void SlidePosition(double start_pos_lon, double start_pos_lat, double final_pos_lon, double final_pos_lat, double start_pos_bear, double final_pos_bear, double spare)
  {
    slidepos_running = false;

    int steps = 5;

    // The refresh preference sets the step count. steps_slidepos_min is stored for the slide
    // runnable.
    switch (nr_prefs_refresh)
    {
      case 0: steps = 1;
        steps_slidepos_min = 1;
        break;
      case 1: steps = 8;
        steps_slidepos_min = -4;
        break;
      case 2: steps = 33;
        steps_slidepos_min = -15;
        break;
      default: steps = 8;
        steps_slidepos_min = -4;
        break;
    }
    steps_slidepos = steps;

    double lat_diff = final_pos_lat - start_pos_lat;
    double lon_diff = final_pos_lon - start_pos_lon;

    // Small moves are animated, larger ones jump straight to the final position
    if (!(lat_diff > 0.002) && !(lon_diff > 0.002))
    {
      slidepos_center_bear = start_pos_bear;
      step_slidepos_lat = lat_diff / steps;
      step_slidepos_lon = lon_diff / steps;
      slidepos_center_lat = start_pos_lat + step_slidepos_lat;
      slidepos_center_lon = start_pos_lon + step_slidepos_lon;
      step_slidepos_bear = (final_pos_bear - start_pos_bear) / steps;
      // Integer division: 8 steps give 125 ms per step and 33 steps give 30 ms, so the whole slide
      // lasts about 1 s.
      step_ms_slide = 1000 / steps;   // Variable run time/steps, for given refresh_pref
      // The first step waits two step intervals.
      slidePosHandler.postDelayed(slidePosRunnableStart,(long) (step_ms_slide * 2));
    }
    else
    {
      GLMapView.native_set_position_only((float) final_pos_lon, (float) final_pos_lat);
      GLMapView.native_set_bearing((float) final_pos_bear);
    }
  }

  public static boolean slidepos_running;
  private Handler slidePosHandler;
  Runnable slidePosRunnableStart;
  public static double slidepos_center_lat;
  public static double slidepos_center_lon;
  public static double slidepos_center_bear;
  public static double step_slidepos_lat;
  public static double step_slidepos_lon;
  public static double step_slidepos_bear;
  public static double step_ms_slide;  // Uniform time step_ms; number of steps/time varies

  /*
   * Slide Roll
   */

  public static boolean slideroll_running;
  private Handler slideRollHandler;
  Runnable slideRollStart;
  public static double slidepos_roll;
  public static double step_slideroll;
  public static int steps_slideroll = 5;
  public static double step_ms_roll;  // Uniform time step_ms; number of steps/time varies

  public void SlideRoll(double dposition, double dfinal_position)
  {
    double start_position = dposition;
    double final_position = dfinal_position;
    final int STEPS_SLIDEROLL = 5;

    // No roll animation is started while the user has moved the map centre.
    if (Main_UI.Current_Center_Moved)
      return;

    if (final_position - start_position == 0)
      return;

    slideroll_running = false;

    int steps = 5;

    switch (nr_prefs_refresh)
    {
      case 0: steps = 1;
        break;
      case 1: steps = STEPS_SLIDEROLL;   // 5
        break;
      case 2: steps = (int) (5 * STEPS_SLIDEROLL);   // 25
        break;
      default: steps = STEPS_SLIDEROLL;   // 5
    }

    steps_slideroll = steps;

    int steps_interval_total = 250;    // 0.25 sec.

    // Take the shorter way round the circle
    if (final_position - start_position > 180)
      start_position += 360;
    // Example: start 350 and final 10 give a difference of 340, so final becomes 370 and the roll
    // turns +20 degrees instead of -340.
    if (start_position - final_position > 180)
      final_position += 360;

    double degrees = final_position - start_position;

    slidepos_roll = start_position;
    step_slideroll = degrees / steps;
    // The roll always lasts about 250 ms: 5 steps give 50 ms each and 25 steps give 10 ms each.
    step_ms_roll = (double) steps_interval_total /  (double) steps;   // Variable run time/steps, for given refresh_pref

    slideRollHandler.postDelayed(slideRollStart,
        (long) step_ms_roll);
  }

  public static int steps_slidezoom = 5;
  public boolean slidezoom_running;
  private Handler slideZoomHandler;
  Runnable slideZoomStart;
  public static double slidepos_zoom;
  public static double step_slidezoom;
  public static double step_ms_zoom;  // Uniform time step_ms; number of steps/time varies

  public void SlideZoom(double dposition, double dfinal_position)
  {
    double start_position = dposition;
    double final_position = dfinal_position;

    if (final_position - start_position == 0)
      return;

    slidezoom_running = false;

    int steps = 5;
    switch (nr_prefs_refresh)
    {
      case 0: steps = 1;
        break;
      case 1: steps = 5;
        break;
      case 2: steps = 25;
        break;
      default: steps = 5;
    }

    steps_slidezoom = steps;

    int steps_interval_total = 1000;    // 1 sec.

    double degrees = final_position - start_position;
    slidepos_zoom = start_position;
    step_slidezoom = degrees / steps;
    // The zoom always lasts about 1 s: 5 steps give 200 ms each and 25 steps give 40 ms each.
    step_ms_zoom = (double) steps_interval_total /  (double) steps;   // Variable run time/steps, for given refresh_pref

    slideZoomHandler.postDelayed(slideZoomStart,
        (long) step_ms_zoom);
}

  public boolean signal_near_turn;
  public int pending_turn;
  public int pending_turn_near_len;
  public int pending_turn_near;
  public int immediate_turn;
  public String TurnText;
  public String TurnTextFileName;
  public String TurnNearText;
  public String TurnImmediateText;
  public int moving_method;
  public double nav_distance_project_dot;

  void process_junction(Ways cur_way)
  {
    // Set first so every early return, and any caught exception before a match, leaves -1.
    last_junction_id = -1; // Means that none was found

    try
    {
      int[] jct_objs = GLMapView.native_get_object_junctions(cur_way.id);

      if (jct_objs == null)
        return;

      boolean all_pts_testdest_matched;
      boolean dest_diff_to_curway;

      for (int j = 0; j < jct_objs.length; j++)  // For every junction related to cur_way
      {
        int jp[] = GLMapView.native_get_junction_objects(jct_objs[j]);
        all_pts_testdest_matched = true;

        // Every object of the junction must start or end where cur_way ends
        for (int js = 0; js < jp.length; js++)
        {
          // A junction counts only if every one of its objects starts or ends exactly where
          // cur_way ends. Coordinates are compared with exact double equality.
          Map_Object map_obj = mdb_get_map_object(jp[js]);

          if (map_obj.lat == null || map_obj.lon == null)
          {
            all_pts_testdest_matched = false; // constraint not satisfied
            continue;
          }

          dest_diff_to_curway = true;
          if ((cur_way.lat2 == map_obj.lat[0]) &&
              (cur_way.lon2 == map_obj.lon[0]))
            dest_diff_to_curway = false;
          if ((cur_way.lat2 == map_obj.lat[map_obj.lat.length - 1]) &&
              (cur_way.lon2 == map_obj.lon[map_obj.lon.length - 1]))
            dest_diff_to_curway = false;
          if (dest_diff_to_curway)
            all_pts_testdest_matched = false;
        }
        // The first junction that matches wins and the rest are not checked.
        if (all_pts_testdest_matched)
        {
          last_junction_id = jct_objs[j];
          return;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
