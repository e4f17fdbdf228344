package com.priravio.classes;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.priravio.Main_UI;
import com.priravio.OFRM;
import com.priravio.R;
import com.priravio.views.GLMapView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Handles Navigation data. Contains route, segments, paths in segments and position on path.
 */
public class Navigation_Route {
    public ArrayList<Segment> Segments;
    public int _CurrentSegment;
    public int _CurrentPath;
    public int _CurrentWay;
    public long update_position_step;
    public boolean out_of_route;
    public long seconds_out_of_route;
    public long meters_out_of_route;
    public boolean in_tunnel;
    public long last_tunnel_id;
    public long report_out_of_route_time;
    public long report_out_of_route_dist;
    public double in_new_path_time;
    public double in_new_path_time_back_path;
    public boolean report_out_of_route_status;
    public double movement_direction_angle;
    public double immediate_speed;
    public double immediate_calculated_speed;
    double time_ms;
    double prev_time_ms;
    public double time_to_end_route;
    public double time_to_end_path;
    public double distance_to_end_way;
    public double distance_to_end_path;
    public double distance_to_end_segment;
    public double distance_to_end_route;
    double distance_from_begin;
    public double off_time_to_end_way;
    public double off_time_to_end_path;
    public double off_time_to_end_segment;
    public double off_time_to_end_route;
    public double allowed_speed;
    public double average_speed;
    public double current_alt;
    double prev_alt;
    double prev_lat;
    double prev_lon;
    double prev_bearing;
    double predict_lat;
    double predict_lon;
    public double immediate_vertical_speed;
    double last_known_lat;
    double last_known_lon;
    double last_known_alt;
    double destination_alt;
    public double vertical_distance_to_end_route;
    public double vertical_speed_to_end_route;
    public boolean first_good_position;
    public String formatted_time_to_end_route;
    public String formatted_time_of_arrival;
    public String formatted_time_of_arrival_to_mid_point;
    public double time_to_arrive_to_mid_point;
    public double time_start_navigation;
    public boolean using_public_transport;
    double last_good_time;
    public double seconds_to_tell_immediate_direction;
    public double meters_to_tell_immediate_direction;
    double time_s;
    double distance_travelled;
    public double time_shown_jcv;
    public double time_shown_la;
    public int shown_jcv_1000;
    public int shown_jcv_300;
    public int said_turn_2000;
    public boolean shown_la;

    public double current_lon;
    public double current_lat;

    public boolean signal_near_turn;

    public Location Curr_Location;
    public boolean prefs_vis_use_sensors_5km;
    public float sensor_bearing;
    public String AlarmText;
    boolean last_time_oor_warning;
    Context ctx;

