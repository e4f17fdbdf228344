package com.priravio.classes;

import android.content.ContentValues;
import android.net.Uri;

import androidx.collection.LongSparseArray;
import com.priravio.OFRM;
import com.priravio.views.GLMapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Navigation_Route {
    public int LRCurrentSegment;
    public int LRCurrentPath;
    public int _CurrentSegment;
    public int _CurrentPath;
    public int _CurrentWay;
    public double time_start_navigation;
    public boolean current_route_straight;
    public int current_route_straight_segment;
    int locale;
    ArrayList<Integer> turns;
    public ArrayList<LinearSegment> linearRoute;
    public ArrayList<Segment> Segments;
    public boolean render_running;
    public boolean activate_rendering;

    public class TypeObjectClass {
        long id;
        boolean result;
        int counter;
    }

    public class MapObjectClass {
        long id;
        Map_Object object;
        int counter;
    }

    public class MDBObjectClass {
        long id;
        ContentValues object;
        int counter;
    }

    class PubTransportClass
    {
        public long stop_id=0;
        public ArrayList<String> lines=new ArrayList<>();
        public String use_line="";
    }

    public class LinearSegment {
        public double segment_length = 0;
        public double begin_lat = 0;
        public double begin_lon = 0;
        public double end_lat = 0;
        public double end_lon = 0;

        public LinearSegment() {

        }
    }

    public class Ways {
        public int id;
        public String name;
        public int speed_limit;
        public int num_lanes;
        public double lat1;
        public double lon1;
        public double lat2;
        public double lon2;
        public double way_length;
        public int type_id;
        public boolean is_tunnel;
    }


    public class Direction {
        public String turn_text;
        public String turn_text_short;
        public String turn_near_text;
        public String turn_immediate_text;
        public int turn;
        public ArrayList<String> sign_labels;
        public ArrayList<String> sign_nr_roads;
        public String direction_filename;
        public int len;

        public Direction() {
        }
    }

    public class LanesConfig {
        public List<Integer> lanes_path;

        public LanesConfig(List<Integer> lanes_path) {
            this.lanes_path = lanes_path;
        }
    }

    public class Alarms {
        public long alarm_id;
        public int alarm_type;
        public int alarm_direction;
        public double alarm_lat;
        public double alarm_lon;
        public int alarm_speed;
        public String alarm_name;
        public String alarm_details;
        public int alarm_meters;
        public boolean alarm_activated;
    }

    public class Path {
        public double path_length;
        public Direction direction;
        public boolean direction_spoken = false, direction_immediate_spoken = false;
        public LanesConfig lane_assist;
        public ArrayList<Ways> Ways;
        public ArrayList<Alarms> Alarms;
        public boolean has_jcv = false;
        public boolean has_la = false;
        public boolean has_rs = false;
        public boolean has_alarm = false;
        public String jcv_name = "";
        public boolean is_midpoint = false;
        public int junction_id;
    }

    public class Segment {
        public ArrayList<Path> Paths;
        public double segment_length;
        public float percent_beg = 0;
    }

    double route_length;
    double time_to_arrive;

    /**
     * Returns 1 for a straight-line route, a single-way route or an early cut-off, 0 for a fully
     * built routed path, and -1 on failure. All per-route state is reset first, so a second call
     * starts from empty lists.
     */
    public int LoadRoute(Route route_array) {
        ClearVars();

        tmp_map_objects.clear();
        tmp_map_reverted.clear();
        last_tmp_added_id = 0;
        lr_perc = 0;

        // Without route segments or with a straight routing method the route is a chain of linear segments
        if ((route_array.waypoints.get(0).route_segment == null) || (route_array.routing_method == 0)) {
            current_route_straight_segment = 0;
            current_route_straight = true;
            linearRoute.clear();
            try {
                // N waypoints produce N-1 linear segments; a single waypoint gives an empty route
                // that still returns 1.
                for (int i = 0; i < route_array.waypoints.size() - 1; i++) {
                    LinearSegment route_segment = new LinearSegment();
                    // Coordinates are stored as integers scaled by 10^7, so 473000000 becomes 47.3
                    // degrees.
                    route_segment.begin_lat = (route_array.waypoints.get(i).lat / 10000000d);
                    route_segment.begin_lon = (route_array.waypoints.get(i).lon / 10000000d);
                    route_segment.end_lat = (route_array.waypoints.get(i + 1).lat / 10000000d);
                    route_segment.end_lon = (route_array.waypoints.get(i + 1).lon / 10000000d);
                    // Distance takes longitude before latitude for each point.
                    route_segment.segment_length = (double) Distance(route_segment.begin_lon, route_segment.begin_lat, route_segment.end_lon, route_segment.end_lat);
                    linearRoute.add(route_segment);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
            return 1;
        }

        PreProcessPubTransport(route_array);

        // An empty segment list on the first waypoint means both ends lie on one way, so the route
        // is one segment with one path and one way between waypoints 0 and 1.
        if (route_array.waypoints.get(0).route_segment.length == 0) {
            try {
                AddNewSegment();
                AddNewPath(LRCurrentSegment - 1);

                double curr_path_lon1 = route_array.waypoints.get(0).lon;
                curr_path_lon1 = curr_path_lon1 / 10000000;
                double curr_path_lon2 = route_array.waypoints.get(1).lon;
                curr_path_lon2 = curr_path_lon2 / 10000000;
                double curr_path_lat1 = route_array.waypoints.get(0).lat;
                curr_path_lat1 = curr_path_lat1 / 10000000;
                double curr_path_lat2 = route_array.waypoints.get(1).lat;
                curr_path_lat2 = curr_path_lat2 / 10000000;

                Map_Object cursor = mdb_get_map_object((int) route_array.waypoints.get(0).id);

                int ID = (int) cursor.type_id;
                if (cursor != null) {
                    int max_speed_ways = 0;
                    // The speed stays 0 unless the native layer reports a legal speed for this id.
                    if (GLMapView.native_isIDLegalSpeed((int)route_array.waypoints.get(0).id)) max_speed_ways = GLMapView.native_getMaxSpeed((int)route_array.waypoints.get(0).id);

                    AddWay(curr_path_lat1, curr_path_lon1, curr_path_lat2, curr_path_lon2, "", max_speed_ways, (int)route_array.waypoints.get(0).id, 0);
                }
                // The destination altitude is sampled at waypoint 1, the end of the single way.
                SetDestinationAltitude(GLMapView.native_get_elevation((float)curr_path_lat2,(float) curr_path_lon2));
                AddDirection(4, 0, 0, -1, Segments.size() - 1, (int) Math.round(Segments.get(LRCurrentSegment - 1).Paths.get(LRCurrentPath - 1).path_length), 0, "");

                // Navigation counters are 1-based for segment and path and 0-based for way.
                _CurrentSegment = 1;
                _CurrentPath = 1;
                _CurrentWay = 0;
                OFRM.Log("Route Length: " + String.valueOf(route_length));
                OFRM.Log("Time to arrive: " + String.valueOf(time_to_arrive));
                return 1;
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
        }

        double TS0, TS3, TS4;
        TS0 = System.currentTimeMillis();

        // A false result aborts the load before any segment is built.
        if (!RearrangeIDs(route_array))
            return -1;

        TS3 = System.currentTimeMillis();


        glb_segments_idx = 0;
        int PathsLoaded = 0;
        //Create Route Blocks
        while (glb_segments_idx < route_array.waypoints.size() - 1) {
            AddNewSegment();
            AddNewPath(LRCurrentSegment - 1);

            int paths_nr = route_array.waypoints.get(glb_segments_idx).route_segment.length;

            // The percent stored on the next waypoint applies to this leg; when it is nonzero, the
            // leg's start coordinate is captured here for the partial-way calculation.
            lr_perc = route_array.waypoints.get(glb_segments_idx + 1).percent;
            lr_percent_lon1 = 0;
            lr_percent_lon2 = 0;
            lr_percent_lat1 = 0;
            lr_percent_lat2 = 0;
            if ((double) (lr_perc) != 0.0d)
            {
                lr_percent_lon1 = route_array.waypoints.get(glb_segments_idx).lon;
                lr_percent_lon1 = lr_percent_lon1 / 10000000;
                lr_percent_lat1 = route_array.waypoints.get(glb_segments_idx).lat;
                lr_percent_lat1 = lr_percent_lat1 / 10000000;
            }
            lr_percent_added = false;

            //Get Ways and Nodes into Segment
            glb_paths_main = 0;
            while (glb_paths_main < paths_nr) {
                // At most four paths are processed in total across all segments; once more than
                // three have loaded, the route is published early with return value 1 instead of
                // 0, and the final end-of-route direction is not added.
                if (PathsLoaded > 3) break;
                process_path(route_array, glb_segments_idx, glb_paths_main, paths_nr);
                glb_paths_main += 1;
                PathsLoaded += 1;
            }
            if (PathsLoaded > 3) {
                try {
                    // Maneuvers are only pushed to the map when at least one turn was collected.
                    if (turns.size() > 0) {
                        GLMapView.native_add_route_maneuvers(toIntArray(turns));
                    }
                    // The altitude comes from the last point of lr_buf, so its lat and lon arrays
                    // must not be empty.
                    if (lr_buf!=null) SetDestinationAltitude(GLMapView.native_get_elevation((float)lr_buf.lat[lr_buf.lat.length-1],(float)lr_buf.lon[lr_buf.lon.length-1]));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                long stopTime = System.currentTimeMillis();
                _CurrentSegment = 1;
                _CurrentPath = 1;
                _CurrentWay = 0;

                return 1;
            }

            // Only legs before the last one get an intermediate direction of type 3; the last leg
            // is closed after the loop with type 4.
            if (glb_segments_idx < route_array.waypoints.size() - 2) {
                AddDirection(3, 0, 0, -1, glb_segments_idx, (int) Math.round(Segments.get(LRCurrentSegment - 1).Paths.get(LRCurrentPath - 1).path_length), 0, "");
                OFRM.Log("WAY: -------- END SEGMENT -------------");
            }
            glb_segments_idx += 1;
        }

        try {
            if (turns.size() > 0) {
                GLMapView.native_add_route_maneuvers(toIntArray(turns));
            }
            if (lr_buf!=null) SetDestinationAltitude(GLMapView.native_get_elevation((float)lr_buf.lat[lr_buf.lat.length-1],(float)lr_buf.lon[lr_buf.lon.length-1]));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        TS4 = System.currentTimeMillis();
        // The final direction, type 4, is attached to the last path of the last segment, using
        // that path's length rounded to whole units.
        AddDirection(4, 0, 0, -1, Segments.size() - 1, (int) Math.round(Segments.get(LRCurrentSegment - 1).Paths.get(LRCurrentPath - 1).path_length), 0, "");

        _CurrentSegment = 1;
        _CurrentPath = 1;
        _CurrentWay = 0;

        OFRM.Log("---------------------------------------------------------------");
        OFRM.Log("Route Length: " + String.valueOf(route_length));
        OFRM.Log("Time to arrive: " + String.valueOf(time_to_arrive));
        OFRM.Log("---------------------------------------------------------------");
        double T2 = (TS3 - TS0);
        double T3 = (TS4 - TS3);
        OFRM.Log("Time2: " + String.valueOf(T2 / 1000) + " Time3: " + String.valueOf(T3 / 1000));
        OFRM.Log("---------------------------------------------------------------");
        // Navigation timing starts only after a full build, not on the early-return paths.
        time_start_navigation = System.currentTimeMillis();

        return 0;
    }

    LongSparseArray<Boolean> tmp_map_reverted;
    LongSparseArray<Map_Object> tmp_map_objects;
    int last_tmp_added_id;
    int glb_segments_idx;
    int glb_paths_main;
    double lr_percent_lon1, lr_percent_lon2, lr_percent_lat1, lr_percent_lat2;
    double lr_perc;
    Map_Object lr_buf;
    public boolean lr_percent_added;

    public String GetTextualInfo() {
        return "";
    }

    /**
     * The azimuth is expected in the range -360 to 360. The bands repeat with a 360-degree offset,
     * so for example 50 and -310 both return 101. Values that match no band, such as exactly -44,
     * return -1.
     */
    public int calc_next_street_turn(double azimuth) {
        double StayStraightAngle = 44;
        if ((azimuth < StayStraightAngle && azimuth > -StayStraightAngle) || (azimuth <= -(360 - StayStraightAngle) && azimuth > -360) || (azimuth >= (360 - StayStraightAngle) && azimuth <= 360)) {//Stay straight
            return (1);

        } else if ((azimuth >= StayStraightAngle && azimuth < 75) || (azimuth <= -45 - 240 && azimuth > -(360 - StayStraightAngle))) {// Suddenly right, middle, left
            return (101);

        } else if ((azimuth >= 75 && azimuth < 105) || (azimuth <= -255 && azimuth > -285)) {// Slightly right, middle, left
            return (2);

        } else if ((azimuth >= 105 && azimuth < 165) || (azimuth <= -195 && azimuth > -(45 + 210))) {// Right, straight, left
            return (102);

        } else if ((azimuth >= -(360 - 195) && azimuth < -105) || (azimuth >= 195 && azimuth < 255)) {// Left, straight, right
            return (202);

        } else if ((azimuth >= -105 && azimuth < -75) || (azimuth >= 255 && azimuth < 285)) {// Slightly left: left, straight, right
            return (0);

        } else if ((azimuth >= -75 && azimuth < -StayStraightAngle) || (azimuth >= (360 - 75) && azimuth < 360 - StayStraightAngle)) {// Suddenly left, middle, right
            return (201);

        }


        return -1;
    }

    /**
     * Unlike calc_next_street_turn, an azimuth of exactly 46 or -46 falls through to 0, as does
     * anything between -180 and 180 on the left side.
     */
    public int calc_next_street_turn_exploring(double azimuth) {
        double StayStraightAngle = 46;
        if ((azimuth < StayStraightAngle && azimuth > -StayStraightAngle)) {//Stay straight
            return (1);

        } else if ((azimuth > StayStraightAngle && azimuth < 180) || (azimuth < -180 && azimuth > -(360 - StayStraightAngle))) {// Slightly
            return (2);
        }

        return 0;
    }


    double degrees(double val) {
        return (val * (180 / Math.PI));
    }

    double radians(double val) {
        return (val * (Math.PI / 180));
    }


    /**
     * Returns the signed difference lon minus lat wrapped to the range -180 up to but not
     * including 180. For example, lat 350 and lon 10 give -340, and the result is 20.
     */
    public double getDifference(double lat, double lon) {
        double a = (lon - lat) % 360;
        if (a < -180)
            a += 360;

        return a >= 180 ? a - 360 : a;
    }

    /**
     * The bounds may be given in either order; the check includes both ends.
     */
    public boolean isBetween(double a, double b, double c) {
        if (b >= a) {
            return (c >= a && c <= b);
        } else {
            return (c >= b && c <= a);
        }
    }

    /**
     * Same as the three-argument form, but the range is widened by t on both sides.
     */
    public boolean isBetween(double a, double b, double c, double t) {
        if (b >= a) {
            return (c >= (a - t) && c <= (b + t));
        } else {
            return (c >= (b - t) && c <= (a + t));
        }
    }

    public class GenDirectionFiles implements Runnable {
        private String text;
        private String filename;

        public GenDirectionFiles(String text, String filename) {
            this.text = text;
            this.filename = filename;
        }

        @Override
        public void run() {
            GenDirFile(text, filename);
        }
    }


    public class SoundRender implements Runnable {

        public SoundRender() {
        }

        /**
         * This loop never exits. It polls once per second until activate_rendering is set, renders
         * every queued item that is neither done nor already rendering, and then clears the flag.
         */
        @Override
        public void run() {
            render_running = true;
            while (true) {
                if (activate_rendering == true) {
                    OFRM.Log("TTS: rendered active");

                    for (int i = 0; i < OFRM.soundQ.size(); i++) {
                        if ((OFRM.soundQ.get(i).done == false && OFRM.soundQ.get(i).rendering == false)) {
                            try {
                                OFRM.RenderQ q_s = OFRM.soundQ.get(i);
                                // The item is marked as rendering before the slow synthesis, so
                                // another pass skips it.
                                q_s.rendering = true;
                                OFRM.soundQ.set(i, q_s);

                                String text = OFRM.soundQ.get(i).text;
                                String filename = "";
                                filename = OFRM.soundQ.get(i).filename;
                                text = OFRM.ReplaceAbbvsForVoicing(locale, text);

                                File speak = new File("/");
                                Uri uri = Uri.fromFile(speak);
                                // An existing file with the same name is removed before the new
                                // wave file is written.
                                if (OFRM.FileExistsPath(OFRM.Path + uri.getPath() + filename))
                                    OFRM.DeleteFile(uri.getPath() + filename);
                                 String espeak_path = OFRM.Path + "/";



                                TTSbg.makeWav(text, locale, espeak_path, OFRM.Path + uri.getPath() + filename);

                                q_s.done = true;
                                q_s.rendering = false;
                                OFRM.soundQ.set(i, q_s);
                                OFRM.Log("TTS: rendered " + text + " to " + OFRM.Path + uri.getPath() + filename);
                            } catch (Exception ecg_err) {
                            }
                        }

                    }

                    activate_rendering = false;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

            }

        }

    }


}