    /**
     * Moves the tracked position along the route and returns a code for the caller. -1 means there
     * is no last way, 1 means a zero coordinate, 8 means the end of the last way was reached, and
     * 0 means the route data was inconsistent. Any other value is the base 1 plus the redraw
     * flags. _CurrentSegment and _CurrentPath are 1-based, while _CurrentWay is 0-based.
     */
    public int UpdatePosition(Location curr_location)
    {
        // Starts at 1, so a plain update with no events still returns a positive value. Flags are
        // mostly added with +=, so a flag added twice carries into the next bit.
        int redraw_reason = 1;
        time_ms = System.currentTimeMillis();
        Navigation_Route.Ways way = null;

        way = getLastWay();
        // The arrival test below needs the route's last way, so without it no position can be
        // processed.
        if (way == null) return -1;

        if (!curr_location.hasBearing()) OFRM.Log("NO BEARING");

        Curr_Location = curr_location;
        current_lon = curr_location.getLongitude();
        current_lat = Curr_Location.getLatitude();
        current_alt = Curr_Location.getAltitude();
        double current_accuracy = Curr_Location.getAccuracy();

        // Sanity checks
        if (current_lon == 0 || current_lat == 0) return 1;

        // Converts getSpeed() from m/s to km/h, e.g. 10 m/s gives 36 km/h. All speed thresholds
        // below are in km/h.
        immediate_speed = Curr_Location.getSpeed() * 3.6;

        // Arrival check against the end of the route's last way, skipped while on public
        // transport. When on route, arrival is a box of ±0.00016 degrees (about 18 m of latitude)
        // or a distance under 10 m. When out of route, the allowance widens to 20 m.
        if (!out_of_route) {
            if (!using_public_transport)
                if (way != null && (isBetween(way.lon2 - 0.00016, way.lon2 + 0.00016, current_lon)) && (isBetween(way.lat2 - 0.00016, way.lat2 + 0.00016, current_lat))) {
                    return 8;
                } else if (Distance(way.lon2, way.lat2, current_lon, current_lat) < 10) {
                    return 8;
                }
        } else {
            if (!using_public_transport)
                if ((Distance(way.lon2, way.lat2, current_lon, current_lat) < 20))
                    return 8;
        }

        // On the second update the out-of-route timer restarts, so time spent before the first fix
        // is not counted.
        if (update_position_step == 1)
        {
            last_good_time = System.currentTimeMillis();
            redraw_reason += 1;
        }

        // A NaN coordinate would poison every distance below, so the previous value is reused
        // instead.
        if (Double.isNaN(current_lon)) current_lon = prev_lon;
        if (Double.isNaN(current_lat)) current_lat = prev_lat;
        if (Double.isNaN(current_alt)) current_alt = prev_alt;

        // -500 is the "not yet set" marker for the previous values, since no real coordinate or
        // bearing can be -500. The first fix seeds the previous, predicted and last known values
        // so the first distance travelled is zero.
        if (prev_lon == -500)
        {
            prev_lon = current_lon;
            predict_lon = current_lon;
            last_known_lon = current_lon;
        }

        if (prev_lat == -500)
        {
            prev_lat = current_lat;
            predict_lat = current_lat;
            last_known_lat = current_lat;
        }

        if (prev_alt == -500) prev_alt = current_alt;
        if (prev_bearing == -500) prev_bearing = Curr_Location.getBearing();

        distance_to_end_way = 0;

        try {
            // while out of route, look for a way of the remaining route that contains the current position
            if (out_of_route) {
                search:
                for (int i = _CurrentSegment - 1; i < Segments.size(); i++)
                    for (int j = _CurrentPath - 1; j < Segments.get(i).Paths.size(); j++)
                        for (int z = 0; z < Segments.get(i).Paths.get(j).Ways.size(); z++) {
                            Navigation_Route.Ways ww = Segments.get(i).Paths.get(j).Ways.get(z);
                            // A null way in the route makes the whole update report 0.
                            if (ww == null) return 0;
                            if (isBetween(ww.lon1, ww.lon2, current_lon) && isBetween(ww.lat1, ww.lat2, current_lat)) {
                                Double distance_to_way = Distance(ww.lon1, ww.lat1, current_lon, current_lat);
                                float bearing = curr_location.getBearing();
                                double path_bearing = getBearing(current_lat, current_lon, ww.lat2, ww.lon2);
                                double diff_bear = bearing - path_bearing;
                                diff_bear = Math.abs(diff_bear);

                                // Within 5 m of a way's start, the match is skipped and the scan
                                // moves on.
                                if ((distance_to_way <= 5))
                                {
                                    continue;
                                }

                                // Rejoining also needs more than 1 s since in_new_path_time, so a
                                // brief pass through a way's box does not flip the state. Stored
                                // indices are converted back to 1-based for segment and path.
                                if ((distance_to_way > 5) && ((time_ms - in_new_path_time) > 1000.0)) {
                                    if (out_of_route) {
                                        if (ww != null)
                                            OFRM.Log("DECISION: BACK ON PATH!" + ww.name);

                                        out_of_route = false;
                                        report_out_of_route_status = false;
                                        last_time_oor_warning = false;
                                    }

                                    _CurrentSegment = i + 1;
                                    _CurrentPath = j + 1;
                                    _CurrentWay = z;

                                    last_known_lat = current_lat;
                                    last_known_lon = current_lon;
                                    last_known_alt = current_alt;

                                    last_good_time = System.currentTimeMillis();
                                    // Flag 512 blocks both the next-segment check and the turn
                                    // announcements later in this call.
                                    redraw_reason += 512;
                                    process_end_of_path();
                                    first_good_position = true;
                                    break search;
                                }
                            }
                        }
                in_new_path_time_back_path = time_ms;
            }
        } catch (Exception e) {

        }

        // Every branch below assumes the indices point at an existing way. If they do not, the
        // update stops with 0.
        way = getWay(_CurrentSegment - 1, _CurrentPath - 1, _CurrentWay);
        if (way == null) {
            OFRM.Log("ERR in route");
            return 0;
        }

        GLMapView.native_getRouteLevel(way.id);
        if (way.is_tunnel) {
            if (way.id != last_tunnel_id) {
                last_tunnel_id = way.id;
                in_tunnel = true;

            }
        } else in_tunnel = false;

        process_junction(way);

        // Still inside the current way's box widened by 0.00016 degrees on each side, so the
        // position counts as on route.
        if ((way != null) && isBetween(way.lon1, way.lon2, current_lon, 0.00016) && isBetween(way.lat1, way.lat2, current_lat, 0.00016)) {
            allowed_speed = way.speed_limit;
            // calculate distance to end of way
            distance_to_end_way = Distance(current_lon, current_lat, way.lon2, way.lat2);
            int v = 50;
            if (way.speed_limit != 0) v = way.speed_limit;
            // Gives hours, because km is divided by km/h, with 50 km/h used when the way has no
            // speed limit. For example, 500 m at 50 gives 0.01 h.
            off_time_to_end_way = (distance_to_end_way / 1000) / v;
            last_known_lat = current_lat;
            last_known_lon = current_lon;
            last_known_alt = current_alt;
            last_good_time = System.currentTimeMillis();
            first_good_position = true;
        } else {
            Navigation_Route.Segment cs = getSegment(_CurrentSegment - 1);
            Navigation_Route.Path rp = getPath(_CurrentSegment - 1, _CurrentPath - 1);

            boolean new_way_found_inside_path = false;

            if (rp != null) {
                // Set pessimistically and cleared only if a later way in the same path, or the
                // next path or segment, contains the position.
                out_of_route = true;

                for (int z = _CurrentWay + 1; z < rp.Ways.size(); z++) {
                    if ((isBetween(rp.Ways.get(z).lon1, rp.Ways.get(z).lon2, current_lon, 0.00016)) && (isBetween(rp.Ways.get(z).lat1, rp.Ways.get(z).lat2, current_lat, 0.00016))) {
                        _CurrentWay = z;
                        way = getWay(_CurrentSegment - 1, _CurrentPath - 1, _CurrentWay);
                        out_of_route = false;
                        report_out_of_route_status = false;
                        last_time_oor_warning = false;
                        first_good_position = true;
                        last_good_time = System.currentTimeMillis();
                        last_known_lat = current_lat;
                        last_known_lon = current_lon;
                        last_known_alt = current_alt;
                        new_way_found_inside_path = true;
                        break;
                    }

                }
            }

            // not found inside same path, lets search next path and surroundings...
            if (!new_way_found_inside_path)
                if (cs != null) {
                    // Not on the last path of the segment, so the first way of the next path is
                    // tested.
                    if (_CurrentPath < cs.Paths.size()) {

                        Navigation_Route.Path next_path = getPath(_CurrentSegment - 1, _CurrentPath);
                        Navigation_Route.Ways w = null;
                        if (next_path != null)
                            if (next_path.Ways != null)
                                if (next_path.Ways.size() > 0) w = next_path.Ways.get(0);

                        if (w == null) return 0;

                        if (isBetween(w.lon1, w.lon2, current_lon, 0.00016) && isBetween(w.lat1, w.lat2, current_lat, 0.00016)) {

                            Double distance_to_way = Distance(w.lon1, w.lat1, current_lon, current_lat);

                            float bearing = curr_location.getBearing();
                            double path_bearing = getBearing(current_lat, current_lon, w.lat2, w.lon2);

                            double diff_bear = bearing - path_bearing;
                            diff_bear = Math.abs(diff_bear);

                            // Moving to the next path needs more than 4 m past its first way's
                            // start and 800 ms since in_new_path_time.
                            if ((distance_to_way > 4)) {
                                if ((time_ms - in_new_path_time) > 800.0) {

                                    _CurrentWay = 0;

                                    Navigation_Route.Path rp2 = getPath(_CurrentSegment - 1, _CurrentPath - 1);
                                    // rp2 is still the path being left, because _CurrentPath is
                                    // incremented after this. A turn value of 8 there switches the
                                    // arrival checks to public-transport mode.
                                    if (rp2.direction.turn == 8) using_public_transport = true;

                                    if (signal_near_turn) redraw_reason += 2048;

                                    _CurrentPath += 1;
                                    out_of_route = false;
                                    report_out_of_route_status = false;
                                    last_time_oor_warning = false;
                                    redraw_reason += 2;
                                    first_good_position = true;
                                    way = Segments.get(_CurrentSegment - 1).Paths.get(_CurrentPath - 1).Ways.get(_CurrentWay);
                                }
                            }
                        } else {
                            // Only the first miss stamps in_new_path_time, so the 800 ms and 1 s
                            // waits count from when the position left the route.
                            if (!out_of_route) {
                                in_new_path_time = time_ms;
                                out_of_route = true;
                            }
                        }
                    } else if ((_CurrentPath == cs.Paths.size()) && (_CurrentSegment < Segments.size())) {

                        if ((redraw_reason & 512) != 512) {
                            Navigation_Route.Path next_segment = getPath(_CurrentSegment, 0);
                            Navigation_Route.Ways w = null;
                            w = next_segment.Ways.get(0);
                            if ((isBetween(w.lon1, w.lon2, current_lon, 0.00016) && (isBetween(w.lat1, w.lat2, current_lat, 0.00016)))) {
                                _CurrentSegment++;
                                _CurrentWay = 0;
                                _CurrentPath = 1;

                                out_of_route = false;
                                first_good_position = true;
                                report_out_of_route_status = false;
                                shown_jcv_1000 = 0;
                                shown_jcv_300 = 0;
                                said_turn_2000 = 0;

                                way = Segments.get(_CurrentSegment - 1).Paths.get(_CurrentPath - 1).Ways.get(_CurrentWay);
                                // Assignment rather than +=, so this replaces the base 1 and any
                                // flags set earlier in this call with just the new-path flag.
                                redraw_reason = 2;
                                last_good_time = System.currentTimeMillis();
                                last_known_lat = current_lat;
                                last_known_lon = current_lon;
                                last_known_alt = current_alt;

                            }
                        }
                    }
                }

            if (way != null) {
                distance_to_end_way = Distance(current_lon, current_lat, way.lon2, way.lat2);
            }
        }

        // calculate distance to end of path at given point
        distance_to_end_path = distance_to_end_way;
        Navigation_Route.Path p = getPath(_CurrentSegment - 1, _CurrentPath - 1);
        if (p != null)
            for (int i = _CurrentWay + 1; i < p.Ways.size(); i++) distance_to_end_path += p.Ways.get(i).way_length;

        // calculate distance to end of segment
        distance_to_end_segment = distance_to_end_path;
        // Copies off_time_to_end_path, which is not recalculated in this method.
        off_time_to_end_segment = off_time_to_end_path;
        Navigation_Route.Segment cs = getSegment(_CurrentSegment - 1);
        if (cs != null)
            for (int i = _CurrentPath; i < cs.Paths.size(); i++) distance_to_end_segment += cs.Paths.get(i).path_length;

        // calculate distance to end of route
        distance_to_end_route = distance_to_end_segment;
        for (int i = _CurrentSegment; i < Segments.size(); i++)
            for (int j = 0; j < Segments.get(i).Paths.size(); j++)
                distance_to_end_route += Segments.get(i).Paths.get(j).path_length;

        // calculate time of arrival
        off_time_to_end_route = 0;

        // Time estimate assumes 80% of each way's limit, or 50 km/h when it has none, plus 12 s
        // per path for turns. For example, 1000 m at 50 km/h gives 40 km/h, about 11.1 m/s, so
        // roughly 90 s, plus 12 s.
        for (int i = _CurrentSegment - 1; i < Segments.size(); i++) {
            int start_path;
            if (i == (_CurrentSegment - 1)) start_path = _CurrentPath;
            else start_path = 1;
            for (int j = start_path - 1; j < Segments.get(i).Paths.size(); j++) {
                for (int w_id = 0; w_id < Segments.get(i).Paths.get(j).Ways.size(); w_id++) {
                    // Skips the ways of the current path that were already passed. The current way
                    // is still counted in full, not just what remains of it.
                    if ((i == (_CurrentSegment - 1)) && (j == (_CurrentPath) - 1) && (w_id < (_CurrentWay))) continue;
                    float v = 50;

                    Navigation_Route.Path pp = getPath(i, j);
                    if (pp.Ways.get(w_id).speed_limit != 0) v = pp.Ways.get(w_id).speed_limit;
                    double dd = pp.Ways.get(w_id).way_length;
                    double time_to_way = dd / (((v / 100) * 80) / 3.6);
                    off_time_to_end_route += time_to_way;
                }
                off_time_to_end_route += 12;
            }
        }

        formatted_time_to_end_route = OFRM.SecondsToString(Math.round(off_time_to_end_route));
        formatted_time_of_arrival = new SimpleDateFormat("HH:mm:ss").format(time_ms + (off_time_to_end_route * 1000));

        // draw current position on map, redraw map and calculate distance current position to destination...
        double segment_traveled = Distance(prev_lon, prev_lat, current_lon, current_lat);
        distance_travelled += segment_traveled;
        distance_from_begin += segment_traveled;

        Double cur_speed = 0.0;

        // Seconds since the previous fix. On the first fix prev_time_ms is 0, so this value is
        // meaningless and only the timestamp is stored.
        time_s = (time_ms - prev_time_ms) / 1000;

        if (prev_time_ms == 0) {
            prev_time_ms = time_ms;
            update_position_step++;
        } else {
            if (prev_lon == -500)
                cur_speed = 0.0;
            else {
                double dst = Distance(prev_lon, prev_lat, current_lon, current_lat);
                Double seg_spd = dst;
                Double seg_time = time_s;

                // Speed derived from fixes in km/h. For example, 20 m in 2 s gives 36 km/h. A
                // repeated timestamp divides by zero and gives Infinity or NaN.
                cur_speed = (seg_spd / seg_time) * 3.6;
            }

            immediate_calculated_speed = cur_speed;

            // CalcValues runs only from the third update onward, once a time interval exists.
            if (update_position_step > 1) CalcValues();

            if (update_position_step == 1) {
                time_start_navigation = System.currentTimeMillis();
            }

            // if average_speed is too low, use allowed speed (or 50 km/h) to calculate time to end of route

            if (average_speed > 2)
                time_to_end_route = distance_to_end_route / (average_speed / 3.6);
            else {
                if (allowed_speed > 0)
                    time_to_end_route = distance_to_end_route / (allowed_speed / 3.6);
                else
                    time_to_end_route = distance_to_end_route / (50 / 3.6);
            }

            // At zero immediate speed this is Infinity, which fails the "<= seconds" test below,
            // so only the distance threshold can trigger the immediate direction.
            time_to_end_path = distance_to_end_path / (immediate_speed / 3.6);

            vertical_distance_to_end_route = Math.abs(current_alt - destination_alt);

            Log.d("Alt:", current_alt + ", " + destination_alt + ", " + vertical_distance_to_end_route);

            vertical_speed_to_end_route = (vertical_speed_to_end_route + immediate_vertical_speed) / 2;

            // Uses average_speed without the low-speed guard used above.
            time_to_arrive_to_mid_point = time_ms + ((distance_to_end_segment / (average_speed / 3.6)) * 1000);
            formatted_time_of_arrival_to_mid_point = new SimpleDateFormat("HH:mm:ss").format(time_to_arrive_to_mid_point);

            if (Curr_Location.hasBearing()) movement_direction_angle = Curr_Location.getBearing();
            double bearing =  movement_direction_angle;

            if (immediate_speed > 5.0) Main_UI.speeding_above_5km = true;
            else Main_UI.speeding_above_5km = false;

            // Above 5 km/h the GPS bearing is used. Below that, the sensor bearing is used if the
            // preference allows, because GPS bearing is unreliable when nearly stopped.
            double slide_bear = 0;
            if (Main_UI.speeding_above_5km)
                slide_bear = movement_direction_angle;
            else
            if (prefs_vis_use_sensors_5km) slide_bear = sensor_bearing;
                   else slide_bear = movement_direction_angle;

            if ((!Main_UI.map_north) && (!Main_UI.Current_Center_Moved))
                SlideRoll(GLMapView.native_gl_get_roll(), slide_bear);

            GLMapView.native_set_bearing((float) slide_bear);

            // prev_lat and prev_lon briefly hold the map's displayed position so SlidePosition
            // animates from where the marker actually is. They are then overwritten with the new
            // fix.
            float[] position = GLMapView.native_get_position();
            prev_lat = position[0];
            prev_lon = position[1];

            SlidePosition(prev_lon, prev_lat, current_lon, current_lat, GLMapView.native_get_bearing(), slide_bear, current_accuracy);

            prev_lon = current_lon;
            prev_lat = current_lat;
            prev_alt = current_alt;
            prev_bearing = bearing;

            prev_time_ms = time_ms;

            // Runs after the previous values are stored, so work done for the end of a path sees
            // this fix as the latest.
            if ((redraw_reason & 2) == 2) process_end_of_path();

            // check timers and set flags for redraw reasons...

            double real_ts = System.currentTimeMillis();
            Navigation_Route.Path fp = getPath(_CurrentSegment - 1, _CurrentPath - 1);

            // The immediate direction is announced once per path. This is suppressed while a path
            // change or rejoin is being drawn, and for turn value 4.
            if (((redraw_reason & 2) != 2) && ((redraw_reason & 512) != 512))
            if (fp != null) {
                if (fp.direction != null) {
                    if ((time_to_end_path <= seconds_to_tell_immediate_direction) && (time_to_end_path > 0) || (distance_to_end_path <= meters_to_tell_immediate_direction) && (distance_to_end_path > 0))
                        if (!fp.direction_immediate_spoken && fp.direction.turn != 4) {

                            redraw_reason += 0x2000;
                            fp.direction_immediate_spoken = true;

                            // Writes the path back so direction_immediate_spoken stays set on the
                            // stored route.
                            setPath(_CurrentSegment - 1, _CurrentPath - 1, fp);
                        }
                }
            }

            // warn to take route alternative 1000 meters

            if (fp != null)
                if (fp.has_jcv)
                    if ((distance_to_end_path <= 1100) && (distance_to_end_path >= 800) && (shown_jcv_1000 == 0))
                        if (!in_tunnel) {
                            if ((redraw_reason & 2) != 2) {
                                redraw_reason += 16;
                                time_shown_jcv = real_ts;
                                OFRM.Log("Show 1000 JCV");
                                shown_jcv_1000 = 1;
                            }
                        }

            if (fp != null)
                if ((distance_to_end_path <= 2100) && (distance_to_end_path >= 1950)) {
                    // On a way longer than 10 km, reaching 1950–2100 m before the end marks the
                    // 1000 m view as shown. The 5 s hide below then uses time_shown_jcv from the
                    // last time it was set.
                    if ((way.way_length > 10000) && (said_turn_2000 == 0)) {
                        if (!in_tunnel) {
                            if ((redraw_reason & 2) != 2) {
                                shown_jcv_1000 = 1;
                            }
                        }
                    }
                }

            // State 1 means shown. The view is hidden with flag 32 after 5 s or once below 800 m,
            // and state 2 stops it from being shown again.
            if (shown_jcv_1000 == 1) {
                if (distance_to_end_path < 800) {

                    redraw_reason |= 32;
                    shown_jcv_1000 = 2;

                } else if ((real_ts - time_shown_jcv) > 5000)
                {
                    redraw_reason |= 32;
                    shown_jcv_1000 = 2;
                }
            }

            if (fp != null)
                if ((fp.has_jcv))
                    if ((distance_to_end_path <= 300) && (distance_to_end_path > 50) && (shown_jcv_300 == 0)) {
                        if (!in_tunnel) {
                            if ((redraw_reason & 2) != 2) {
                                redraw_reason += 16;
                                time_shown_jcv = real_ts;
                                shown_jcv_300 = 1;
                                OFRM.Log("Show 300 JCV");
                            }
                        }
                    }

            if (fp != null)
                if (fp.has_jcv)
                    if (shown_jcv_300 == 1)
                        if (distance_to_end_path <= 100) {

                            redraw_reason |= 32;
                            shown_jcv_300 = 2;
                        }

            if (fp != null)
               if (fp.has_la)
                if (!shown_la)
                if (distance_to_end_path <= 300) {
                    redraw_reason += 64;
                    time_shown_la = real_ts;
                    shown_la = true;
                }

            if (shown_la)
            if ((distance_to_end_path <= 5)) {
                redraw_reason += 128;
                shown_la = false;
            }

            if (out_of_route)
            if (first_good_position)
                    {
                        double travel_dist = Distance(current_lon, current_lat, last_known_lon, last_known_lat);
                        report_out_of_route_time = Math.round(System.currentTimeMillis() - last_good_time);
                        report_out_of_route_dist = Math.round(travel_dist);
                        OFRM.Log("OUT OF ROUTE: " +report_out_of_route_time + " " +  report_out_of_route_dist);
                        // last_good_time is a millisecond clock, so seconds_out_of_route is
                        // compared as milliseconds. Both the time and the distance from the last
                        // known point must be exceeded. The report then re-bases both, so it
                        // repeats once per interval.
                        if (((System.currentTimeMillis() - last_good_time) > (seconds_out_of_route)) && (travel_dist > (meters_out_of_route))) {
                            redraw_reason += 4;
                            report_out_of_route_status = true;
                            last_good_time = System.currentTimeMillis();
                            last_known_lat = current_lat;
                            last_known_lon = current_lon;
                            last_known_alt = current_alt;
                        }
                        else if ((!last_time_oor_warning))
                            if (((System.currentTimeMillis() - last_good_time) > ((seconds_out_of_route/2))) && (travel_dist > (meters_out_of_route/2))) {
                                redraw_reason += 16384;
                                last_time_oor_warning = true;
                            }
                    }

             if (fp != null)
             if (fp.has_alarm)
             {
                 for (int z=0; z<fp.Alarms.size(); z++)
                 {
                    Alarms alarm = fp.Alarms.get(z);
                    if (!alarm.alarm_activated) {
                        boolean alarm_valid = false;
                        // Directional alarms compare the way's first coordinates with the map
                        // object's first point to tell travel direction: direction 1 needs the
                        // way's start to match it, and direction 2 needs the way's end to match
                        // it.
                        if (alarm.alarm_direction == 0) {
                            alarm_valid = true;
                        } else {
                            Map_Object mo = mdb_get_map_object(way.id);
                            if ((mo.lat[0] == way.lat1) && (mo.lon[0] == way.lon1)) {
                                if (alarm.alarm_direction == 1) {
                                    OFRM.Log("FRONT ALARM RISED!");
                                    alarm_valid = true;
                                }
                            }
                            if ((mo.lat[0] == way.lat2) && (mo.lon[0] == way.lon2))
                                if (alarm.alarm_direction == 2) {
                                    OFRM.Log("BACK ALARM RISED!");
                                    alarm_valid = true;
                                }
                        }
                        if (alarm_valid)
                        {
                            double distance = Distance(current_lon, current_lat, alarm.alarm_lon, alarm.alarm_lat);
                             // The alarm fires within twice alarm_meters, e.g. within 400 m for
                             // 200. An alarm_meters of 0 never fires. It fires only once, because
                             // alarm_activated is never cleared here.
                             if (alarm.alarm_meters != 0)
                             if (distance <= alarm.alarm_meters*2)
                             {
                                 redraw_reason |= 256;
                                 alarm.alarm_activated = true;
                             }

                            if (alarm.alarm_activated)
                            switch (alarm.alarm_type){
                                case 1:
                                    // Type 1 adds its details to the text and type 2 has fixed
                                    // text. Other types fire flag 256 but leave AlarmText as it
                                    // was.
                                    AlarmText = ctx.getResources().getString(R.string.ui_nav_alarm_camera) +" " + alarm.alarm_details;
                                    break;

                                case 2:
                                    AlarmText = ctx.getResources().getString(R.string.ui_nav_alarm_trap);
                                    break;
                            }
                        }
                    }
                 }
             }

            update_position_step++;
            first_good_position = true;

        }

        return redraw_reason;
    }

    /**
     * A segment runs between midpoints. Its paths are consumed in order, and _CurrentPath indexes
     * them from 1.
     */
    public class Segment {
         public double segment_length;
         public float percent_beg = 0;
         public ArrayList<Path> Paths;
    }

    /**
     * Route between two junctions. The flags record which announcements and overlays apply and
     * which have already been given.
     */
    public class Path {
        public int junction_id;
        public double path_length;
        public LanesConfig lane_assist;
        public ArrayList<Ways> Ways;
        public ArrayList<Alarms> Alarms;

        public Direction direction;
        public boolean direction_spoken = false;
        public boolean direction_immediate_spoken = false;
        public boolean has_jcv = false;
        public boolean has_la = false;
        public boolean has_rs = false;
        public boolean has_alarm = false;
        public String jcv_name ="";
        public boolean is_midpoint = false;

    }

    /**
     * One straight piece of road from (lon1, lat1) to (lon2, lat2). Position matching uses the box
     * spanned by these two points, and speed_limit 0 means none known.
     */
    public class Ways {
        public int type_id;
        public double lon1;
        public double lat1;
        public double lon2;
        public double lat2;
        public double way_length;
        public String name;
        public int id;
        public int speed_limit;
        public int num_lanes;
        public boolean is_tunnel;
    }

    public class Alarms {
        public String alarm_name;
        public String alarm_details;
        public int alarm_type;
        public int alarm_speed;
        public int alarm_meters;
        public long alarm_id;
        public double alarm_lon;
        public double alarm_lat;
        public boolean alarm_activated;
        public int alarm_direction;  // 0 - ANY, 1 - ONLY FRONT, 2 - ONLY BACK
    }

}
