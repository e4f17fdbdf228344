package com.priravio.classes;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.priravio.Main_UI;
import com.priravio.OFRM;
import com.priravio.R;
import com.priravio.views.GLMapView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Handles Navigation data. Contains route, segments, paths in segments and position on path.
 */
public class Navigation_Route {

//class variables
    public final double snap_value = 0.00016;

    /**
     * Turn texts of the path the position is on, copied from that path's Direction by
     * process_end_of_path and emptied by ClearVars; TurnNearText is only refreshed when the
     * direction has turn code 9.
     */
    public String TurnText;
    public String TurnImmediateText;
    public String TurnNearText;
    public String TurnTextFileName;

    /**
     * Context used for string resources in AddDirection, AddWay and UpdatePosition, and handed to
     * ComposeTurnText by the constructor.
     */
    Context ctx;

    /**
     * Cache entry for map_objects: mdb_get_map_object stores each non-null Map_Object under its id
     * with counter set to 15.
     */
    public class MapObjectClass {
        long id;
        Map_Object object;
        int counter;
    }

    /**
     * Cache entry for type_allowed_objects, holding the is_type_allowed result for one object type
     * id. Entries stay until ClearVarsNoNav clears the cache, so a later change of moving_method
     * does not refresh results already stored.
     */
    public class TypeObjectClass {
        long id;
        boolean result;
        int counter;
    }

    /**
     * Cache entry holding a ContentValues row; the same class serves mdb_objects, which holds
     * whole object rows, and matt_objects, which holds attribute rows.
     */
    public class MDBObjectClass {
        long id;
        ContentValues object;
        int counter;
    }



    /**
     * One public transport stop found by PreProcessPubTransport: lines holds the object's name
     * split on ';', and use_line the line PreProcessLines picked for it.
     */
    class PubTransportClass {
        public long stop_id = 0;
        public ArrayList<String> lines = new ArrayList<String>();
        public String use_line = "";
    }

    /**
     * Straight leg between two consecutive waypoints, used when LoadRoute takes the straight-line
     * branch; coordinates are in degrees and segment_length is in meters from Distance.
     */
    public class LinearSegment {
        public double segment_length = 0;
        public double begin_lat = 0;
        public double begin_lon = 0;
        public double end_lat = 0;
        public double end_lon = 0;

        public LinearSegment() {

        }
    }

    /**
     * One leg of the route between two consecutive waypoints. Its Paths are filled in order by
     * AddNewPath and AddWay, and each path's Direction describes what happens at that path's end.
     */
    public class Segment {
        public double segment_length;
        public float percent_beg = 0;
        public ArrayList<Path> Paths;
    }

    /**
     * Static, so all instances share it: LockRoad and LockRoute fall back to it when a location
     * has no bearing, and both store the bearing they chose back into it.
     */
    static double lastBearing;

    /* Sunrise / sunset */
    SunriseSunsetTime ss;
    /**
     * HH:mm texts filled by initSunsetSunrise; time_Sunrise and time_Sunset hold the matching
     * millisecond values after the whole-hour raw offset was added to them.
     */
    public String sunriseDate;
    public String sunsetDate;
    public long time_Sunrise;
    public long time_Sunset;

    /**
     * Values for Alarms.alarm_type. Being final ints with constant initialisers, they can serve as
     * case labels in the alarm switch of UpdatePosition. AddWay assigns alarm_camera to every
     * alarm it creates.
     */
    public final int alarm_camera = 1;
    public final int alarm_trap = 2;

    /* Variables */
    double route_length = 0;
    /**
     * Estimated travel time in seconds, summed way by way in AddWay as meters divided by a speed
     * in meters per second.
     */
    double time_to_arrive = 0;
    public double time_to_arrive_to_mid_point = 0;
    /**
     * Speeds in km/h set by SetTypicalSpeed; while typical_speed is 0, AddWay uses each way's
     * speed limit minus typical_speed_adjust instead.
     */
    float typical_speed = 0;
    float typical_speed_adjust = 0;
    /**
     * -500 is the sentinel for no previous position; ClearVarsNoNav restores it and the first
     * UpdatePosition or CalcValuesNoNavigation call replaces it with real values. No valid
     * latitude or longitude can equal it, so the test cannot misfire.
     */
    double prev_lat = -500;
    double prev_lon = -500;
    double prev_alt = -500;

    double prev_bearing = -500;
    public final int max_mids_bearing = 3;

    /**
     * Latest position in degrees and altitude in meters, written by UpdatePosition and
     * CalcValuesNoNavigation.
     */
    public double current_lat = 0;
    public double current_lon = 0;
    public double current_alt = 0;
    public double _current_bearing = 0;

    /**
     * Last position that matched the route; the out-of-route checks in UpdatePosition measure the
     * distance travelled away from it, and several matches refresh it.
     */
    double last_known_lat = 0;
    double last_known_lon = 0;
    double last_known_alt = 0;

    /**
     * Seeded with the first position by UpdatePosition and cleared by ClearVars.
     */
    double predict_lat = 0;
    double predict_lon = 0;

    /**
     * Wall-clock milliseconds of the current and previous update; their difference gives time_s
     * and feeds the moving and stopped times in CalcValues.
     */
    double time_ms = 0;
    double prev_time_ms = 0;


    /**
     * Remaining meters, each built on the one before it in UpdatePosition: the rest of the current
     * way piece, plus the later pieces of the path, plus the later paths of the segment, plus all
     * later segments.
     */
    public double distance_to_end_way = 0;
    public double distance_to_end_path = 0;
    public double distance_to_end_segment = 0;
    public double distance_to_end_route = 0;
    //the distance travelled from the beginning of the route.
    double distance_from_begin = 0;
    /**
     * Travel time estimates in mixed units: off_time_to_end_way is hours, kilometers divided by
     * km/h, while off_time_to_end_route is seconds.
     */
    public double off_time_to_end_way = 0;
    public double off_time_to_end_path = 0;
    public double off_time_to_end_segment = 0;
    public double off_time_to_end_route = 0;
    double destination_alt = 0;

    /**
     * Thresholds for the immediate turn announcement in UpdatePosition: it is raised once per path
     * when either the time left at current speed or the remaining distance of the path falls to
     * these values.
     */
    public double seconds_to_tell_immediate_direction = 5;
    public double meters_to_tell_immediate_direction = 10;

    /**
     * Route tree built by the load methods; UpdatePosition and the get helpers index it with the
     * current cursors minus one.
     */
    public ArrayList<Segment> Segments = new ArrayList<Segment>();

    /**
     * Counts directions added so far; it names each spoken file dirN.wav, and only directions
     * number 0 and 1 are rendered while the route loads.
     */
    public int dir_idx = 0;
    /**
     * Cursors of the followed position: segment and path are 1-based, with 0 meaning none as after
     * ClearVars, while the way index is 0-based, so the current piece is
     * Segments.get(_CurrentSegment - 1).Paths.get(_CurrentPath - 1).Ways.get(_CurrentWay).
     */
    public int _CurrentSegment = 0;
    public int _CurrentPath = 0;
    public int _CurrentWay = 0;
    /**
     * Build cursors: LRCurrentSegment equals the number of segments and LRCurrentPath the number
     * of paths in the last segment, so each value minus one is the element being filled.
     */
    public int LRCurrentSegment = 0;
    public int LRCurrentPath = 0;
    public int LRCurrentWay = 0;
    /**
     * Number of UpdatePosition calls that passed the first timing step; the first such call sets
     * it to 1, and the next call uses that value to set time_start_navigation and to add 1 to its
     * redraw reason.
     */
    public long update_position_step = 0;

    /**
     * Compared against millisecond differences, so 20000 means 20 seconds; together with
     * meters_out_of_route it forms the out-of-route test, and half of each, 10 s and 15 m, the
     * earlier warning.
     */
    public long seconds_out_of_route = 20000;
    public long meters_out_of_route = 30; // 30 meters

    public long seconds_without_signal_tunnel = 2; // 2 seconds

    /**
     * Set while the current way piece carries the tunnel attribute; while it is set,
     * UpdatePosition holds back the junction view images.
     */
    public boolean in_tunnel = false;
    /**
     * Id of the tunnel way last entered; in_tunnel is set true only when a tunnel piece's id
     * differs from it.
     */
    public long last_tunnel_id = 0;
    public long last_used_tunnel_id = 0;
    /**
     * Milliseconds since last_good_time and meters from the last known position, refreshed on
     * every out-of-route update for logging and display.
     */
    public long report_out_of_route_time = 0;
    public long report_out_of_route_dist = 0;
    /**
     * Times in milliseconds used by UpdatePosition: moving to the next path needs more than 800 ms
     * since in_new_path_time, and returning to the route while out of it more than 1000 ms.
     */
    public double in_new_path_time = 0;
    public double in_new_path_time_back_path = 0;
    /**
     * report_out_of_route_status becomes true when the out-of-route code is raised and false
     * whenever the position is matched to the route again.
     */
    public boolean report_out_of_route_flag = false;
    public boolean report_out_of_route_status = false;

    //building numbers
    public int number_from_right = 0;
    public int number_from_left = 0;
    public String next_street_crossing = "";

    //current way name
    public String current_street_name = "";

    /**
     * Bearing in degrees from the last location that had one; UpdatePosition uses it for the map
     * bearing above 5 km/h.
     */
    public double movement_direction_angle = 0;
    public double _calculated_movement_direction_angle = 0;
    public double smooth_movement_direction_angle = 0;

    /**
     * Speeds in km/h: immediate_speed from the location's meters per second times 3.6,
     * immediate_calculated_speed from distance over time between updates.
     */
    public double immediate_speed = 0;
    public double immediate_calculated_speed = 0;

    /**
     * Trip statistics kept by CalcValues; average_speed is km/h over the whole time since
     * time_start_navigation.
     */
    public double max_speed = 0;
    public double average_speed = 0;
    public double average_speed_stops = 0;
    public double immediate_vertical_speed = 0;
    public double new_average_speed = 0;
    public double new_average_speed_stops = 0;
    /**
     * Speed limit of the way piece matched last; 0 when none matched, and the arrival estimate
     * then falls back to 50.
     */
    public double allowed_speed = 0;
    public double allowed_speed_exploring = 0;
    public boolean show_jcv_split = false;

    /**
     * Seconds left, from UpdatePosition; time_to_end_path uses the current speed, so it becomes
     * infinite while standing with distance left.
     */
    public double time_to_end_route = 0;
    public double time_to_end_path = 0;
    public double time_of_arrival = 0;
    /**
     * Text forms: OFRM.SecondsToString for the remaining time and HH:mm:ss clock times in the
     * default time zone.
     */
    public String formatted_time_to_end_route = "";
    public String formatted_time_of_arrival = "";
    public String formatted_time_of_arrival_to_mid_point = "";

    /**
     * Milliseconds spent at 1 km/h or more and below it, accumulated in CalcValues; total is their
     * sum.
     */
    public double time_navigating_move = 0;
    public double time_navigating_stop = 0;
    public double time_navigating_total = 0;
    public double time_start_navigation = 0;
    /**
     * Time of the last location matched to the route; the out-of-route tests measure elapsed time
     * from it.
     */
    double last_good_time = 0;


    int delete_lock_id_shortest = 0;
    int delete_lock_id_type = 0;


    /**
     * Junction id found by process_junction for the current way; -1 when no junction fits.
     */
    public int last_junction_id = -1;
    /**
     * Set by LockRoad and LockRoute when a candidate way was accepted; LockRoute also uses it to
     * shrink or widen its search radius.
     */
    boolean found_adequate_object = false;

    /**
     * Wall-clock time the junction view was last shown; the 1000 m image is hidden 5 seconds after
     * this.
     */
    public double time_shown_jcv = 0;
    double time_s = 0;
    public double first_time = 0;


    double distance_travelled = 0;
    public double time_shown_la = 0;
    /**
     * Junction view stages: 0 not shown yet, 1 shown, 2 hidden and not shown again; moving into a
     * new segment resets both to 0.
     */
    public int shown_jcv_1000 = 0;
    public int shown_jcv_300 = 0;
    /**
     * Set to 1 once a long way reaches the 1950 to 2100 m band before the path end; reset with the
     * junction view counters.
     */
    public int said_turn_2000 = 0;
    public boolean shown_la = false;
    
    public boolean lock_road = true;
    public boolean signal_near_turn = false;
    public double vertical_distance_to_end_route = 0;
    public double vertical_speed_to_end_route = 0;
    /**
     * Turn codes of the path being followed and, when the next path is short, of the one after it;
     * -1 means none. process_end_of_path sets them.
     */
    public int pending_turn = -1;
    public int pending_turn_near_len = -1;
    public int pending_turn_near = -1;
    public int immediate_turn = -1;
    public boolean out_of_route = false;
    public boolean first_good_position = false;

    public boolean current_route_straight = false;
    public int current_route_straight_segment = 0;

    /**
     * Moving method handed to Map_DB routing checks and compared with OFRM.mm_public_transport; it
     * starts at -1.
     */
    public int moving_method = -1;

    /**
     * Roundabout state kept while building the route: exits counted since entry, whether the last
     * added way lay on a roundabout, and the entry way and the way before it, whose end point
     * anchors the angle measured at the exit.
     */
    public int roundabout_exits = 0;
    public boolean roundabout_inside = false;
    public int roundabout_entry_id = 0;
    public int roundabout_entry_prev_id = 0;
    public double roundabout_entry_prev_lat1 = 0;
    public double roundabout_entry_prev_lat2 = 0;
    public double roundabout_entry_prev_lon1 = 0;
    public double roundabout_entry_prev_lon2 = 0;
    /**
     * Value of LRCurrentPath at entry, so Paths.get(roundabout_entry_index - 1) is the approach
     * path whose direction announces the roundabout.
     */
    public int roundabout_entry_index = 0;

    /**
     * Set by AddWay when a way was folded into a direction towards the following way; that way is
     * then not stored, and AddWay returns 2 and clears the flag.
     */
    public boolean skipped_mid = false;
    public boolean ramp_entered = false;

    /**
     * Way id pairs, two entries per direction, handed to native_add_route_maneuvers after loading.
     */
    ArrayList<Integer> turns = new ArrayList<Integer>();
    /**
     * Action codes are distinct powers of two, so UpdatePosition can combine several in its return
     * value and the caller can test each with a bitwise AND.
     */
    final int action_code_no_action = 1;
    final int action_code_turn = 2;
    final int action_code_out_of_route = 4;
    final int action_code_arrived = 8;
    final int action_code_show_jcv = 16;
    final int action_code_hide_jcv = 32;
    final int action_code_show_la = 64;
    final int action_code_hide_la = 128;
    final int action_code_alarm = 256;
    final int action_code_back_path = 512;
    final int action_code_mid_point_arrived = 1024;
    final int action_code_dismount = 2048;
    final int action_code_mount = 4096;

    final int action_code_tell_immediate_turn = 8192;
    final int action_code_out_of_route_warning = 16384;

    final int action_code_tell2km = 32768;

    int seq_object = 0;

    /**
     * Below 5 km/h the map bearing comes from sensor_bearing when this is set.
     */
    public boolean prefs_vis_use_sensors_5km = false;

    public boolean prefs_vis_use_autozoom = true;

    public float sensor_bearing = 0;

    /**
     * True while building or following a stretch ridden on public transport: set when a boarding
     * direction is added or its path is entered, cleared at the alighting direction.
     */
    public boolean using_public_transport = false; // shall we use public transport
                                                   // navigation?
    boolean to_from_public_transport = false;

    /**
     * Filled instead of Segments when LoadRoute takes the straight-line branch.
     */
    public ArrayList<LinearSegment> linearRoute = new ArrayList<>();

    /* Pub Transport related vars */

    ArrayList<Integer> change_id = new ArrayList<Integer>();
    /**
     * pub_transport holds the current run of stops while PreProcessPubTransport scans;
     * full_pub_transport keeps every stop that got a line, and AddWay looks up use_line there by
     * stop id.
     */
    ArrayList<PubTransportClass> pub_transport = new ArrayList<PubTransportClass>();
    ArrayList<PubTransportClass> full_pub_transport = new ArrayList<PubTransportClass>();
    /**
     * Lane count left by the last getLanesConfigArray call that found a lanes attribute; callers
     * read it to size their loops over the returned array.
     */
    int lanes_cnt = 0;

    /* Sound playing */
    public volatile boolean activate_rendering = false; // when to activate
    /**
     * render_running guards the single start of rpthr, the one SoundRender thread of this
     * instance, because a Thread can be started only once.
     */
    public boolean render_running = false; // we are rendering
    public Thread rpthr = new Thread(new SoundRender());

    /**
     * Squared distance, in degrees squared, between the last point given to ProjectDot and its
     * projection; LockRoad and LockRoute read it right after each call, so calls must not
     * interleave.
     */
    public double nav_distance_project_dot = 0; // that's the projection_dot distance

    /**********************/

    int max_objects_to_find = 20;

    /**
     * Id and type of the way LockRoad or LockRoute chose last; LockRoute sets only the id.
     */
    public int lock_id_shortest = 0;
    public int lock_id_type = 0;

    /**
     * Lookup caches for Map_DB results, keyed by id; ClearVarsNoNav empties them.
     */
    LongSparseArray<TypeObjectClass> type_allowed_objects = new LongSparseArray<TypeObjectClass>();
    LongSparseArray<MapObjectClass> map_objects = new LongSparseArray<MapObjectClass>();
    LongSparseArray<MDBObjectClass> mdb_objects = new LongSparseArray<MDBObjectClass>();
    LongSparseArray<MDBObjectClass> matt_objects = new LongSparseArray<MDBObjectClass>();

    /**
     * Busy-wait flags, one per cache: the matching method sleeps while its flag is set, then sets
     * it for its lookup and clears it afterwards.
     */
    boolean cita_flag = false;
    boolean mgoa_flag = false;
    boolean mgo_flag = false;
    boolean mgmo_flag = false;

    /***********************/

    public Location Curr_Location;

    /**
     * Static slide state shared by all instances, so a slide started from anywhere stops the one
     * running.
     */
    public static boolean slidepos_running = false; // indicates when to stop smooth slides
    public static boolean slideroll_running = false;
    public boolean slidezoom_running = false; // indicates when to stop smooth zooming
    /**
     * Handlers made in the constructor, bound to the looper of the thread that builds this object;
     * the slide runnables run on that thread.
     */
    private Handler slidePosHandler; // the handler that runs through the runnable
    private Handler slideRollHandler;
    private Handler slideZoomHandler;

    /**
     * Remaining step counts of each running animation, decremented by the runnables on every run.
     */
    public static int steps_slidepos = 5; // current step for smooth sliding
    public static int steps_slideroll = 5;
    public static int steps_slidezoom = 5;

    /**
     * Position slides keep running until steps_slidepos drops to this value; SlidePosition sets it
     * to 1, -4 or -15, so for example 8 steps with -4 run 12 times.
     */
    public static int steps_slidepos_min = 0; // the minimum number of steps (we allow to slide until
                                              // a minimum number os steps)

    public static double slidepos_center_lat = 0; // start slide center
    /**
     * Current animated values; the runnables add one increment per run and push them to GLMapView.
     */
    public static double slidepos_center_lon = 0;
    public static double slidepos_center_bear = 0;
    public static double slidepos_roll = 0;
    public static double slidepos_zoom = 0; // start slide zoom
    public static double slidepos_accuracy = 0; // start accuracy (for accuracy circle)

    /**
     * Per-run increments, set by the Slide methods before the loops start.
     */
    public static double step_slidepos_lat = 0; // step slide center
    public static double step_slidepos_lon = 0;
    public static double step_slidepos_bear = 0;
    public static double step_slideroll = 0;
    public static double step_slidezoom = 0; // step slide zoom

    public static double next_dir_lat = 0; // latitude of next direction
    public static double next_dir_lon = 0;

    /**
     * Delays between runs in milliseconds, derived from a fixed total time divided by the step
     * count.
     */
    public static double step_ms_slide; // time between steps in slide (in milliseconds)
    public static double step_ms_roll;  // Uniform time step_ms; number of steps/time varies
    public static double step_ms_zoom;  // Uniform time step_ms; number of steps/time varies

    /**
     * Refresh preference 0, 1 or 2 choosing the step counts of the slides; any other value is
     * handled like 1.
     */
    public static int nr_prefs_refresh = 1;

    public static long locked_id = 0;
    /**
     * Search radii in degrees for the snapping methods; LockRoute moves lock_route_radius between
     * its low and high value by one step per location, so going from high to low takes about four
     * matched locations.
     */
    public static float lock_route_radius_low = (float) 0.00039;
    public static float lock_road_radius_low = (float) 0.00039;

    public static float lock_route_radius_high = (float) 0.00047;
    public static float lock_route_radius_step = (float) 0.00002;
    /**
     * Current LockRoute radius, starting at the low value.
     */
    public float lock_route_radius = lock_route_radius_low;

    boolean first_new_path = true;

    double first_end_lat = 0;
    double first_end_lon = 0;


    /**
     * Oriented copies of the route's map objects, filled by RearrangeIDs with reversed node order
     * where needed, together with whether each was reversed; process_path, AddDirection and
     * getLanesConfigArray read them and LoadRoute clears them.
     */
    LongSparseArray<Boolean> tmp_map_reverted = new LongSparseArray<Boolean>();
    LongSparseArray<Map_Object>tmp_map_objects = new LongSparseArray<Map_Object>();

    /**
     * Id of the last object stored by add_map_object; RearrangeIDs orients the final object of a
     * leg against it.
     */
    int last_tmp_added_id = 0;
    /**
     * Resume points for loading: the leg index and the object index within it where LoadRoute
     * stopped and DoLoadRoute continues.
     */
    int glb_segments_idx = 0;
    int glb_paths_main = 0;

    /**
     * Language number from OFRM.localeStr_to_int, used for ComposeTurnText and for spoken numbers.
     */
    int locale = 0;

    /**
     * Builds the turn texts in AddDirection and replaces digits in names.
     */
    ComposeTurnText ComposeText; // the component used to compose the text
    public String AlarmText;

    /**
     * Set after the out-of-route warning was raised, so it is raised once per departure; cleared
     * when the route is matched again or a new path's direction is loaded.
     */
    boolean last_time_oor_warning=false; // last time out of route warning was used

    /**
     * Last map object processed by process_path; after loading, its last node gives the
     * destination elevation.
     */
    Map_Object lr_buf = null;
    /**
     * Cut points in degrees for partial first and last pieces of a leg: lat1 and lon1 take the
     * leg's start waypoint when its percent is non-zero, lat2 and lon2 the following waypoint.
     */
    double lr_percent_lon1 = 0;
    double lr_percent_lon2 = 0;
    double lr_percent_lat1 = 0;
    double lr_percent_lat2 = 0;
    /**
     * Set once the start or end cut has been applied in the current leg; until then, with lr_perc
     * non-zero, process_path skips pieces before the start.
     */
    public boolean lr_percent_added = false;

    /**
     * Percent value of the leg's end waypoint; a non-zero value turns the start cut on.
     */
    double lr_perc = 0;

    /* Database */
    //MAPDB
    public Map_DB mdb;

    /**
     * Marks the position slide as running and starts its loop on slidePosHandler.
     */
    Runnable slidePosRunnableStart = new Runnable() {
        public void run() {
            slidepos_running = true; // start sliding
            slidePosHandler.post(slidePosRunnable); // start loop
        }
    };

    /**
     * One step of the position slide: it moves the centre and bearing by one increment, sets the
     * map position and accuracy circle, and reposts itself until the count reaches
     * steps_slidepos_min or slidepos_running is cleared.
     */
    Runnable slidePosRunnable = new Runnable() {
        public void run() {

            slidepos_center_lat += step_slidepos_lat;
            slidepos_center_lon += step_slidepos_lon;
            slidepos_center_bear += step_slidepos_bear;

            // Position is passed as longitude then latitude, narrowed to float.
            GLMapView.native_set_position_only((float) slidepos_center_lon, (float) slidepos_center_lat);
            GLMapView.native_set_accuracy((float) slidepos_accuracy);

            steps_slidepos--;

            // stop after the last step or when sliding was stopped
            if (steps_slidepos > steps_slidepos_min && slidepos_running) {
                slidePosHandler.postDelayed(slidePosRunnable, (long) step_ms_slide);
            } else {
                slidepos_running = false;
            }
        }
    };

    /**
     * Marks the roll as running and starts its loop.
     */
    Runnable slideRollStart = new Runnable() {
        public void run() {
            slideroll_running = true; // start rolling
            slideRollHandler.post(slideRollRunnable); // start loop
        }
    };

    /**
     * One roll step: the roll is only applied while the map is not north-up and the user has not
     * moved the centre, but the counter still advances so the loop ends on time.
     */
    Runnable slideRollRunnable = new Runnable() {
        public void run() {

            if (Main_UI.map_north == false && slideroll_running == true
                    && Main_UI.Current_Center_Moved == false) {
                GLMapView.native_gl_set_roll((float) slidepos_roll);
                Main_UI.ReDrawNorthify();
            }

            // The value applied in this run is the one before the increment, so the first run sets
            // the start roll.
            slidepos_roll += step_slideroll;

            steps_slideroll--;

            // stop after the last step or when rolling was stopped
            if (steps_slideroll > 0 && slideroll_running == true) {
                slideRollHandler.postDelayed(slideRollRunnable, (long) step_ms_roll);
            } else {
                slideroll_running = false; // we finished
            }
        }
    };

    /**
     * Marks the zoom as running and starts its loop.
     */
    Runnable slideZoomStart = new Runnable() {
        public void run() {
            slidezoom_running = true; // start zooming
            slideZoomHandler.post(slideZoomRunnable); // start loop
        }
    };

    /**
     * One zoom step; clearing slidezoom_running ends the loop at its next run without changing the
     * zoom.
     */
    Runnable slideZoomRunnable = new Runnable() {
        public void run() {

            if (slidezoom_running == false) return;

            slidepos_zoom += step_slidezoom;

            steps_slidezoom--;

            GLMapView.native_set_zoom((float) slidepos_zoom);

            // stop after the last step
            if (steps_slidezoom > 0) {
                slideZoomHandler.postDelayed(slideZoomRunnable, (long) step_ms_zoom);
            } else {
                slidezoom_running = false; // we finished
            }
        }
    };

    /**
     * Creates the three slide handlers, stores the context and Map_DB, and sets the turn text
     * composer to the UI language; the Handlers require a thread with a Looper.
     */
    public Navigation_Route(Context context_init, Map_DB mdb_init) {
        // Each Handler uses the Looper of the constructing thread, so all slide steps run there.
        slidePosHandler = new Handler(); // the handler that runs through the runnable
        slideRollHandler = new Handler(); // the handler that runs through the runnable
        slideZoomHandler = new Handler(); // the handler that runs through the runnable

        ctx = context_init;
        locale = OFRM.localeStr_to_int(OFRM.UILang);

        ComposeText = new ComposeTurnText(ctx);
        ComposeText.SetLocale(locale);

        mdb = mdb_init;
    }
	
	/**
	 * Stretch of a segment that ends in one Direction; path_length sums the lengths of all ways
	 * AddWay counted for it, including a folded middle way that is not kept in Ways.
	 */
	public class Path
	{
		public int junction_id;
		public ArrayList<Ways> 	Ways;
		public ArrayList<Alarms> Alarms;
		public double path_length; //the length of the path (accumulated distance of all ways along the path)
		
		public LanesConfig	lane_assist;
		public Direction direction;

		/**
		 * Spoken flags; UpdatePosition sets direction_immediate_spoken so the immediate
		 * announcement happens once per path.
		 */
		public boolean direction_spoken=false;	public boolean direction_immediate_spoken=false; //direction spoken data

		/**
		 * Feature flags set in AddDirection and AddWay: junction view, lane assist, road signs and
		 * speed alarms.
		 */
		public boolean has_jcv=false;  public boolean has_la=false; public boolean has_rs=false; public boolean has_alarm=false;

		/**
		 * Id of the way entering the junction, as text, set when a J clause applies.
		 */
		public String jcv_name="";
		public boolean is_midpoint=false;
	}
	
	/**
	 * One node-to-node piece of a map object: process_path calls AddWay for each pair of
	 * consecutive nodes, so several Ways share the same id.
	 */
	public class Ways    //a building block for a route
	{
		public int id;
		public int type_id;
		public String name;
		/**
		 * Endpoints in degrees, in the route's direction of travel.
		 */
		public double lat1,lon1;      //coordinates for beginning and ending nodes
		public double lat2,lon2;
		
		/**
		 * Meters between the two endpoints, from Distance.
		 */
		public double way_length;     //the length of this section. 
		
		/**
		 * Speed limit in km/h; 0 means unknown and UpdatePosition then assumes 50.
		 */
		public int speed_limit;
		public int num_lanes;
		
		public boolean is_tunnel; 
	}
	
	/**
	 * Speed alarm attached to a path by AddWay; alarm_activated makes it fire once.
	 */
	public class Alarms
	{
		public int alarm_type;
		public String alarm_name;
		public String alarm_details;
		public double alarm_lat;
		public double alarm_lon;
		public long alarm_id;
		public int alarm_meters;
		public int alarm_direction;  // 0 - ANY, 1 - ONLY FRONT, 2 - ONLY BACK
		public int alarm_speed;
		public boolean alarm_activated;	
	}
	
	/**
	 * Computes today's sunrise and sunset for the given location, or for a fixed point when it is
	 * null, and stores both as millisecond values and HH:mm texts.
	 */
	public void initSunsetSunrise(Location location) {
		// getRawOffset excludes daylight saving time, and the integer division keeps whole hours
		// only: 7200000 ms gives 2, and 19800000 ms gives 5.
		final TimeZone tz = TimeZone.getDefault();
		final int gmtOffset = tz.getRawOffset();

		final int gmtInHoursOffset = gmtOffset/1000/3600;

		Date d = new Date();

		// The negated hour offset is handed to SunriseSunsetTime, and the same offset is added
		// back to the returned times before formatting.
		if (location!=null)
			ss = new SunriseSunsetTime(location.getLatitude(), location.getLongitude(), d, -gmtInHoursOffset);
		else
			ss = new SunriseSunsetTime(42.65497, 23.28432, d, -gmtInHoursOffset);

		// A SimpleDateFormat without a zone formats in the default time zone.
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		time_Sunrise = ss.getSunrise().getTime() + gmtInHoursOffset * 3600 * 1000;
		time_Sunset = ss.getSunset().getTime() + gmtInHoursOffset * 3600 * 1000;
		sunriseDate = f.format(time_Sunrise);
		sunsetDate = f.format(time_Sunset);

	}

	/**
	 * Resets caches, the sound queue and all trip statistics and timings, but keeps the route
	 * tree, the cursors and the current position.
	 */
	public void ClearVarsNoNav() {
		map_objects.clear();
		mdb_objects.clear();
		matt_objects.clear();
		type_allowed_objects.clear();
		// The queue is shared with the SoundRender thread; clearing it drops texts not yet
		// rendered.
		OFRM.soundQ.clear();
		time_s = 0.0f;

		route_length = 0.0f;

		time_to_arrive = 0.0f;
		time_to_arrive_to_mid_point = 0.0f;
		time_start_navigation = 0.0f;
		typical_speed = 0.0f;
		typical_speed_adjust = 0.0f;

		prev_lat = -500;
		prev_lon = -500;
		prev_alt = -500;
		prev_bearing = -500;


		//distance
		distance_to_end_way = 0;
		distance_to_end_path = 0;
		distance_to_end_segment = 0;
		distance_to_end_route = 0;
		distance_from_begin = 0;
		off_time_to_end_way = 0;
		off_time_to_end_path = 0;
		off_time_to_end_segment = 0;
		off_time_to_end_route = 0;

		destination_alt=0;

		distance_travelled = 0;

		//timing and position variables
		time_to_end_route = 0;
		time_to_end_path = 0;
		time_of_arrival = 0;
		formatted_time_to_end_route = "";
		formatted_time_of_arrival = "";
		formatted_time_of_arrival_to_mid_point="";
		time_navigating_move = 0;
		time_navigating_stop = 0;
		time_navigating_total = 0;
		time_shown_jcv = 0;
		shown_jcv_1000=0;
		shown_jcv_300=0;
		said_turn_2000=0;

		time_shown_la = 0;
		shown_la = false;

		lock_road=true;

		vertical_distance_to_end_route = 0;
		vertical_speed_to_end_route = 0;

		movement_direction_angle = 0;
		smooth_movement_direction_angle = 0;
		immediate_speed = 0;
		max_speed = 0;
		average_speed = 0;
		average_speed_stops = 0;
		immediate_vertical_speed = 0;

	}
	/**
	 * Full reset before loading a route: everything ClearVarsNoNav resets, plus position, cursors,
	 * texts, the route tree, turns and public transport lists.
	 */
	public void ClearVars() {
		ClearVarsNoNav();
		dir_idx=0;
		
		current_lat = 0;
		current_lon = 0;
		current_alt = 0;

		last_known_lat = 0;
		last_known_lon = 0;
		last_known_alt = 0;

		predict_lat=0;
		predict_lon=0;
	
		time_ms = 0;
		prev_time_ms = 0;
		// Start times are set to now rather than 0, so elapsed times count from this reset.
		first_time = System.currentTimeMillis();
		last_good_time = System.currentTimeMillis();
		first_good_position = false;
		
		// Build cursors return to 0 so the first AddNewSegment and AddNewPath make them 1.
		LRCurrentSegment = 0;    //reset the navigation route segment and path
		LRCurrentPath = 0;
		LRCurrentWay = 0;
		_CurrentSegment = 0;
		_CurrentPath = 0;
		_CurrentWay = 0;
		update_position_step = 0;
		
		number_from_right = 0;
		number_from_left = 0;
		next_street_crossing = "";
		
		current_street_name = "";
		
		allowed_speed = 0;
		allowed_speed_exploring = 0;
		
		TurnText = "";
		TurnTextFileName="";
		TurnNearText = "";
		TurnImmediateText = "";
		AlarmText="";

		pending_turn = -1;
		pending_turn_near_len = -1;
		pending_turn_near=-1;

		out_of_route=false;
		current_route_straight=false;
		current_route_straight_segment=0;

		// linearRoute and Segments are emptied together, so after a load only the form that load
		// built is present.
		linearRoute.clear();
		Segments.clear();
		turns.clear();
		change_id.clear();

		pub_transport.clear();
		full_pub_transport.clear();
		using_public_transport=false;
		to_from_public_transport=false;

		last_tunnel_id=0;
		last_used_tunnel_id=0;

		roundabout_exits=0;
		roundabout_inside=false;
		roundabout_entry_id=0;
		roundabout_entry_prev_id=0;
		roundabout_entry_index=0;

		skipped_mid=false;
		ramp_entered=false;

		last_time_oor_warning=false;
	}
	
	// haversine distance in meters
	double		Distance(double lon1, double lat1, double lon2, double lat2)
	{
		// Haversine distance in meters on a sphere of radius 6371 km; longitude comes first in the
		// argument list. A latitude step of 0.001 degrees gives about 111 m.
		final int R = 6371*1000; //meters
		double arc1 = 0.0f;
		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		lat2 = Math.toRadians(lat2);
		lon2 = Math.toRadians(lon2);

		double dLon = lon2 - lon1;
		double dLat = lat2 - lat1;

		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon/2) * Math.sin(dLon/2);
		// atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians, which the radius
		// turns into meters.
		arc1 = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

		double d = R * arc1;

		return d;
	}
	
	/**
	 * Stores the destination altitude used for vertical_distance_to_end_route.
	 */
	public void SetDestinationAltitude(float alt)
	{
		destination_alt=alt;
		OFRM.Log("Destination altitude: "+alt);
	}
	
	/**
	 * Rhumb-line bearing in degrees from point 1 to point 2, with 0 north and 90 east: y is the
	 * Mercator latitude difference and x the longitude difference, so equal latitudes with growing
	 * longitude give atan2(x, 0), which is 90.
	 */
	public double getBearing(double lat1,double lon1,double lat2,double lon2)
	{
		double radLat1 = radians(lat1);
        double radLon1 = radians(lon1);
        double radLat2 = radians(lat2);
        double radLon2 = radians(lon2);
 
		double dLon = radLon2 - radLon1;
 
		double y = Math.log( Math.tan (radLat2*0.5+Math.PI*0.25) / Math.tan(radLat1*0.5+Math.PI*0.25));
		double x = dLon;
		// A longitude difference beyond 180 degrees is taken the short way round; for example +350
		// degrees becomes -10.
		if (Math.abs(dLon) > Math.PI)
		{
			if (dLon > 0.0) {
				x = -((2 * Math.PI) - x);
			} else {
				x = (2 * Math.PI) + x;
			}
		}
 
		double brng = Math.atan2(x, y);
 
		brng = degrees(brng);
		// Maps the -180 to 180 result of atan2 into 0 to 360, so -90 becomes 270.
		brng = (brng + 360) % 360;
 
		return brng;
	}
	
	/**
	 * Appends an empty path to segment s and counts it in LRCurrentPath, which stays correct only
	 * when s is the last segment; every call in this class passes LRCurrentSegment - 1.
	 */
	public void AddNewPath(int s)
	{ 
		if(Segments.get(s).Paths == null)
			Segments.get(s).Paths = new ArrayList<Path>();
		
		Path tmpPath=new Path();
		ArrayList<Ways> w = new ArrayList<>();
		ArrayList<Alarms> a = new ArrayList<>();
		tmpPath.Ways=w;
		tmpPath.Alarms=a;

		LRCurrentPath++;
		Segments.get(s).Paths.add(tmpPath);
	}

	/**
	 * Returns an all-zero array with one entry per lane of the object, for the caller to mark
	 * lanes in, and leaves the count in lanes_cnt. When the object has no lanes attribute,
	 * lanes_cnt keeps its previous value and that value sets the array length.
	 */
	public int[] getLanesConfigArray(int ObjectID)
	{ContentValues attrs = mdb_get_object_attributes(ObjectID);
		// the "lanes" attribute holds two comma separated counts: forward lanes, reverse lanes

		if (attrs.containsKey("lanes")) {
			String values = attrs.getAsString("lanes");
			String[] elements = values.split(",");
			int lane_cnt=0;

			OFRM.Log("Lanes config: "+values);
			int lane_cnt_f=0;
			// The value must hold at least two comma parts, since elements[1] is read; a part of
			// '0' leaves that count at 0.
			if (!elements[0].equals("0")) {
				lane_cnt_f = Integer.valueOf(elements[0]);
				OFRM.Log("lane_cnt_f: "+Integer.valueOf(lane_cnt_f).toString());
			}
			int lane_cnt_r=0;
			if (!elements[1].equals("0")) {
				lane_cnt_r = Integer.valueOf(elements[1]);
				OFRM.Log("lane_cnt_r: "+Integer.valueOf(lane_cnt_r).toString());
			}

			// Objects reversed by RearrangeIDs use the reverse count. For '3,2' a reversed object
			// gives 2; for '3,0' it gives 0, and the fallback below turns that into 3.
			if (get_reverted_sorted(ObjectID))
				lane_cnt=lane_cnt_r;
			else
				lane_cnt=lane_cnt_f;

			if (lane_cnt==0 && lane_cnt_f>0) //reversed with no reverse lanes: fall back to the forward count
				lane_cnt=lane_cnt_f;

			lanes_cnt=lane_cnt;
		}
		int[] lanes=new int[lanes_cnt];

		for (int x=0;x<lanes_cnt;x++)
			lanes[x]=0;

        return lanes;
	}

	//take restrictions into account
	public boolean canDoTurn(int jid, int trid)
	{
		boolean rv=false;
		ContentValues attrs = mdb_get_object_attributes(jid);
		if (attrs.containsKey("rstr"))
		{
			String rstrs=	attrs.getAsString("rstr");
			OFRM.Log("RSTRS Found: "+rstrs);

			String[] rstr = rstrs.split("\\|");

			//parse for each rstr, separated by |
			for(int i=0;i<rstr.length;i++)
			{
				OFRM.Log("RSTR Found: " + rstr[i]);
				String[] clauses = rstr[i].split(";"); //rstr values separated by ;
				for (int j=0;j<clauses.length;j++)
				{
					if (clauses[j].contains("I"))
					{
					 	// substring(1) drops the first character of the clause whichever letter it
					 	// is.
					 	String[] ways=clauses[j].substring(1).split(","); //skip I and get the list inside
						for (int k=0;k<ways.length;k++)
							if (ways[k].trim().equals(String.valueOf(trid)))
								rv=true;
					}
				}
			}

		}
		return rv;
	}

	/**
	 * Opens a new segment and resets LRCurrentPath to 0; AddNewPath must follow before AddWay or
	 * AddDirection, which read path LRCurrentPath - 1.
	 */
	public void AddNewSegment()
	{
		if(Segments == null)
			Segments = new ArrayList<Segment>();
		
		Segment tmpSeg=new Segment();	
		ArrayList<Path>					p = new ArrayList<>();
		tmpSeg.Paths=p;
				
		LRCurrentSegment++;
		LRCurrentPath=0;
		Segments.add(tmpSeg);
		
	}
	
	/**
	 * Queues a text for rendering into fname unless a queued entry already has the same hash from
	 * OFRM.HashVoice, then wakes the render thread in either case.
	 */
	public void GenDirFile(String text,String fname) {
		int exists=-1;
		String md5=OFRM.HashVoice(text);
		for(int cc=0;cc<OFRM.soundQ.size();cc++)
		{//first check if voice is already scheduled. if so, do not add it to the Q
			if (OFRM.soundQ.get(cc).md5.equals(md5)) {
				exists=cc;
				break;
			}
		}
		OFRM.RenderQ sq = new OFRM.RenderQ();
		if (exists==-1) //md5 does not exist in the Q. we can add it
		{
			sq.filename=fname;sq.text=text;sq.md5=md5;sq.rendering=false;sq.done=false;
			OFRM.soundQ.add(sq);
		}
		//execute the rendering thread
		rpthr.setPriority(Thread.MAX_PRIORITY);
		// Setting the volatile flag makes the SoundRender loop go through the queue on its next
		// pass.
		activate_rendering = true;
		// A Thread can be started only once, so start is called only while render_running is
		// false, and the flag is set here before the thread itself gets to set it.
		if(!render_running)
		{
			// Set before start so a second GenDirFile call never calls start again.
			render_running = true;
			rpthr.start();
		}
		
	}

    /**
     * Announcement at the end of a path. turn is a code: 0, 201 and 202 for left variants, 1
     * straight, 2, 101 and 102 right variants, 3 midpoint, 4 the final direction, 5 to 9 public
     * transport steps, 301 to 303 roundabouts, 401 to 404 ramps, 501 and 502 U-turns, and 601 to
     * 608 the roundabout exit kinds AddWay writes. len is the length in meters of the path it
     * ends.
     */
    public class Direction {
        public int turn;
        public String turn_text;
        public String turn_text_short;
        public String turn_near_text;
        public String turn_immediate_text;
        public int len;
        public String direction_filename;
        public ArrayList<String> sign_labels;
        public ArrayList<String> sign_nr_roads;

        public Direction() {
        }
    }

    /**
     * Per-lane markers for display: 3 for a lane named in a C clause, 2 for the others.
     */
    public class LanesConfig {
        public List<Integer> lanes_path;
        public LanesConfig(List<Integer> lanes_path) {
            this.lanes_path = lanes_path;
        }
    }


    /**
     * Builds the Direction for the last path of the given segment, which must be the last segment,
     * since the path index comes from LRCurrentPath. It records the way pair in turns, reads
     * signs, lanes and junction views from the attributes, composes the texts, finds the junction
     * shared by the two ways, and queues the first two directions for speech.
     */
    public void AddDirection(int turn,int junction_in_id, int junction_out_id, int junction_out_alt,int segment,int len,float rotation_angle, String direction) {

        Path last_path=Segments.get(segment).Paths.get(LRCurrentPath-1);
        Direction new_direction=new Direction();
        new_direction.turn=turn;

        new_direction.len=len;

        // With an alternative target the pair is (out, alt); otherwise it is (in, out) and alt
        // becomes out, so the lookups below use the way actually entered. Public transport
        // directions pass ids 0 and add the pair 0, 0.
        if(junction_out_alt!=-1) {
            turns.add(junction_out_id);
            turns.add(junction_out_alt);
        }else {
            turns.add(junction_in_id);
            turns.add(junction_out_id);
            junction_out_alt=junction_out_id;
        }

        ContentValues cv_this_ways=mdb_get_object_attributes(junction_in_id);
        ContentValues cv_next_ways=mdb_get_object_attributes(junction_out_alt);

        // get_map_sorted returns the oriented copy from RearrangeIDs, or null for ids it did not
        // store, such as 0; the junction search below checks for null.
        Map_Object mo_this_ways=get_map_sorted(junction_in_id);
        Map_Object mo_next_ways=get_map_sorted(junction_out_alt);
        OFRM.Log("ATTRIBS for: "+junction_out_alt+": "+ cv_next_ways.toString());

        // Reset so the lane count reflects only junction_in_id's attribute: without a lanes
        // attribute it stays 0 and the array is empty.
        lanes_cnt=0;
        int [] lanes_tab=getLanesConfigArray(junction_in_id);

        //check for road signs
        if(cv_next_ways.containsKey("rd_signs") || cv_this_ways.containsKey("rd_signs")){
            // The next way's rd_signs is preferred over the current way's.
            last_path.has_rs=true;

            String rd_signs;
            if(cv_next_ways.containsKey("rd_signs"))
                rd_signs=cv_next_ways.getAsString("rd_signs");
            else
            if(cv_this_ways.containsKey("rd_signs"))
                rd_signs=cv_this_ways.getAsString("rd_signs");
            else
                rd_signs="";


            // Upper-cased so lower-case markers match; the stored labels are upper-case too.
            rd_signs=rd_signs.toUpperCase();
            //info to search for sign
            int T = rd_signs.indexOf("T");
            int O = rd_signs.indexOf("O");
            int E = rd_signs.indexOf("E");
            boolean t = false, e = false, o = false;
            ArrayList<String>road_labels = new ArrayList<String>();
            ArrayList<String>road_nrs = new ArrayList<String>();

            if(T>=0) t=true;
            if(E>=0) e=true;
            if(O>=0) o=true;
            //if any find
            if(t || e || o ) {

                String str_cut = "";
                // The labels follow the "T"; E or O alone give no labels.
                if (t)
                    str_cut = rd_signs.substring(T + 1); //cut string after T
                // The loop is capped at 500 passes so it ends even when a separator leads the
                // string, since str_cut is then never shortened.
                for (int cnt = 0; cnt < 500; cnt++) { //read data

                    if(str_cut.equals("")) break;
                    int ti1=str_cut.indexOf(";");
                    int ti2=str_cut.indexOf(",");
                    //separator found?
                    if((ti2!=-1))
                        ti1=str_cut.indexOf(",");
                    //the last label runs to the end
                    if(ti1==-1)
                        ti1=str_cut.length();

                    if (ti1 > 0) { //more than 0 chars in str

                        String sign=str_cut.substring(0,ti1);
                        str_cut=ti1<str_cut.length() ? str_cut.substring(ti1+1).trim() : "";
                        road_labels.add(sign);//save to arrayList
                    }
                }

                // This local ss hides the field ss inside this block; it only joins the labels for
                // logging.
                String ss="";
                for(int idx=0;idx<road_labels.size();idx++) {
                    ss += " "+road_labels.get(idx);
                }
                OFRM.Log("SIGN: "+ss+ " "+turn);
                // Labels are stored whenever a T, E or O was found; with only E or O the list
                // stays empty.
                new_direction.sign_labels=road_labels;
            }
        }

        // Check for rstr in this way
        if(cv_this_ways.containsKey("rstr")){
            String rstr_found=cv_this_ways.getAsString("rstr");
            OFRM.Log("RSTRS Found: "+rstr_found);
            String[] tabs_restr=rstr_found.split("\\|");
            for(int i=0;i<tabs_restr.length;i++){
                OFRM.Log("RSTR Found: "+tabs_restr[i]);
                String[] tabs_args=tabs_restr[i].split(";");

                boolean found_next_way=false;
                for(int j=0;j<tabs_args.length;j++){
                    //check where to go from this way
                    if (tabs_args[j].contains("I")) {
                        String s1=tabs_args[j].substring(1);
                        String[] entry_way=s1.split(",");

                        for(int k=0;k<entry_way.length;k++ ){
                            if(entry_way[k].trim().equals(String.valueOf(junction_out_alt)))
                                found_next_way=true;
                        }

                    }


                }


                if(found_next_way==true)
                    try {
                        for (int j = 0; j < tabs_args.length; j++) {
                            //check if this way has lanes info
                            if (tabs_args[j].contains("C") && found_next_way==true) {
                                String s1=tabs_args[j];
                                // Each listed lane contributes only its first character as a
                                // 1-based lane number: 'C1,3' marks lanes_tab[0] and lanes_tab[2].
                                // An index outside lanes_tab throws, and the catch then skips the
                                // rest of that restriction's clauses.
                                String[] lanes_str = s1.substring(1).split(",");
                                OFRM.Log("RSTR C found: " + junction_in_id + ": " + s1);
                                last_path.has_la=true;
                                for (int k = 0; k < lanes_str.length; k++) {
                                    int idx = Integer.valueOf(lanes_str[k].substring(0, 1));
                                    if (lanes_tab.length > 0)
                                        lanes_tab[idx - 1] = 1;
                                }
                            }
                            //check if this way has junction view file
                            if (tabs_args[j].contains("J") && found_next_way==true) {
                                last_path.has_jcv = true;
                                last_path.jcv_name=String.valueOf(junction_in_id);
                                OFRM.Log("JCV found: " + junction_in_id);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
            }
        }

        // Markers per lane: lanes_tab [0,1,0] becomes [2,3,2].
        final List<Integer> lanes_path = new ArrayList<>();
        for(int i=0;i<lanes_cnt;i++){
            if(lanes_tab[i]==1)
                lanes_path.add(3);
            else
                lanes_path.add(2);
        }

        //lanes present
        if(lanes_cnt>1) {
            // Lane assist is attached only for more than one lane; otherwise has_la is cleared
            // even when a C clause set it.
            last_path.lane_assist=new LanesConfig(lanes_path);
            for (int i = 0; i < lanes_path.size(); i++)
                OFRM.Log("lanes: " + lanes_path+ " " + mo_this_ways.name);
        }
        else
            last_path.has_la=false;

        // Turn-specific text: the entered way's name for turn codes, the stop or line text for 5
        // to 8, the rounded rotation_angle for roundabout exits, which AddWay fills with the exit
        // count for 302, and nothing for 9.
        String direction_full_text="";


        if(turn==4){
            direction_full_text=ComposeText.DoComposeTurnText(turn, len,"",0,0);
        }else
        if(turn==3){ //midpoint case
            direction_full_text=ComposeText.DoComposeTurnText(turn, len,"",0,0);
        }else
        if((turn>=0 && turn<=2)||(turn==201) || (turn==202) ||(turn==101)||(turn==102)) { //left right turns

            // A name containing '{' keeps only the text from two characters after it. The cut is
            // written into the cached oriented object, so later reads of that object see the
            // shortened name.
            int idx = mo_next_ways.name.indexOf("{");
            if(idx!=-1)
                mo_next_ways.name=mo_next_ways.name.substring(idx+2);

            direction_full_text=ComposeText.DoComposeTurnText(turn, len, ComposeText.replaceDigits(mo_next_ways.name),0,0);
        }
        else if(turn>=5 && turn<=8){
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, direction,0,0);
        }
        else if(turn==9) { //turn is unknown

        }
        else if(turn==301) //roundabout enter
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",0,0);
        else if(turn==302) //roundabout exit
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",Math.round(rotation_angle),0);
        else if(turn==303) //roundabout midexit
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",Math.round(rotation_angle),0);
        else if(turn==402) //entering ramp
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",0,0);
        else if(turn==401) //entering ramp
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",0,0);
        else if(turn==403) //exit ramp
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",0,0);
        else if(turn==404) //exit ramp
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",0,0);
        else if(turn==501) //left u turn
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",0,0);
        else if(turn==502) //right u turn
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",0,0);

        new_direction.turn_text=direction_full_text;

        String short_text="";
        String immediate_text="";

        // Short and immediate texts per code; 3 and 5 to 8 have no immediate text, roundabouts
        // reuse the short text, and codes 4 and 9 leave both empty.
        if(turn==0) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_left);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_to_left);
        }else if(turn==1) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_straight);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_to_straight);
        }else if(turn==2) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_right);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_to_right);
        }else if(turn==3) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_midpoint);
            immediate_text = "";
        }else if(turn==101) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_right);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_to_right);
        }else if(turn==102) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_right);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_to_right);
        }else if(turn==201) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_left);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_to_left);
        }else if(turn==202) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_left);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_to_left);
        }else if(turn==5) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_approach);
            immediate_text = "";
        } else if(turn==6) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_change);
            immediate_text = "";
        } else if(turn==7) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_recede);
            immediate_text = "";
        } else if(turn==8) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_mount);
            immediate_text = "";
        } else if(turn==301) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_roundabout_enter_short);
            immediate_text = short_text;
        } else if(turn==302) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_roundabout_exit_short);
            immediate_text = short_text;
        } else if(turn==303) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_roundabout_exit_short);
            immediate_text = short_text;
        } else if(turn==402) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_ramp_enter_short_right);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_to_ramp_right);
        } else if(turn==401) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_ramp_enter_short_left);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_to_ramp_left);
        } else if(turn==403) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_ramp_exit_short_right);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_from_ramp_right);
        } else if(turn==404) {
            short_text = ctx.getResources().getString(R.string.navigation_move_to_ramp_exit_short_left);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_from_ramp_left);
        } else if(turn==501) {
            short_text = ctx.getResources().getString(R.string.navigation_move_u_turn_left_short);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_u_turn_left_short);
        } else if(turn==502) {
            short_text = ctx.getResources().getString(R.string.navigation_move_u_turn_right_short);
            immediate_text = ctx.getResources().getString(R.string.navigation_move_immediate_u_turn_right_short);
        }

        new_direction.turn_text_short=short_text;
        new_direction.turn_immediate_text=immediate_text;

        //get junctions on both paths

        int junction_id_checked=-1;
        // The junction id is the last value common to both ways' junction lists, since the loops
        // do not stop at the first match; it stays -1 when either way is missing from the oriented
        // store.
        int [] junctions1=GLMapView.native_get_object_junctions(junction_in_id);
        int [] junctions2=GLMapView.native_get_object_junctions(junction_out_alt);

        if(mo_this_ways!=null && mo_next_ways!=null) {
            for(int i=0;i<junctions1.length;i++)
                for(int j=0;j<junctions2.length;j++)
                    if(junctions1[i]==junctions2[j]) {
                        junction_id_checked = junctions1[i];
                        OFRM.Log("JUNCTION ID for " + mo_this_ways.name + ", " + mo_next_ways.name + " is " + junction_id_checked);
                    }
        }

        last_path.junction_id=junction_id_checked;

        // File name from the running direction count, so the direction numbered N is spoken from
        // dirN.wav.
        new_direction.direction_filename="dir"+dir_idx+".wav";
        Uri directoryUri = Uri.fromFile(new File(OFRM.Path+"/"));

        // Only the first two directions are rendered during loading, and only when the UI language
        // maps to 1; process_end_of_path renders later ones one path ahead.
        if(dir_idx<=1) {
            if (OFRM.localeStr_to_int(OFRM.UILang) == 1)
                GenDirFile(direction_full_text, new_direction.direction_filename);
        }

        last_path.direction=new_direction;

        // Stores the same object back into its slot.
        Segments.get(segment).Paths.set(LRCurrentPath-1,last_path);
        dir_idx++;

    }

    /**
     * Classifies a turn angle in degrees between -360 and 360 with a 20 degree straight band: 20
     * to 75 gives 101, 75 to 105 gives 2, 105 to 165 gives 102, and the mirrored negative bands
     * give 201, 0 and 202. Angles shifted by 360 map the same way, so 300 acts like -60 and gives
     * 201; angles near 180 fall in no band and give -1.
     */
    public int calc_next_street_turn_mandatory (double current_turn_angle){

        //CHECK NEXT TURN
        int ret_turn=-1;

        //angle > 0 turn right
        //angle < 0 turn left

        if((current_turn_angle<20 && current_turn_angle>-20) || current_turn_angle>(360-20) || current_turn_angle<(20-360))
            ret_turn=1;
        else if((current_turn_angle>=20 && current_turn_angle<75) || (current_turn_angle<=(75-360) && current_turn_angle>(20-360)))
            ret_turn=101; //right
        //angle > 0
        else if((current_turn_angle>=75 && current_turn_angle<105)|| (current_turn_angle<=(105-360)&& current_turn_angle>(75-360)))
            ret_turn=2; //full right
        else if((current_turn_angle>=105 && current_turn_angle<165) || (current_turn_angle<=(165-360)&& current_turn_angle>(105-360)))
            ret_turn=102; //sharp right

        else if((current_turn_angle>=(0-165) && current_turn_angle<(0-105))||(current_turn_angle>=(360-165) && current_turn_angle<(360-105)))
            ret_turn=202; //sharp left
        //angle < 0
        else if((current_turn_angle>=(0-105) && current_turn_angle<(0-75)) || (current_turn_angle>=(360-105) && current_turn_angle<(360-75)))
            ret_turn=0; //full left
        else if((current_turn_angle>=(0-75)&& current_turn_angle<(0-20))||(current_turn_angle>=(360-75)&& current_turn_angle<(360-20)))
            ret_turn=201; //left


        if(ret_turn==-1) {
            OFRM.Log("TURN ANGLE: "+ ret_turn);
        }

        return ret_turn;
    }

    /**
     * Same bands as calc_next_street_turn_mandatory except that the border between 101 and 2, and
     * between 201 and 0, lies at 56 degrees; AddWay uses it at roundabout exits. 60 degrees gives
     * 2 here but 101 in the other method.
     */
    public int calc_next_street_turn_roundabout (double current_turn_angle){

        //CHECK NEXT TURN
        int ret_turn=-1;

        //angle > 0 turn right
        //angle < 0 turn left
        if((current_turn_angle<20 && current_turn_angle>-20) || current_turn_angle>(360-20) || current_turn_angle<(20-360))
            ret_turn=1;
        else if((current_turn_angle>=20 && current_turn_angle<56) || (current_turn_angle<=(56-360) && current_turn_angle>(20-360)))
            ret_turn=101; //right
            //angle > 0
        else if((current_turn_angle>=56 && current_turn_angle<105)|| (current_turn_angle<=(105-360)&& current_turn_angle>(56-360)))
            ret_turn=2; //full right
        else if((current_turn_angle>=105 && current_turn_angle<165) || (current_turn_angle<=(165-360)&& current_turn_angle>(105-360)))
            ret_turn=102; //sharp right

        else if((current_turn_angle>=(0-165) && current_turn_angle<(0-105))||(current_turn_angle>=(360-165) && current_turn_angle<(360-105)))
            ret_turn=202; //sharp left
            //angle < 0
        else if((current_turn_angle>=(0-105) && current_turn_angle<(0-56)) || (current_turn_angle>=(360-105) && current_turn_angle<(360-56)))
            ret_turn=0; //full left
        else if((current_turn_angle>=(0-56)&& current_turn_angle<(0-20))||(current_turn_angle>=(360-56)&& current_turn_angle<(360-20)))
            ret_turn=201; //left


        if(ret_turn==-1) {
            OFRM.Log("TURN ANGLE: "+ ret_turn);
        }

        return ret_turn;
    }

    /**
     * Difference of the direction angles of vectors 1 to 2 and 3 to 4 in degrees, not wrapped, so
     * it lies between -360 and 360.
     */
    public double calc_angle_tvo_vectors (double x1,double y1,double x2,double y2,double x3,double y3,double x4,double y4) {
        double angle1 = (Math.atan2(y2 - y1, x2 - x1));
        double angle2 = (Math.atan2(y4 - y3, x4 - x3));
        //in degrees
        double alt_angle_degrees = ((angle2 - angle1) * 180) / Math.PI;
        return alt_angle_degrees;
    }

    /**
     * Same difference wrapped into -180 to 180 by adding or removing a full turn when that makes
     * it smaller; vector angles 170 and -170 give a raw -340, which becomes 20. AddWay passes
     * latitude as x and longitude as y, so angles are measured from north towards east and a
     * positive result is a clockwise change.
     */
    public double calc_angle_tvo_vectors_sign (double x1,double y1,double x2,double y2,double x3,double y3,double x4,double y4) {
        double angle1 = (Math.atan2(y2 - y1, x2 - x1));
        double angle2 = (Math.atan2(y4 - y3, x4 - x3));
        //in degrees
        double angle=angle2-angle1;
        if (Math.abs(angle + Math.PI * 2) < Math.abs(angle))
        {
            angle += Math.PI * 2;
        }
        else if (Math.abs(angle - Math.PI * 2) < Math.abs(angle))
        {
            angle -= Math.PI * 2;
        }
        angle=angle * 180/Math.PI;
        return angle;
    }
    /**
     * Difference between the angles of vectors 1 to 2 and 3 to 2, both pointing at point 2, in
     * degrees and not wrapped.
     */
    public double calc_angle_three_points (double x1,double y1,double x2,double y2,double x3,double y3) {
        double angle1 = (Math.atan2(x2 - x1, y2 - y1));
        double angle2 = (Math.atan2(x2 - x3, y2 - y3));
        //in degrees
        double alt_angle_degrees = ((angle2 - angle1) * 180) / Math.PI;
        return alt_angle_degrees;
    }

    /**
     * Bearing change at node 2, wrapped into -180 to 180 by getDifference.
     */
    public double calc_next_street_angle_testing(double x1,double y1,double x2, double y2, double x3, double y3){
        //function to compute the angle of three nodes.
        double angle1=getBearing(x1,y1,x2,y2);
        double angle2=getBearing(x2,y2,x3,y3);
        double difference_angle=getDifference(angle1,angle2);
        return difference_angle;
    }

    /**
     * Bearing change at node 2 without wrapping, between -360 and 360; calc_next_street_turn
     * accepts both forms, so bearings 350 then 10 give -340, which it treats as straight.
     */
    public double calc_next_street_angle(double x1,double y1,double x2, double y2, double x3, double y3) {
        //function to compute the angle of three nodes.
        double angle1=getBearing(x1,y1,x2,y2);
        double angle2=getBearing(x2,y2,x3,y3);
        return angle2-angle1;
    }


    /**
     * Attaches a direction to the current last path and opens a new one, returning it so the
     * caller adds its way to the new path. The direction argument is not forwarded; an empty text
     * is passed instead.
     */
    public Path AddDirPath(int turn, int junction_in_id, int junction_out_id, int junction_out_alt, int len, double rotation_angle, String direction) {
        AddDirection(turn,junction_in_id,junction_out_id,junction_out_alt,LRCurrentSegment-1,len,(float)rotation_angle,"");
        AddNewPath(LRCurrentSegment-1);
        return Segments.get(LRCurrentSegment-1).Paths.get(LRCurrentPath-1);
    }

/**
 * Adds a way to the current path, detecting turns, roundabouts and public transport changes.
 * @return 2 if the way was merged into a direction towards the next way (skipped_mid), else 0
 */
public int AddWay (double lat1, double lon1, double lat2, double lon2, String name, int speed_limit, int id, int next_id) {

    // Builds the piece from the given endpoints. When the current path already holds a way, the
    // change from the previous way is examined first: public transport transitions, roundabout
    // entry and exit, and ordinary junctions may close the current path with a Direction and open
    // a new one. The piece is then counted in, and usually stored on, whichever path is current.
    Ways InWay = new Ways();
    InWay.lat1 = lat1;
    InWay.lon1 = lon1;
    InWay.lat2 = lat2;
    InWay.lon2 = lon2;
    InWay.name = name;
    InWay.speed_limit = speed_limit;
    InWay.way_length = Distance(lon1,lat1,lon2,lat2);
    InWay.id = id;
    // The map object must exist, since its type id is read directly.
    InWay.type_id = (int) mdb_get_map_object(id).type_id;


    ContentValues Attribs = mdb_get_object_attributes(id);
    InWay.is_tunnel = Attribs.containsKey("tunnel");

    OFRM.Log ("add way ATTRIBS for: " + String.valueOf(id) + ": " + Attribs.toString());

    boolean has_alarm = false;
    Alarms MaybeAlarm = new Alarms();

	// Speed alarms are read only when feature 6 is on. alarm_id is an optional F or L followed by
	// a number: 'F12' gives direction 1 and id 12, 'L12' direction 2, and '12' direction 0.
	if ((OFRM.Features[6])&&(Attribs.containsKey("alarm_id"))) {   //OVERSPEEDING ALARM
        has_alarm = true;

        String alarm_value = Attribs.getAsString("alarm_id");
        String f_l = alarm_value.substring(0,1);
        if ((f_l.contains("F"))||(f_l.contains("L"))) {
            alarm_value = alarm_value.substring(1);
        } else {
            f_l = "";
        }

        if (f_l.contains("F")) MaybeAlarm.alarm_direction = 1;
        if (f_l.contains("L")) MaybeAlarm.alarm_direction = 2;
        if (f_l.equals("")) MaybeAlarm.alarm_direction = 0;

        long alarm_obj_id = mdb.get_alarm_object_id(Integer.valueOf(alarm_value).intValue());

        OFRM.Log ("Alarm ID: " + mdb_get_object(alarm_obj_id).getAsString(""));
        ContentValues WorkingOBJAttribs = mdb.get_object_attributes_advanced(alarm_obj_id, false,false,true,false,false);

        MaybeAlarm.alarm_id = alarm_obj_id;

        // A missing value makes getAsInteger return null, whose unboxing throws; the catch then
        // leaves the remaining alarm fields at their defaults.
        if (WorkingOBJAttribs != null) {
            try {
                MaybeAlarm.alarm_speed = WorkingOBJAttribs.getAsInteger("alarm_speed");
                MaybeAlarm.alarm_meters = WorkingOBJAttribs.getAsInteger("alarm_meters");

                ContentValues ContentObj = mdb_get_object(alarm_obj_id);
                if (ContentObj != null) {
                    MaybeAlarm.alarm_lat = ContentObj.getAsDouble("lat");
                    MaybeAlarm.alarm_lon = ContentObj.getAsDouble("lon");
                    MaybeAlarm.alarm_name = ContentObj.getAsString(OFRM.MapLang);
                }

            } catch (Exception error) {
                OFRM.Log("Error in getting alarm details.");
            }
        }

        MaybeAlarm.alarm_type = alarm_camera;
        MaybeAlarm.alarm_activated = false;

        // With metric units the stored speed is spoken as is; otherwise it is converted with
        // Normalize_Speed first.
        int alarm_speed = MaybeAlarm.alarm_speed;
        if (OFRM.metric_system) {
            MaybeAlarm.alarm_details = OFRM.SayNum(locale, alarm_speed, false) + " ";
            MaybeAlarm.alarm_details += ctx.getResources().getString(R.string.navigation_move_speeding_2);
        } else {
            MaybeAlarm.alarm_details = OFRM.SayNum(locale, Math.round(Normalize_Speed.Convert_No_Marks(alarm_speed, false)), false) + " ";
            MaybeAlarm.alarm_details += ctx.getResources().getString(R.string.navigation_move_speeding_3);
        }


    }

    //get active path and check if should finish it and create a new path
    Path WorkingContext = null;
    try {
        // With no segment or path yet, WorkingContext stays null and the way is dropped without
        // being counted.
        WorkingContext = Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);
    } catch (Throwable tr) {
    }

    // The first way of a path never triggers detection, since there is no previous way to compare
    // with.
    if ((WorkingContext != null)&&(WorkingContext.Ways.size()>0)) {
        Ways PreviousWay = WorkingContext.Ways.get(WorkingContext.Ways.size()-1);
        Map_Object obj = mdb_get_map_object(InWay.id);
        Map_Object PrevOBJ = mdb_get_map_object(PreviousWay.id);
        // next_id is the leg's following object, or the same id for the leg's last object; only
        // its first two nodes are copied into NextWay.
        Map_Object NxtOBJ = mdb_get_map_object(next_id);

        Ways NextWay = new Ways();
        NextWay.id = (int) NxtOBJ.id;
        NextWay.type_id = (int) NxtOBJ.type_id;
        NextWay.name = NxtOBJ.name;
        NextWay.lat1 = NxtOBJ.lat[0];
        NextWay.lon1 = NxtOBJ.lon[0];
        NextWay.lat2 = NxtOBJ.lat[1];
        NextWay.lon2 = NxtOBJ.lon[1];


        boolean is_conn = GLMapView.native_isObjectTypeConnector((int)obj.type_id);
        boolean is_prev_conn = GLMapView.native_isObjectTypeConnector((int)PrevOBJ.type_id);

        boolean is_pt = GLMapView.native_isObjectTypePublicTransport((int)obj.type_id);
        boolean is_prev_pt = GLMapView.native_isObjectTypePublicTransport((int)PrevOBJ.type_id);

        // any of the two ways is public transport or a connector to it
        boolean touches_pt = is_prev_pt || is_pt || is_prev_conn || is_conn;

        // Length of the current path so far, used as len of any direction that closes it here.
        int meters = (int) Math.round(WorkingContext.path_length);

        // Public transport transitions are told apart by whether the previous and new way types
        // are connectors or public transport.
        if (touches_pt) {
            String name_for_pub = "";
            // When several stops share the id, the last match wins.
            for (int i=0; i<full_pub_transport.size(); i++) {   //check fine for public transport stop
                if (full_pub_transport.get(i).stop_id == InWay.id) {
                    name_for_pub = full_pub_transport.get(i).use_line;
                }
            }


            // Walk to connector: the stop is the first one found at a connector node whose
            // coordinates, scaled by OFRM.Multiplier and rounded to integers, match a stop; its
            // name becomes the text of direction 5.
            if ((obj.type_id != PrevOBJ.type_id)&&(GLMapView.native_isObjectTypeConnector((int)obj.type_id)==true)&&(GLMapView.native_isObjectTypeConnector((int)PrevOBJ.type_id)==false)&&(GLMapView.native_isObjectTypePublicTransport((int)PrevOBJ.type_id)==false)) {
                //SWITCHING FROM WALK > PUBLIC TRANSPORT
                String stop = "";
                to_from_public_transport = true; // pt = public transport


                long stop_id = 0;

                boolean skip = false;
                for (int i = 0; i < obj.lat.length; i++) {
                    if (!skip) {

                        double node_lat = obj.lat[i];
                        double node_lon = obj.lon[i];
                        int LatI = (int) Math.round((node_lat * OFRM.Multiplier));
                        int LonI = (int) Math.round((node_lon * OFRM.Multiplier));

                        stop_id = mdb.get_stop(LatI, LonI);

                        if (stop_id != 0) {
                            skip = true;
                        }
                    }
                }


                Map_Object stop_obj = mdb_get_map_object(stop_id);
                if (stop_obj != null) {
                    stop = stop_obj.name;
                    stop = ComposeText.replaceDigits(stop);

                }


                AddDirection(5, 0, 0, -1, this.LRCurrentSegment - 1, meters, 0, stop);
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);

            } else if ((obj.type_id != PrevOBJ.type_id)&&(GLMapView.native_isObjectTypeConnector((int)obj.type_id)==false)&&(GLMapView.native_isObjectTypePublicTransport((int)obj.type_id)==false)&&(GLMapView.native_isObjectTypeConnector((int)PrevOBJ.type_id)==true)) {
                //LEAVING THE PUBLIC TRANSPORT CONNECTOR
                meters = (int) Math.round(WorkingContext.path_length);
                // Leaving a connector for a walkable way gives direction 7 named after the new
                // way.
                String stop = InWay.name;
                AddDirection(7, 0, 0, -1, this.LRCurrentSegment - 1, meters,0,stop);
                to_from_public_transport = false;
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);

            } else if ((obj.type_id != PrevOBJ.type_id)&&(GLMapView.native_isObjectTypePublicTransport((int)obj.type_id)==true)&&(GLMapView.native_isObjectTypePublicTransport((int)PrevOBJ.type_id)==false)&&(GLMapView.native_isObjectTypeConnector((int)PrevOBJ.type_id)==true)) {
                //ENTERING PUBLIC TRANSPORT

                AddDirection(8, 0, 0, -1, this.LRCurrentSegment - 1, meters,0,name_for_pub);

                // Connector to public transport gives direction 8 with the line found in
                // full_pub_transport.
                using_public_transport = true;
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);


            } else if ((GLMapView.native_isObjectTypePublicTransport((int)PrevOBJ.type_id)==true)&&(GLMapView.native_isObjectTypeConnector((int)obj.type_id)==true)) {
                //GETTING OFF PUBLIC TRANSPORT

                //get nearest stop
                if (this.LRCurrentPath>1) {
                    // The path before the current one ends in boarding direction 8 when this ride
                    // started there; the alighting stop is then appended to that direction's text.
                    Path PrePrevC = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 2);
                    if (PrePrevC.direction.turn==8) {
                        //append the stop to the boarding direction
                        double LAT_SEEK = 0;
                        double LON_SEEK = 0;
                        // The stop is searched at the last node first, and at the first node when
                        // none is found there.
                        if (using_public_transport) {
                            LAT_SEEK = obj.lat[obj.lat.length-1];
                            LON_SEEK = obj.lon[obj.lon.length-1];
                        } else {
                            LAT_SEEK = PrevOBJ.lat[PrevOBJ.lat.length-1];
                            LON_SEEK = PrevOBJ.lon[PrevOBJ.lon.length-1];
                        }


                        int LatI = (int) Math.round((LAT_SEEK * OFRM.Multiplier));
                        int LonI = (int) Math.round((LON_SEEK * OFRM.Multiplier));

                        long station = mdb.get_stop(LatI, LonI);

                        if (station == 0L) {
                            if (using_public_transport) {
                                LAT_SEEK = obj.lat[0];
                                LON_SEEK = obj.lon[0];
                            } else {
                                LAT_SEEK = PrevOBJ.lat[0];
                                LON_SEEK = PrevOBJ.lon[0];
                            }
                            LatI = (int) Math.round((LAT_SEEK * OFRM.Multiplier));
                            LonI = (int) Math.round((LON_SEEK * OFRM.Multiplier));
                            station = mdb.get_stop(LatI, LonI);
                        }

                        Map_Object StationObject = mdb_get_map_object(station);
                        String st_name = "";
                        if (StationObject != null) {
                            st_name = ComposeText.replaceDigits(StationObject.name);
                        }

                        PrePrevC.direction.turn_text += ctx.getResources().getString(R.string.navigation_move_dismount_pubtransp_stop) + " " + st_name;
                        this.Segments.get(this.LRCurrentSegment - 1).Paths.set(this.LRCurrentPath - 2, PrePrevC);
                    }
                }


                meters = (int) Math.round(WorkingContext.path_length);
                // Direction 9 closes the ride path; process_end_of_path later raises
                // signal_near_turn for it.
                AddDirection(9, 0, 0, -1, this.LRCurrentSegment - 1, meters,0,name_for_pub);

                using_public_transport = false;
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);

            } else if ((obj.type_id != PrevOBJ.type_id)&&(is_pt==true)&&(is_prev_pt==true)&&(using_public_transport==true)) {
                //SWITCHING FROM PUBLIC TRANSPORT
                AddDirection(6, 0, 0, -1, this.LRCurrentSegment - 1, meters,0,name_for_pub);
                // Between two different public transport types while riding, direction 6 above
                // marks a change of line.
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);
            }

        } else  if (InWay.id != PreviousWay.id) {

            // Ordinary ways are examined only when the object changes, since consecutive pieces of
            // one object share an id.
            int[] current_junctions = GLMapView.native_get_object_junctions(PreviousWay.id);
            int[] to_junctions = GLMapView.native_get_object_junctions(InWay.id);

            // current_junction holds the index of a junction of the previous way that the new way
            // shares; a match at index 0 and no match both leave 0, so index 0 is also the
            // fallback.
            int current_junction = 0;
            for (int j = 0; j < current_junctions.length; j++) {
                for (int k = 0; k < to_junctions.length; k++) {
                    if (current_junctions[j] == to_junctions[k]) {
                        current_junction = j;
                        break;
                    }
                    if (current_junction != 0) {
                        break;
                    }
                }
            }



            //here we have current_junction and to_junction
            int[] all_junction_objects = GLMapView.native_get_junction_objects(current_junctions[current_junction]);


            // Entering a roundabout from a non-roundabout way: state is recorded, direction 301
            // closes the approach path, and a new path starts for the roundabout.
            if ((GLMapView.native_isObjectTypeRoundabout(InWay.type_id)) && (GLMapView.native_isObjectTypeRoundabout(PreviousWay.type_id)==false)&&(this.roundabout_inside==false)) {
                //roundabout entry
                OFRM.Log ("ROUNDABOUT ENTRY");

                this.roundabout_exits = 0;
                roundabout_entry_id = InWay.id;
                roundabout_inside = true;
                // LRCurrentPath before AddNewPath, so index roundabout_entry_index - 1 is the
                // approach path that receives direction 301.
                roundabout_entry_index = this.LRCurrentPath;
                roundabout_entry_prev_id = PreviousWay.id;
                roundabout_entry_prev_lat1 = PreviousWay.lat1;
                roundabout_entry_prev_lat2 = PreviousWay.lat2;
                roundabout_entry_prev_lon1 = PreviousWay.lon1;
                roundabout_entry_prev_lon2 = PreviousWay.lon2;

                AddDirection(301,PreviousWay.id,InWay.id,-1,this.LRCurrentSegment - 1, meters,0,"");
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);

            }


            // Each new way id inside the roundabout adds the junction's usable exits: one-way
            // roads only when they start at the previous way's end point, two-way roads unless
            // they are the previous way. Counting runs before the exit test, so the exit junction
            // is counted too.
            if (roundabout_inside) {
                //count essential junctions
                for (int j = 0; j < all_junction_objects.length; j++) {
                    obj = mdb_get_map_object(all_junction_objects[j]);

                    if (GLMapView.native_isObjectTypeRoundabout((int)obj.type_id)==false) {

                        OFRM.Log("ROUNDABOUT JUNCTION ID: " + all_junction_objects[j]);
                        if ((GLMapView.native_isObjectTypeConnector((int) obj.type_id) == false) && (GLMapView.native_isObjectTypePublicTransport((int) obj.type_id) == false)) {
                            if (GLMapView.native_isIDOneWay((int)obj.id)) {
                                if (obj.id != PreviousWay.id) {

                                    double first_p_lat = obj.lat[0];
                                    double first_p_lon = obj.lon[0];

                                    if ((first_p_lat == PreviousWay.lat2)&&(first_p_lon == PreviousWay.lon2))
                                        this.roundabout_exits ++;
                                }
                            } else {
                                if (obj.id != PreviousWay.id)
                                    this.roundabout_exits++;
                            }
                        }
                    }

                }


                // Leaving the roundabout: the exit count is appended to the entry text, and the
                // angle from the approach to the exit road chooses the entry direction's final
                // code.
                if ((GLMapView.native_isObjectTypeRoundabout(InWay.type_id)==false)&&(GLMapView.native_isObjectTypeRoundabout(PreviousWay.type_id))) {
                    //roundabout EXIT
                    OFRM.Log ("ROUNDABOUT EXIT");
                    //calculating roundabout angles

                    roundabout_inside = false;
                    Segments.get(LRCurrentSegment - 1).Paths.get(roundabout_entry_index - 1).direction.turn_text = Segments.get(LRCurrentSegment - 1).Paths.get(roundabout_entry_index - 1).direction.turn_text + " " + ctx.getResources().getString(R.string.navigation_roundabout_and_exit_no) + " " + OFRM.SayNum(locale, roundabout_exits,true);

                    // The start vector runs from the start of the approach path's second-to-last
                    // piece, or its first piece when it has at most one, to the entry point.
                    int start = Segments.get(LRCurrentSegment - 1).Paths.get(roundabout_entry_index - 1).Ways.size();
                    if (start <= 1) start = 2;
                    Ways start_way = Segments.get(LRCurrentSegment - 1).Paths.get(roundabout_entry_index - 1).Ways.get(start-2);

                    double start_lat = start_way.lat1;
                    double start_lon = start_way.lon1;

                    double lat3 = InWay.lat1;
                    double lon3 = InWay.lon1;
                    double lat4 = NextWay.lat2;
                    double lon4 = NextWay.lon2;

                    // The exit vector runs from InWay's start to NextWay's end; where NextWay is
                    // stored the other way round, its start serves as the far end instead.
                    if (InWay.lat2 == NextWay.lat1) {
                        lat3 = NextWay.lat1;
                    } else {
                        Log.d(OFRM.TAG, "ROUNDABOUT EXIT VECTOR PROBLEM");
                    }

                    if (InWay.lon2 == NextWay.lon1) {
                        lon3 = NextWay.lon1;
                    } else {
                        Log.d(OFRM.TAG, "ROUNDABOUT EXIT VECTOR PROBLEM");
                    }

                    //reverse
                    if (InWay.lat2 == NextWay.lat2) {
                        lat4 = NextWay.lat1;
                        Log.d(OFRM.TAG, "ROUNDABOUT EXIT VECTOR PROBLEM");
                    }

                    if (InWay.lon2 == NextWay.lon2) {
                        lon4 = NextWay.lon1;
                        Log.d(OFRM.TAG, "ROUNDABOUT EXIT VECTOR PROBLEM");
                    }



                    // Signed angle between approach and exit vectors, in -180 to 180.
                    double final_angle_sign = calc_angle_tvo_vectors_sign(start_lat,start_lon,roundabout_entry_prev_lat2,roundabout_entry_prev_lon2,lat3,lon3,lat4,lon4);

                    // Roundabout bands map to text ids: 102 to 601, 2 to 602, 101 to 603, 1 to
                    // 604, 201 to 605, 0 to 606, 202 to 607 and no band to 608. An angle of 90
                    // gives 2 and so 602.
                    int turn = calc_next_street_turn_roundabout(final_angle_sign);
                    int text_id = 0;
                    switch (turn) {
                        case -1:
                            text_id = 608;
                            break;
                        case 0:
                            text_id = 606;
                            break;
                        case 1:
                            text_id = 604;
                            break;
                        case 2:
                            text_id = 602;
                            break;
                        case 101:
                            text_id = 603;
                            break;
                        case 102:
                            text_id = 601;
                            break;
                        case 201:
                            text_id = 605;
                            break;
                        case 202:
                            text_id = 607;
                            break;

                    }

                    // The exit code replaces 301 on the entry direction.
                    Segments.get(LRCurrentSegment - 1).Paths.get(roundabout_entry_index - 1).direction.turn = text_id;



                    // With counted exits, direction 302 gets the count through rotation_angle,
                    // which AddDirection rounds into the text; with none, direction 303 is used.
                    if (roundabout_exits != 0) {
                        AddDirection(302,PreviousWay.id,InWay.id,-1, LRCurrentSegment - 1, meters,this.roundabout_exits,"");
                    } else {
                        AddDirection(303,PreviousWay.id,InWay.id,-1, LRCurrentSegment - 1, meters,0,"");
                    }

                    AddNewPath (this.LRCurrentSegment - 1);
                    WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);
                }


            } else if (all_junction_objects.length > 1) {

                // Counts branches at the junction other than the previous way, the new way and id
                // 0, keeping only roads whose route level is within 2 of the previous way's; level
                // 5 against level 2 is excluded.
                int possible_turns_count = 0;
                ArrayList<Integer> junction_turns = new ArrayList<>();
                String junction_names = "";

                for (int j = 0; j < all_junction_objects.length; j++) {
                    obj = mdb_get_map_object(all_junction_objects[j]);
                    int level = GLMapView.native_getRouteLevel((int) obj.id);

                    boolean possible_turn = false;
                    if (obj.id != 0) possible_turn = true;
                    if (PreviousWay.id == obj.id) possible_turn = false;
                    if (InWay.id == obj.id) possible_turn = false;

                    // The call still fills type_allowed_objects for the snapping methods.
                    cache_is_type_allowed((int) obj.type_id); // result not used here

                    int level_in = GLMapView.native_getRouteLevel(PreviousWay.id);

                    int level_diff_allowed = 2;

                    if (Math.abs(level - level_in)>level_diff_allowed) {
                        possible_turn = false;   //road level too different, not a possible turn
                    }

                    if (possible_turn == true) {
                        possible_turns_count++;
                        junction_turns.add((int)obj.id);
                        junction_names += obj.name + " ";
                    }


                }

                if (possible_turns_count>0) {
                    OFRM.Log ("TURN: POSSIBLE TURN: " + junction_names);



                    // Corners of the turn: from and via are the previous way's start and end, to
                    // is the new way's end, adjusted below when either way is stored the other way
                    // round.
                    double from_lat = PreviousWay.lat1;
                    double from_lon = PreviousWay.lon1;

                    double via_lat = PreviousWay.lat2;
                    double via_lon = PreviousWay.lon2;

                    double to_lat = InWay.lat2;
                    double to_lon = InWay.lon2;

                    // Previous end equals new end: the new way runs backwards, so its start
                    // becomes the far point.
                    if ((PreviousWay.lat2 == to_lat)&&(PreviousWay.lon2 == to_lon)) {
						//incoming road is reversed
                        from_lat = PreviousWay.lat1;
                        from_lon = PreviousWay.lon1;

                        via_lat = PreviousWay.lat2;
                        via_lon = PreviousWay.lon2;

                        to_lat = InWay.lat1;
                        to_lon = InWay.lon1;
                    } else if ((from_lat == to_lat)&&(from_lon == to_lon)) {
                        // From equals to: the previous way runs backwards, so from and via swap.
                        from_lat = via_lat;
                        from_lon = via_lon;

                        via_lat = PreviousWay.lat1;
                        via_lon = PreviousWay.lon1;

                        to_lat = InWay.lat1;
                        to_lon = InWay.lon1;
                    } else if ((from_lat == InWay.lat1)&&(from_lon == InWay.lon1)) {  //if next roads is in reverse
                        // The new way starts at the previous way's start: if NextWay continues
                        // from the new way's end only from and via swap; otherwise the new way's
                        // endpoints are swapped in place, which also changes the piece stored
                        // later.
                        if ((NextWay.lon1 == InWay.lon2)&&(NextWay.lat1 == InWay.lat2)) {
                            from_lat = PreviousWay.lat2;
                            from_lon = PreviousWay.lon2;

                            via_lat = PreviousWay.lat1;
                            via_lon = PreviousWay.lon1;
                        } else {
                            from_lon = InWay.lon1;
                            InWay.lon1 = InWay.lon2;
                            InWay.lon2 = from_lon;

                            from_lat = InWay.lat1;
                            InWay.lat1 = InWay.lat2;
                            InWay.lat2 = from_lat;

                            from_lat = PreviousWay.lat1;
                            from_lon = PreviousWay.lon1;

                            via_lat = PreviousWay.lat2;
                            via_lon = PreviousWay.lon2;

                            to_lat = InWay.lat2;
                            to_lon = InWay.lon2;
                        }
                    }



                    double angle = calc_next_street_angle(from_lat, from_lon, via_lat, via_lon, to_lat, to_lon);

                    // Turn classification with a 44 degree straight band.
                    int turn = calc_next_street_turn(angle);

                    // -1, an angle near a full reversal, adds nothing.
                    if (turn != -1) {
                        if ((turn == 501)||(turn == 502)) {
                            OFRM.Log("TURN TEXT: U-TURN");
                            WorkingContext = AddDirPath(turn, PreviousWay.id, InWay.id, -1, meters, angle, "");
                        } else if (turn != 1) {
                            // Any other non-straight code closes the path with that direction.
                            OFRM.Log("TURN TEXT: ");
                            WorkingContext = AddDirPath(turn, PreviousWay.id, InWay.id, -1, meters, angle, "");
                        } else {
                            // straight on: drop branches that cannot be used
                            for (int j = 0; j < junction_turns.size(); j++) {
                                // Straight on: branches that are missing, have fewer than two
                                // nodes, or are one-way roads ending at the new way's start are
                                // removed before deciding whether the straight move needs
                                // announcing.
                                obj = mdb_get_map_object(junction_turns.get(j));
                                if (obj != null) {
                                    if ((obj.lon != null) && (obj.lat != null) && (obj.lat.length > 1) && (obj.lon.length > 1)) {

                                        double go_lat1 = obj.lat[obj.lat.length - 1];
                                        double go_lon1 = obj.lon[obj.lon.length - 1];
                                        if (GLMapView.native_isIDOneWay((int) obj.id)) {
                                            if ((go_lat1 == InWay.lat1) && (go_lon1 == InWay.lon1)) {
                                                //oneway
                                                junction_turns.remove(j);
                                                j--;
                                            }
                                        }
                                    } else {
                                        junction_turns.remove(j);
                                        j--;
                                    }
                                } else {
                                    junction_turns.remove(j);
                                    j--;
                                }
                            }


                            // is_turn decides whether going straight is ambiguous enough to
                            // announce; branches within 44 degrees of straight count as straight
                            // alternatives.
                            if (junction_turns.size()>0) {
                                boolean is_turn;

                                // Same name and type: announce only when another straight branch
                                // also carries that name and type.
                                if (PreviousWay.name.equals(InWay.name)) {
                                    if (PreviousWay.type_id == InWay.type_id) {
                                        // a straight branch with the same name and type makes it a turn
                                        is_turn = false;
                                        for (int b = 0; b < junction_turns.size(); b++) {

                                            obj = mdb_get_map_object(junction_turns.get(b));
                                            double go_lat1 = obj.lat[obj.lat.length - 1];
                                            double go_lon1 = obj.lon[obj.lon.length - 1];

                                            double angle_r = calc_next_street_angle(PreviousWay.lat1, PreviousWay.lon1, PreviousWay.lat2, PreviousWay.lon2, go_lat1, go_lon1);

                                            if ((Math.abs(angle_r) < 44) && InWay.name.equals(obj.name) && (InWay.type_id == obj.type_id)) {
                                                is_turn = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        // a side branch carrying the previous name
                                        boolean side_same_name = false;
                                        // Same name, new type: a side branch of 44 to 136 degrees
                                        // carrying the previous name keeps the announcement;
                                        // otherwise only a straight branch of the previous type
                                        // does.
                                        for (int b = 0; b < junction_turns.size(); b++) {

                                            obj = mdb_get_map_object(junction_turns.get(b));
                                            if (PreviousWay.name.equals(obj.name)) {
                                                double go_lat1 = obj.lat[obj.lat.length - 1];
                                                double go_lon1 = obj.lon[obj.lon.length - 1];

                                                double angle_r = calc_next_street_angle(PreviousWay.lat1, PreviousWay.lon1, PreviousWay.lat2, PreviousWay.lon2, go_lat1, go_lon1);

                                                if ((Math.abs(angle_r) > 44) && (Math.abs(angle_r) < 136)) {
                                                    side_same_name = true;
                                                }
                                            }
                                        }

                                        is_turn = true;
                                        if (!side_same_name) {
                                            is_turn = false;
                                            for (int b = 0; b < junction_turns.size(); b++) {

                                                obj = mdb_get_map_object(junction_turns.get(b));
                                                double go_lat1 = obj.lat[obj.lat.length - 1];
                                                double go_lon1 = obj.lon[obj.lon.length - 1];

                                                double angle_r = calc_next_street_angle(PreviousWay.lat1, PreviousWay.lon1, PreviousWay.lat2, PreviousWay.lon2, go_lat1, go_lon1);

                                                if ((Math.abs(angle_r) < 44) && (PreviousWay.type_id == obj.type_id)) {
                                                    is_turn = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else if (PreviousWay.type_id == InWay.type_id) {
                                    // the first straight branch decides
                                    is_turn = false;
                                    // Different name, same type: the first straight branch
                                    // decides; if it has the previous name the move is announced,
                                    // and if another name, a straight branch of the previous type
                                    // is needed.
                                    boolean straight_other_name = false;
                                    for (int b = 0; b < junction_turns.size(); b++) {

                                        obj = mdb_get_map_object(junction_turns.get(b));
                                        double go_lat1 = obj.lat[obj.lat.length - 1];
                                        double go_lon1 = obj.lon[obj.lon.length - 1];

                                        double angle_r = calc_next_street_angle(PreviousWay.lat1, PreviousWay.lon1, PreviousWay.lat2, PreviousWay.lon2, go_lat1, go_lon1);

                                        if (Math.abs(angle_r) < 44) {
                                            if (PreviousWay.name.equals(obj.name)) {
                                                is_turn = true;
                                            } else {
                                                straight_other_name = true;
                                            }
                                            break;
                                        }
                                    }

                                    if (straight_other_name) {
                                        for (int b = 0; b < junction_turns.size(); b++) {

                                            obj = mdb_get_map_object(junction_turns.get(b));
                                            double go_lat1 = obj.lat[obj.lat.length - 1];
                                            double go_lon1 = obj.lon[obj.lon.length - 1];

                                            double angle_r = calc_next_street_angle(PreviousWay.lat1, PreviousWay.lon1, PreviousWay.lat2, PreviousWay.lon2, go_lat1, go_lon1);

                                            if ((Math.abs(angle_r) < 44) && (PreviousWay.type_id == obj.type_id)) {
                                                is_turn = true;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // Name and type both change: always announced.
                                    is_turn = true;
                                }

                                boolean check_lanes;
                                // Each branch, measured to its node next to the junction, marks a
                                // side twice: by comparing its angle size with the move's angle,
                                // and by its sign. A branch at -30 degrees with a move of 3
                                // degrees marks both sides.
                                if (is_turn) {
                                    // a branch counts for a side by its angle size and by its sign
                                    boolean branch_left = false;
                                    boolean branch_right = false;
                                    for (int b = 0; b < junction_turns.size(); b++) {

                                        obj = mdb_get_map_object(junction_turns.get(b));
                                        double go_lat1 = obj.lat[1];
                                        double go_lon1 = obj.lon[1];
                                        if ((go_lat1 == PreviousWay.lat2) && (go_lon1 == PreviousWay.lon2)) {
                                            OFRM.Log("swapp d coordinates");
                                            go_lat1 = obj.lat[0];
                                            go_lon1 = obj.lon[0];
                                        }

                                        double angle_r = calc_next_street_angle(PreviousWay.lat1, PreviousWay.lon1, PreviousWay.lat2, PreviousWay.lon2, go_lat1, go_lon1);

                                        if (Math.abs(angle_r) <= Math.abs(angle)) {
                                            branch_left = true;
                                        } else {
                                            branch_right = true;
                                        }
                                        if (angle_r <= 0.0) {
                                            branch_left = true;
                                        } else {
                                            branch_right = true;
                                        }
                                    }

                                    // Default keep code 402 and ramp code 401.
                                    int keep_turn = 402;
                                    int ramp_turn = 401;
                                    if (branch_left) {
                                        boolean lanes_only;
                                        // When OFRM.rht_driving equals OFRM.rht and a branch lies
                                        // on the left: with both roads at level 4 or above, a move
                                        // between -5 and -185 degrees gives 401 and others keep
                                        // 402; otherwise, apart from moves beyond 185 degrees
                                        // either way, a move within 5 degrees of straight only
                                        // triggers the lane check and one below -5 gives 401. From
                                        // a ramp the code is 403 when going on to a ramp or a
                                        // level 4 road. In all other cases the computed turn is
                                        // kept.
                                        if (OFRM.rht_driving == OFRM.rht) {
                                            int level_prev = GLMapView.native_getRouteLevel(PreviousWay.id);
                                            int level_next = GLMapView.native_getRouteLevel(InWay.id);
                                            if (level_prev >= 4) {
                                                if (level_next >= 4) {
                                                    if ((angle < -5.0) && (angle > -185.0)) {
                                                        keep_turn = 401;
                                                    }
                                                    lanes_only = false;
                                                } else if (!((angle > -5.0) && (angle < 5.0))) {
                                                    if (angle < -5.0) {
                                                        keep_turn = 401;
                                                    } else if (!(angle > 5.0)) {
                                                        keep_turn = turn;
                                                    }
                                                    lanes_only = false;
                                                } else {
                                                    keep_turn = turn;
                                                    lanes_only = true;
                                                }
                                            } else if (GLMapView.native_isObjectTypeRamp(PreviousWay.type_id)) {
                                                if (GLMapView.native_isObjectTypeRamp(InWay.type_id) || (level_next >= 4)) {
                                                    keep_turn = 403;
                                                }
                                                lanes_only = false;
                                            } else if (angle < -185.0) {
                                                lanes_only = false;
                                            } else if (angle > 185.0) {
                                                keep_turn = 401;
                                                lanes_only = false;
                                            } else if ((angle > -5.0) && (angle < 5.0)) {
                                                keep_turn = turn;
                                                lanes_only = true;
                                            } else {
                                                if (angle < -5.0) {
                                                    keep_turn = 401;
                                                } else if (!(angle > 5.0)) {
                                                    keep_turn = turn;
                                                }
                                                lanes_only = false;
                                            }
                                        } else {
                                            keep_turn = turn;
                                            lanes_only = false;
                                        }

                                        // Only a move within 5 degrees of straight skips the
                                        // direction and leaves the decision to the lane check.
                                        if (!lanes_only) {
                                            WorkingContext = AddDirPath(keep_turn, PreviousWay.id, InWay.id, -1, meters, angle, "");
                                            check_lanes = false;
                                        } else {
                                            check_lanes = true;
                                        }
                                    } else if (GLMapView.native_isObjectTypeRamp(InWay.type_id)) {
                                        // Entering a ramp with no left branch: 401 by default, and
                                        // 402 for right moves unless a right branch exists and the
                                        // move is under 40 degrees; 30 degrees with a right branch
                                        // stays 401, while 50 gives 402.
                                        if (angle > 0.0) {
                                            if (branch_right) {
                                                OFRM.Log("SN_ON_RIGHT_RAMP!!!");
                                                if (!(angle < 40.0)) {
                                                    ramp_turn = 402;
                                                }
                                            } else {
                                                ramp_turn = 402;
                                            }
                                        }
                                        WorkingContext = AddDirPath(ramp_turn, PreviousWay.id, InWay.id, -1, meters, angle, "");
                                        check_lanes = true;
                                    } else if ((InWay.type_id != PreviousWay.type_id) && (InWay.type_id != NextWay.type_id)) {
                                        // direction goes straight to the next way
                                        double next_angle = calc_next_street_angle(PreviousWay.lat1, PreviousWay.lon1, PreviousWay.lat2, PreviousWay.lon2, NextWay.lat2, NextWay.lon2);
                                        // The new way's type differs from both neighbours, so it
                                        // is treated as a short link: the direction is computed
                                        // towards NextWay's end and the link itself is not stored.
                                        int next_turn = calc_next_street_turn(next_angle);
                                        // Length of the current path plus the link: 400 m of path
                                        // and a 25 m link give len 425.
                                        int next_meters = (int) Math.round(meters + InWay.way_length);
                                        WorkingContext = AddDirPath(next_turn, InWay.id, NextWay.id, -1, next_meters, next_angle, "");
                                        this.skipped_mid = true;
                                        check_lanes = false;
                                    } else {
                                        check_lanes = true;
                                    }
                                } else {
                                    check_lanes = true;
                                }

                                // Lane check: if the previous way has several lanes and one of its
                                // restrictions names NextWay, a non-straight move towards
                                // NextWay's end is announced and the current way is folded in.
                                if (check_lanes) {
                                    // lanes_cnt is not reset before this call, so when PreviousWay
                                    // has no lanes attribute the count of an earlier object
                                    // remains.
                                    int lanes[] = getLanesConfigArray(PreviousWay.id);
                                    List lanes_config = new ArrayList<Integer>();

                                    for (int i=0; i<lanes_cnt; i++) {
                                        if (lanes[i] == 1) {
                                            lanes_config.add(3);
                                        } else {
                                            lanes_config.add(2);
                                        }
                                    }

                                    if (lanes_cnt>1) {

                                        boolean solution = canDoTurn(PreviousWay.id, NextWay.id);

                                        if (solution) {
                                            OFRM.Log ("Solution");
                                            angle = calc_next_street_angle(PreviousWay.lat1, PreviousWay.lon1, PreviousWay.lat2, PreviousWay.lon2, NextWay.lat2, NextWay.lon2);
                                            turn = calc_next_street_turn(angle);

                                            if (turn != 1) {
                                                WorkingContext = AddDirPath(turn, PreviousWay.id, InWay.id, NextWay.id, meters, angle, "");
                                                this.skipped_mid = true;
                                            }
                                        }
                                    } else {
                                        OFRM.Log ("No Solution");
                                    }
                                }

                            }

                        }

                    }

                }
            }
        }
    }

    // Lengths go to the path that is current after any direction was added, and to route_length.
    if (WorkingContext != null) {
        WorkingContext.path_length += InWay.way_length;
        route_length += InWay.way_length;

        if (has_alarm) {
            WorkingContext.has_alarm = true;
            boolean add_alarm = true;
            // An alarm already on the path with the same id is not added twice, since one object
            // is split into several pieces.
            if  (WorkingContext.Alarms.size() > 0) {
                for (int i=0; i<WorkingContext.Alarms.size(); i++) {
                    if (WorkingContext.Alarms.get(i).alarm_id == MaybeAlarm.alarm_id) {
                        add_alarm = false;
                    }
                }
            }
            if (add_alarm) WorkingContext.Alarms.add(MaybeAlarm);     //adding a single alarm to set of alerts
        }

        // Seconds from meters over km/h divided by 3.6: 500 m at 50 km/h adds 36 s.
        if (typical_speed == 0){
            time_to_arrive += InWay.way_length/((double)(InWay.speed_limit - typical_speed_adjust)/3.6d);
        } else {
            time_to_arrive += InWay.way_length/((double)(typical_speed)/3.6d);
        }


        // A merged middle way is not stored. The flag is cleared when 2 is returned, so the next
        // way is stored normally.
        if (!skipped_mid) {
            WorkingContext.Ways.add(InWay);
        }

        OFRM.Log("WAY: " + String.valueOf(InWay.lat1) + " " + String.valueOf(InWay.lon1) + " " + String.valueOf(InWay.lat2) + " " + String.valueOf(InWay.lon2) + " " + String.valueOf(InWay.id));

        if ((this.LRCurrentSegment > 0)&&(this.LRCurrentPath>0)) {
            this.Segments.get(this.LRCurrentSegment - 1).Paths.set(this.LRCurrentPath - 1, WorkingContext);     //always set path to context
        }
    }

    if (skipped_mid) {
        skipped_mid = false;
        return 2;
    } else {
        return 0;
    }

}

    /**
     * Speeds in km/h read by AddWay, so only ways added afterwards use new values.
     */
    public void SetTypicalSpeed(float speed, float adjust_speed) {
        typical_speed = speed;
        typical_speed_adjust = adjust_speed;
    }

    /**
     * Projects point onto the segment lineStart to lineEnd, clamped to its ends, and leaves the
     * squared distance in nav_distance_project_dot. Segment (0,0) to (2,0) and point (1,1): d is
     * 4, u is 0.5, the projection is (1,0) and the squared distance 1.
     */
    PointD ProjectDot(PointD point, PointD lineStart, PointD lineEnd ) {
        double dx = lineEnd.x - lineStart.x;
        double dy = lineEnd.y - lineStart.y;
        double nearx = lineStart.x;
        double neary = lineStart.y;
        double px = point.x - lineStart.x;
        double py = point.y - lineStart.y;
        double d = dx * dx + dy * dy;
        // A segment whose squared length is at most 1e-8, that is at most 0.0001 degrees long, is
        // treated as a single point.
        if ((d >= -1e-8d) && (d <= 1e-8d)) {
            nav_distance_project_dot = px*px + py*py;
            return new PointD(nearx, neary);
        }

        double dot = px * dx + py * dy;

        double u = dot / d;
        // u below zero keeps the start point and u above one takes the end point.
        if (u < 1e-14d) {
        } else if (u > .99999999999999d) {
            nearx = lineEnd.x;
            neary = lineEnd.y;
        } else {
            nearx = lineStart.x + u * dx;
            neary = lineStart.y + u * dy;
        }

        dx = point.x - nearx;
        dy = point.y - neary;
        nav_distance_project_dot = dx * dx + dy * dy;
        return new PointD(nearx, neary);
    }

    /**
     * Snaps a location onto the best allowed way nearby, on the route or not, changing and
     * returning the same Location. The score is the distance in degrees plus 1.2e-6 per degree of
     * bearing difference, divided by 1 + (7 - route level)/100: a 10 degree difference adds
     * 0.000012, and level 2 divides by 1.05.
     */
    public Location LockRoad(Location loc) {
        found_adequate_object = false;
        double lockLat = loc.getLatitude();
        double lockLon = loc.getLongitude();
        double lockBearing = loc.getBearing();
        if (!loc.hasBearing())
            lockBearing = lastBearing;
        // Above zoom 5 the location is returned unchanged.
        if (GLMapView.native_get_zoom() > 5) {
            return loc;
        }
        // Result position and bearing; the input values stay unchanged for every candidate
        double outLat = lockLat;
        double outLon = lockLon;
        double outBearing = lockBearing;

        // Candidate way ids around the position within lock_road_radius_low degrees.
        int[] res = GLMapView.native_get_objects_lonlat((float) lockLon, (float) lockLat, lock_road_radius_low);
        if (res.length > 0) {
            int i;
            double longest_shortest = 100000;
            for ( i = 0 ; i < res.length; i++ ) {
                ContentValues obj = mdb_get_object(res[i]);
                if (obj == null) continue;
                Integer o_Type = obj.getAsInteger("type_id");
                if (o_Type == null) continue;
                boolean o_allowed_type = false;
                // Public transport and connector ways only count when moving by public transport.
                if (moving_method == OFRM.mm_public_transport) {
                    o_allowed_type =  mdb.is_object_type_routable(o_Type);
                } else {
                    o_allowed_type = mdb.is_object_type_routable(o_Type) &&
                            !GLMapView.native_isObjectTypePublicTransport(o_Type) && !GLMapView.native_isObjectTypeConnector(o_Type);
                }
                if (!o_allowed_type) continue;

                try {
                    Map_Object mp_object = mdb_get_map_object(res[i]);
                    boolean object_allowed_moving = cache_is_type_allowed(o_Type);
                    if (mp_object == null) continue;
                    if (!object_allowed_moving) continue;
                    for (int u = 0; u < mp_object.lat.length - 1; u++) {
                        float lat1 = (float) mp_object.lat[u];
                        float lat2 = (float) mp_object.lat[u + 1];
                        float lon1 = (float) mp_object.lon[u];
                        float lon2 = (float) mp_object.lon[u + 1];
                        PointD Pos = new PointD(lockLon, lockLat);
                        PointD vect_start = new PointD(mp_object.lon[u], mp_object.lat[u]);
                        PointD vect_end = new PointD(mp_object.lon[u + 1], mp_object.lat[u+1]);

                        PointD LockingPos = ProjectDot(Pos, vect_start, vect_end);

                        double object_locking_direction_bearing = getBearing(lat1, lon1, lat2, lon2);
                        // One-way roads keep their direction and are brought within 180 degrees of
                        // the location bearing; two-way roads may flip by 180, so with bearing 10
                        // a segment of 185 becomes 5.
                        if ((!GLMapView.native_get_ignoreOneWay()) && GLMapView.native_isIDOneWay(res[i])) {
                            while (object_locking_direction_bearing - lockBearing > 180)
                                object_locking_direction_bearing -= 360;
                            while (lockBearing - object_locking_direction_bearing > 180)
                                object_locking_direction_bearing += 360;
                        } else {
                            while (object_locking_direction_bearing - lockBearing > 90)
                                object_locking_direction_bearing -= 180;
                            while (lockBearing - object_locking_direction_bearing > 90)
                                object_locking_direction_bearing += 180;
                        }
                        if ((!GLMapView.native_get_ignoreForbidden()) && GLMapView.native_get_isForbidden(res[i], moving_method))
                            continue;
                        // lv grows as the route level falls: level 7 gives 0 and level 2 gives 5,
                        // so lower levels get a slightly better score.
                        int lv = 7 - GLMapView.native_getRouteLevel(res[i]);
                        double dst = Math.sqrt(nav_distance_project_dot) + Math.abs(lockBearing - object_locking_direction_bearing) * 1.2e-06;
                        dst /= (1.f + ((float) lv / 100.f));
                        if (longest_shortest > dst) {
                            longest_shortest = dst;
                            lock_id_shortest = res[i];
                            lock_id_type = o_Type;
                            outLat = LockingPos.y * 100000 / 100000;
                            outLon = LockingPos.x * 100000 / 100000;
                            found_adequate_object = true;
                            outBearing = object_locking_direction_bearing;
                        }
                    }
                } catch (Exception ex) {
                    Log.d(OFRM.TAG, "LOCKROAD: exception");
                }
            }
        }

        // The input Location is modified in place; LockRoute returns a copy instead.
        loc.setLatitude(outLat);
        loc.setLongitude(outLon);
        loc.setBearing((float) outBearing);
        lastBearing = outBearing;
        return loc;
    }

    /**
     * Cached is_type_allowed; the cita_flag loop waits in 1 ms sleeps while another caller holds
     * the flag.
     */
    public boolean cache_is_type_allowed(int oType) {
        boolean oAllowed = false, found=false;
        try {
            while (cita_flag) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        cita_flag = true;

        TypeObjectClass TC = type_allowed_objects.get(oType);
        if (TC != null) {
            oAllowed = TC.result;
            found = true;
        }
        if (!found) {
            TC = new TypeObjectClass();
            TC.counter = 15;
            TC.id = oType;
            TC.result = is_type_allowed(oType);
            type_allowed_objects.put(oType, TC);
            oAllowed = TC.result;
        }
        cita_flag = false;
        return oAllowed;
    }

    /**
     * Each call asks Map_DB again and stores the fresh row; the cached row is returned only when
     * that query throws and a direct retry also fails. A null result is returned as is and not
     * stored.
     */
    public ContentValues mdb_get_object_attributes(long objectID) {
        while (mgoa_flag) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                mgoa_flag = false;
                return mdb.get_object_attributes(objectID);
            }
        }
        mgoa_flag = true;
        MDBObjectClass MO;
        ContentValues ret = null;
        try {
            MO = matt_objects.get(objectID);
            if (MO != null)
                ret = MO.object;
            MO = new MDBObjectClass();
            MO.counter = 15;
            MO.id = objectID;
            MO.object = mdb.get_object_attributes(objectID);
            if (MO.object != null)
                matt_objects.put(objectID, MO);
            ret = MO.object;
        } catch (Exception e) {
            mgoa_flag = false;
            try {
                ret = mdb.get_object_attributes(objectID);
            } catch (Exception ex) {
                // keep the cached value, if any
            }
            return ret;
        }
        mgoa_flag = false;
        return ret;
    }

    /**
     * A cache hit returns the stored row; otherwise Map_DB is asked, and null answers are not
     * stored, so they are asked again next time.
     */
    public ContentValues mdb_get_object(long objectID) {
        while (mgo_flag) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                mgo_flag = false;
                return mdb.get_object(objectID);
            }
        }
        mgo_flag = true;
        ContentValues ret=null;
        boolean found = false;
        MDBObjectClass MO = mdb_objects.get(objectID);
        if (MO != null) {
            ret = MO.object;
            found = true;
        }

        if (!found) {
            MO = new MDBObjectClass();
            MO.counter = 15;
            MO.id = objectID;
            MO.object = mdb.get_object(objectID);
            if (MO.object != null)
                mdb_objects.put(objectID, MO);
            ret = MO.object;
        }
        mgo_flag = false;
        return ret;
    }

    /**
     * Same pattern as mdb_get_object, for Map_Object values.
     */
    public Map_Object mdb_get_map_object(long mapObjectID) {
        while (mgmo_flag) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                mgmo_flag = false;
                return mdb.get_map_object(mapObjectID);
            }
        }
        mgmo_flag = true;
        Map_Object ret=null;
        boolean found = false;
        MapObjectClass MO = map_objects.get(mapObjectID);
        if (MO != null) {
            ret = MO.object;
            found = true;
        }
        if (!found) {
            MO = new MapObjectClass();
            MO.counter = 15;
            MO.id = mapObjectID;
            MO.object = mdb.get_map_object(mapObjectID);
            if (MO.object != null)
                map_objects.put(mapObjectID, MO);
            ret = MO.object;
        }
        mgmo_flag = false;
        return ret;
    }

    /**
     * Whether a way id lies on the route just ahead: first in the current path from one piece
     * before _CurrentWay, then in the following paths and segments; each stage stops with false
     * after 20 pieces. With _CurrentWay 5 the scan starts at piece 4.
     */
    boolean FindObjIDInRouteLockRoute(int ID) {
        int max_counter = 0;
        if ((_CurrentSegment > 0) && (_CurrentPath > 0)) {
            Path Path0 = Segments.get(_CurrentSegment - 1).Paths.get(_CurrentPath - 1);
            int s = _CurrentWay;
            if (s > 1)
                s--;
            else
                s = 0;
            for (; s < Path0.Ways.size(); s++) {
                max_counter++;
                if (max_counter > max_objects_to_find)
                    return false;
                if (ID == Path0.Ways.get(s).id)
                    return true;

            }
            max_counter = 0;
            for (int i = _CurrentSegment - 1; i < Segments.size(); i++) {
                // Past the current path in the current segment, from the first path in later ones.
                for (int j = (i == _CurrentSegment - 1) ? _CurrentPath : 0; j < Segments.get(i).Paths.size(); j++) {
                    Path Path = Segments.get(i).Paths.get(j);
                    for (int k = 0; k < Path.Ways.size(); k++) {
                        max_counter++;
                        if (max_counter > max_objects_to_find)
                            return false;
                        if (ID == Path.Ways.get(k).id)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same search as FindObjIDInRouteLockRoute without the 20 piece limit.
     */
    boolean FindObjIDInRoute(int ID) {
        if ((_CurrentSegment > 0) && (_CurrentPath > 0)) {
            Path Path0 = Segments.get(_CurrentSegment - 1).Paths.get(_CurrentPath - 1);
            int s = _CurrentWay;
            if (s > 1)
                s--;
            else
                s = 0;
            for (; s < Path0.Ways.size(); s++) {
                if (ID == Path0.Ways.get(s).id)
                    return true;
            }
            for (int i = _CurrentSegment - 1; i < Segments.size(); i++) {
                for (int j = (i == _CurrentSegment - 1) ? _CurrentPath : 0; j < Segments.get(i).Paths.size(); j++) {
                    Path Path = Segments.get(i).Paths.get(j);
                    for (int k = 0; k < Path.Ways.size(); k++) {
                        if (ID == Path.Ways.get(k).id)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A type is allowed when any of its comma-separated map attribute ids permits routing for
     * moving_method; a missing type row gives false.
     */
    public boolean is_type_allowed(int obj_type) {
        boolean resp = false;
        ContentValues cv = mdb.get_object_type(obj_type);
        OFRM.Log("obj_type:" + obj_type +"," + cv);
        if (cv != null && cv.containsKey("map_attributes_id")) {
            final String attr_id = cv.getAsString("map_attributes_id");
            if (attr_id != null) {
                String atr[] = attr_id.split(",");
                for (int j = 0; j < atr.length; j++) {
                    if (mdb.is_allowed_routing(moving_method, atr[j])) {
                        resp = true;
                        break;
                    }
                }
            }
        }
        return resp;
    }

  /**
   * Snaps a location onto the followed route only and returns a copy. Candidates must lie on the
   * route ahead and be of an allowed type; each node pair is scored like LockRoad without the
   * level factor. The search radius then shrinks by one step after a match and widens after a
   * miss.
   */
  public Location LockRoute(Location fix)
  {
    Location outLoc = new Location(fix);
    double loc_lat = fix.getLatitude();
    double loc_lon = fix.getLongitude();
    double locate_bearing;

    if (fix.hasBearing())
      locate_bearing = fix.getBearing();
    else
      locate_bearing = lastBearing;

    found_adequate_object = false;

    if (GLMapView.native_get_zoom() > 5)
      return outLoc;
    
    int[] om = GLMapView.native_get_objects_lonlat((float) loc_lon, (float) loc_lat, lock_route_radius);

    double best_score = 100000;

    if (om != null && om.length > 0)
    {
      double best_lon = loc_lon;
      double best_lat = loc_lat;
      double best_bear = locate_bearing;
      for (int i = 0; i < om.length; i++)
      {
        // Candidates off the route ahead are skipped before any database lookup.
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

          // Location speed is in meters per second.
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

          boolean two_way = GLMapView.native_get_ignoreOneWay() || !GLMapView.native_isIDOneWay(om[i]);
          // Two-way roads may flip by 180 degrees to face the location bearing; one-way roads only
          // wrap by 360.
          if (two_way)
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

          // bearing_diff equals the difference below up to float rounding.
          bearing_diff = (double) av_bearing;
          bearing_diff = Math.abs(bearing_diff - way_bearing);

          double adjusted_current;

          double bb_tolerance = Math.abs(locate_bearing - way_bearing);

          // Adjusted Current Formula

          adjusted_current = Math.sqrt(nav_distance_project_dot);
          adjusted_current = adjusted_current + bb_tolerance * .0000012;

          // Below 5 m/s the bearing difference must stay under twice the speed in degrees, so 2
          // m/s allows 4 degrees; a score under 5 also accepts the candidate.
          if (current_speed < 5) // 5 meters/sec.
            error_margin_speed = (bearing_diff < 2 * current_speed) ? true : false;

          error_margin_distance = (adjusted_current < 5);

          error_margin = error_margin_speed || error_margin_distance;

          if (error_margin && best_score > adjusted_current)
          {
            best_score = adjusted_current;
            best_lon = pd.x * OFRM.Multiplier / OFRM.Multiplier;
            best_lat = pd.y * OFRM.Multiplier / OFRM.Multiplier;
            best_bear = way_bearing;
            lock_id_shortest = om[i];
            found_adequate_object = true;
          }
        }
      }
      loc_lon = best_lon;
      loc_lat = best_lat;
      locate_bearing = best_bear;
    }

    outLoc.setLatitude(loc_lat);
    outLoc.setLongitude(loc_lon);
    outLoc.setBearing((float) locate_bearing);
    lastBearing = locate_bearing;

    // Shrink the search radius while locked, widen it otherwise
    if (found_adequate_object)
    {
      // The radius moves between 0.00039 and 0.00047 degrees by 0.00002 per call.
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

  /**
   * 0-based accessors that return null outside the lists, so callers pass the 1-based cursors
   * minus one.
   */
  public Segment getSegment(int segment_no)
  {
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

    if (segment != null && path_no >= 0 && path_no < segment.Paths.size())
      segment.Paths.set(path_no, path);
  }

  public Ways getWay(int segment_no, int path_no, int way_no)
  {
    Path path = getPath(segment_no, path_no);

    return (path != null && way_no >= 0 && way_no < path.Ways.size()) ? path.Ways.get(way_no) : null;
  }

  /**
   * Last piece of the whole route, used as the destination for the arrival test; null when the
   * last path has no ways.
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

  /**
   * Loads the current path's direction into pending_turn and the Turn texts, renders the next
   * path's text for language 1, and marks a near turn when the next path is shorter than 10
   * seconds at its first piece's speed limit: 50 km/h gives 138.9 m, so a 100 m path qualifies.
   */
  void process_end_of_path()
  {
    Path path = getPath(_CurrentSegment - 1, _CurrentPath - 1);
    if (path == null || path.direction == null)
      return;

    pending_turn = path.direction.turn;
    immediate_turn = pending_turn;

    // Code 9 raises signal_near_turn, which adds the dismount code when the next path is entered.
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

    pending_turn_near_len = -1;
    pending_turn_near = -1;
    if (_CurrentPath < Segments.get(_CurrentSegment - 1).Paths.size())
    {
      Path cur_Path;
      cur_Path = Segments.get(_CurrentSegment - 1).Paths.get(_CurrentPath);
      int lang = OFRM.localeStr_to_int(OFRM.UILang);

      if (lang == 1 && cur_Path.direction != null)
        GenDirFile(cur_Path.direction.turn_text, cur_Path.direction.direction_filename);

      int next_path_speed_limit = 0;
      // The next path must hold at least one way.
      next_path_speed_limit = cur_Path.Ways.get(0).speed_limit;

      double warn_range_m = next_path_speed_limit / 3.6 * 10;  // 10 sec. Travel time

      if (cur_Path.direction != null && cur_Path.direction.len < warn_range_m)
      {
        pending_turn_near_len = cur_Path.direction.len;
        pending_turn_near = cur_Path.direction.turn;
      }
    }
        OFRM.Log("TURN: "+ TurnText);
  }

  /**
   * Running statistics: average_speed_stops gives each new sample half the weight, so a stored 20
   * and a new 40 give 30; average_speed is km/h over the time since time_start_navigation, 1500 m
   * in 300 s giving 18.
   */
  public void CalcValues()
  {
    if (immediate_speed > max_speed)
      max_speed = immediate_speed;

    if (immediate_speed >= 1.0)
      average_speed_stops = (average_speed_stops + immediate_speed) / 2;

    // time_s is the seconds between updates as last set by UpdatePosition.
    immediate_vertical_speed = Math.abs((prev_alt - current_alt)) / (time_s);

    if (immediate_speed >= 1.0)
      time_navigating_move += (time_ms - prev_time_ms);
    else
      time_navigating_stop += (time_ms - prev_time_ms);

    time_navigating_total = time_navigating_move + time_navigating_stop;

    double ms_since_start = time_ms - time_start_navigation;
    double s_since_start = ms_since_start / 1000.0;
    average_speed = (distance_travelled / s_since_start) * 3.6;  // kph
  }

  /**
   * Statistics for driving without a route: it adds the distance from the previous position and
   * refreshes the values of CalcValues.
   */
  public void CalcValuesNoNavigation(Location loc)
  {
    time_ms = System.currentTimeMillis();
    current_lon = loc.getLongitude();
    current_lat = loc.getLatitude();
    immediate_speed = ((double) (loc.getSpeed())) * 3.6;
    double step_distance = 0;

    if (prev_lon != -500) // -500 means no previous position
    {
      step_distance = Distance(prev_lon, prev_lat, current_lon, current_lat);
    }

    distance_travelled += step_distance;

    CalcValues();
    prev_lon = current_lon;
    prev_lat = current_lat;
    prev_time_ms = time_ms;
  }

  /**
   * Animates the map from the start to the final position and bearing: the step count comes from
   * nr_prefs_refresh, moves of at most 0.002 degrees on both axes are animated and larger ones
   * jump. The loop starts after two step intervals.
   */
  public void SlidePosition(double start_pos_lon, double start_pos_lat, double final_pos_lon, double final_pos_lat, double start_pos_bear, double final_pos_bear, double spare)
  {
    // Tells a running position loop to stop at its next run.
    slidepos_running = false;

    int steps = 5;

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
    if (!(Math.abs(lat_diff) > 0.002) && !(Math.abs(lon_diff) > 0.002))
    {
      // The centre starts one step along already, so with 8 steps and 12 runs it ends 13 steps,
      // 13/8 of the difference, from the start.
      slidepos_center_bear = start_pos_bear;
      step_slidepos_lat = lat_diff / steps;
      step_slidepos_lon = lon_diff / steps;
      slidepos_center_lat = start_pos_lat + step_slidepos_lat;
      slidepos_center_lon = start_pos_lon + step_slidepos_lon;
      step_slidepos_bear = (final_pos_bear - start_pos_bear) / steps;
      // Integer division: 1000/8 gives 125 ms and 1000/33 gives 30 ms.
      step_ms_slide = 1000 / steps;   // Variable run time/steps, for given refresh_pref
      slidePosHandler.postDelayed(slidePosRunnableStart,(long) (step_ms_slide * 2));
    }
    else
    {
      GLMapView.native_set_position_only((float) final_pos_lon, (float) final_pos_lat);
      GLMapView.native_set_bearing((float) final_pos_bear);
    }
  }

  /*
   * Slide Roll
   */

  public void SlideRoll(double dposition, double dfinal_position)
  {
    // Animates the map roll over about 250 ms, taking the shorter way round: start 350 and final
    // 10 make final 370, so the roll turns 20 degrees in 5 steps of 4, 50 ms apart.
    double start_position = dposition;
    double final_position = dfinal_position;
    final int STEPS_SLIDEROLL = 5;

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
      case 2: steps = 5 * STEPS_SLIDEROLL;   // 25
        break;
      default: steps = STEPS_SLIDEROLL;   // 5
    }

    steps_slideroll = steps;

    int steps_interval_total = 250;    // 0.25 sec.

    // Take the shorter way round the circle
    if (final_position - start_position > 180)
      start_position += 360;
    if (start_position - final_position > 180)
      final_position += 360;

    double degrees = final_position - start_position;

    slidepos_roll = start_position;
    step_slideroll = degrees / steps;
    step_ms_roll = (double) steps_interval_total /  (double) steps;   // Variable run time/steps, for given refresh_pref

    slideRollHandler.postDelayed(slideRollStart,
        (long) step_ms_roll);
  }

  /**
   * Animates the zoom linearly over one second: from 10 to 12 in 5 steps moves 0.4 every 200 ms.
   */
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
    step_ms_zoom = (double) steps_interval_total /  (double) steps;   // Variable run time/steps, for given refresh_pref

    slideZoomHandler.postDelayed(slideZoomStart,
        (long) step_ms_zoom);
}

  /**
   * Sets last_junction_id to the first junction of cur_way whose every object starts or ends
   * exactly at cur_way's end point; it stays -1 when none qualifies or an exception is logged
   * first.
   */
  void process_junction(Ways cur_way)
  {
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

    /**
     * Matches one location to the route and returns a sum of action codes: -1 without a route, 1
     * for a zero coordinate, action_code_arrived near the destination, 0 when the cursors point to
     * no piece, otherwise action_code_no_action plus the events raised.
     */
    public int UpdatePosition(Location curr_location)
    {
        int redraw_reason = action_code_no_action;
        time_ms = System.currentTimeMillis();
        Navigation_Route.Ways way = null;

        way = getLastWay();
        if (way == null) return -1;

        if (!curr_location.hasBearing()) OFRM.Log("NO BEARING");

        Curr_Location = curr_location;
        current_lon = curr_location.getLongitude();
        current_lat = Curr_Location.getLatitude();
        current_alt = Curr_Location.getAltitude();
        double current_accuracy = Curr_Location.getAccuracy();

        // Sanity checks
        if (current_lon == 0 || current_lat == 0) return 1;

        // km/h from the location's meters per second.
        immediate_speed = Curr_Location.getSpeed() * 3.6;

        // Arrival on route: inside a box of 0.00016 degrees, about 18 m of latitude, around the
        // destination, or within 10 m; out of route within 20 m. No arrival is reported here while
        // riding public transport.
        if (!out_of_route) {
            if (!using_public_transport)
                if (way != null && (isBetween(way.lon2 - snap_value, way.lon2 + snap_value, current_lon)) && (isBetween(way.lat2 - snap_value, way.lat2 + snap_value, current_lat))) {
                    return action_code_arrived;
                } else if (Distance(way.lon2, way.lat2, current_lon, current_lat) < 10) {
                    return action_code_arrived;
                }
        } else {
            if (!using_public_transport)
                if ((Distance(way.lon2, way.lat2, current_lon, current_lat) < 20))
                    return action_code_arrived;
        }

        // On the second timed update this adds 1 to action_code_no_action, giving 2, the value of
        // action_code_turn, so process_end_of_path loads the first direction later in the update.
        if (update_position_step == 1)
        {
            last_good_time = System.currentTimeMillis();
            redraw_reason += 1;
        }

        if (Double.isNaN(current_lon)) current_lon = prev_lon;
        if (Double.isNaN(current_lat)) current_lat = prev_lat;
        if (Double.isNaN(current_alt)) current_alt = prev_alt;

        // The first position seeds the previous and predicted positions, so its step distance is
        // 0.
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
                // While out of route, scan from the current path onward for a piece whose bounding
                // box contains the position; one more than 5 m from that piece's start, more than
                // 1000 ms after in_new_path_time, moves all cursors there and reports
                // action_code_back_path.
                search:
                for (int i = _CurrentSegment - 1; i < Segments.size(); i++)
                    for (int j = (i == _CurrentSegment - 1) ? _CurrentPath - 1 : 0; j < Segments.get(i).Paths.size(); j++)
                        for (int z = 0; z < Segments.get(i).Paths.get(j).Ways.size(); z++) {
                            Navigation_Route.Ways ww = Segments.get(i).Paths.get(j).Ways.get(z);
                            // A null piece ends the update with 0.
                            if (ww == null) return 0;
                            if (isBetween(ww.lon1, ww.lon2, current_lon) && isBetween(ww.lat1, ww.lat2, current_lat)) {
                                Double distance_to_way = Distance(ww.lon1, ww.lat1, current_lon, current_lat);
                                float bearing = curr_location.getBearing();
                                double path_bearing = getBearing(current_lat, current_lon, ww.lat2, ww.lon2);
                                double diff_bear = bearing - path_bearing;
                                diff_bear = Math.abs(diff_bear);

                                if ((distance_to_way <= 5))
                                {
                                    continue;
                                }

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
                                    redraw_reason += action_code_back_path;
                                    // Loads the direction of the path returned to.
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

        // The piece under the cursors; a missing one ends the update with 0. Exceptions in the
        // scan above are ignored.
        way = getWay(_CurrentSegment - 1, _CurrentPath - 1, _CurrentWay);
        if (way == null) {
            OFRM.Log("ERR in route");
            return 0;
        }

        GLMapView.native_getRouteLevel(way.id);
        // in_tunnel follows the current piece; see last_tunnel_id for re-entry.
        if (way.is_tunnel) {
            if (way.id != last_tunnel_id) {
                last_tunnel_id = way.id;
                in_tunnel = true;

            }
        } else in_tunnel = false;

        process_junction(way);

        // On the current piece within the snap tolerance: distance and hour estimate to its end, 2
        // km at 50 km/h giving 0.04 h.
        if ((way != null) && isBetween(way.lon1, way.lon2, current_lon, snap_value) && isBetween(way.lat1, way.lat2, current_lat, snap_value)) {
            allowed_speed = way.speed_limit;
            // calculate distance to end of way
            distance_to_end_way = Distance(current_lon, current_lat, way.lon2, way.lat2);
            int v = 50;
            if (way.speed_limit != 0) v = way.speed_limit;
            off_time_to_end_way = (distance_to_end_way / 1000) / v;
            last_known_lat = current_lat;
            last_known_lon = current_lon;
            last_known_alt = current_alt;
            last_good_time = System.currentTimeMillis();
            first_good_position = true;
        } else {
            // Off the current piece: later pieces of the same path, then the first piece of the
            // next path, then the first piece of the next segment are tried in that order.
            Navigation_Route.Segment cs = getSegment(_CurrentSegment - 1);
            Navigation_Route.Path rp = getPath(_CurrentSegment - 1, _CurrentPath - 1);

            boolean new_way_found_inside_path = false;

            if (rp != null) {
                // Marked out of route until one of the searches below matches.
                out_of_route = true;

                for (int z = _CurrentWay + 1; z < rp.Ways.size(); z++) {
                    if ((isBetween(rp.Ways.get(z).lon1, rp.Ways.get(z).lon2, current_lon, snap_value)) && (isBetween(rp.Ways.get(z).lat1, rp.Ways.get(z).lat2, current_lat, snap_value))) {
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
                    // Entering the next path needs the position inside its first piece's widened
                    // box, more than 4 m from its start, and more than 800 ms after
                    // in_new_path_time.
                    if (_CurrentPath < cs.Paths.size()) {

                        Navigation_Route.Path next_path = getPath(_CurrentSegment - 1, _CurrentPath);
                        Navigation_Route.Ways w = null;
                        if (next_path != null)
                            if (next_path.Ways != null)
                                if (next_path.Ways.size() > 0) w = next_path.Ways.get(0);

                        if (w == null) return 0;

                        if (isBetween(w.lon1, w.lon2, current_lon, snap_value) && isBetween(w.lat1, w.lat2, current_lat, snap_value)) {

                            Double distance_to_way = Distance(w.lon1, w.lat1, current_lon, current_lat);

                            float bearing = curr_location.getBearing();
                            double path_bearing = getBearing(current_lat, current_lon, w.lat2, w.lon2);

                            double diff_bear = bearing - path_bearing;
                            diff_bear = Math.abs(diff_bear);

                            if ((distance_to_way > 4)) {
                                if ((time_ms - in_new_path_time) > 800.0) {

                                    _CurrentWay = 0;

                                    // Entering the path after a boarding direction 8 switches to
                                    // public transport mode.
                                    Navigation_Route.Path rp2 = getPath(_CurrentSegment - 1, _CurrentPath - 1);
                                    if (rp2.direction.turn == 8) using_public_transport = true;

                                    if (signal_near_turn) redraw_reason += action_code_dismount;

                                    // The path cursor advances, and action_code_turn makes
                                    // process_end_of_path run later in this update.
                                    _CurrentPath += 1;
                                    out_of_route = false;
                                    report_out_of_route_status = false;
                                    last_time_oor_warning = false;
                                    redraw_reason += action_code_turn;
                                    first_good_position = true;
                                    way = Segments.get(_CurrentSegment - 1).Paths.get(_CurrentPath - 1).Ways.get(_CurrentWay);
                                }
                            }
                        } else {
                            // in_new_path_time is only written here, when out_of_route was still
                            // false.
                            if (!out_of_route) {
                                in_new_path_time = time_ms;
                                out_of_route = true;
                            }
                        }
                    } else if ((_CurrentPath == cs.Paths.size()) && (_CurrentSegment < Segments.size())) {

                        // The next segment is only tried when no back-path match happened in this
                        // update; a match replaces all collected codes with action_code_turn and
                        // resets the announcement counters.
                        if ((redraw_reason & action_code_back_path) != action_code_back_path) {
                            Navigation_Route.Path next_segment = getPath(_CurrentSegment, 0);
                            Navigation_Route.Ways w = null;
                            w = next_segment.Ways.get(0);
                            if ((isBetween(w.lon1, w.lon2, current_lon, snap_value) && (isBetween(w.lat1, w.lat2, current_lat, snap_value)))) {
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
                                redraw_reason = action_code_turn;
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
        // Path remainder: 40 m left on the current piece plus later pieces of 100 and 60 m give
        // 200 m.
        Navigation_Route.Path p = getPath(_CurrentSegment - 1, _CurrentPath - 1);
        if (p != null)
            for (int i = _CurrentWay + 1; i < p.Ways.size(); i++) distance_to_end_path += p.Ways.get(i).way_length;

        // calculate distance to end of segment
        distance_to_end_segment = distance_to_end_path;
        off_time_to_end_segment = off_time_to_end_path;
        // Index _CurrentPath, read 0-based, is the path after the current one.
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

        // Time estimate: every remaining piece at 80 % of its speed limit, 50 when 0, plus 12 s
        // per path. A 1000 m piece at 50 km/h runs at 40 km/h, 11.1 m/s, taking 90 s. In the
        // current path pieces before _CurrentWay are skipped, but the current piece counts in
        // full.
        for (int i = _CurrentSegment - 1; i < Segments.size(); i++) {
            int start_path;
            if (i == (_CurrentSegment - 1)) start_path = _CurrentPath;
            else start_path = 1;
            for (int j = start_path - 1; j < Segments.get(i).Paths.size(); j++) {
                for (int w_id = 0; w_id < Segments.get(i).Paths.get(j).Ways.size(); w_id++) {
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
        // Clock time of arrival, now plus the estimate, in the default time zone.
        formatted_time_of_arrival = new SimpleDateFormat("HH:mm:ss").format(time_ms + (off_time_to_end_route * 1000));

        // draw current position on map, redraw map and calculate distance current position to destination...
        double segment_traveled = Distance(prev_lon, prev_lat, current_lon, current_lat);
        // On the first position previous and current are equal, so nothing is added.
        distance_travelled += segment_traveled;
        distance_from_begin += segment_traveled;

        Double cur_speed = 0.0;

        time_s = (time_ms - prev_time_ms) / 1000;

        // The first update only records the time; speeds, statistics and the map run from the
        // second one on.
        if (prev_time_ms == 0) {
            prev_time_ms = time_ms;
            update_position_step++;
        } else {
            if (prev_lon == -500)
                cur_speed = 0.0;
            else {
                double dst = Distance(prev_lon, prev_lat, current_lon, current_lat);

                // Speed between updates in km/h.
                cur_speed = (dst / time_s) * 3.6;
            }

            immediate_calculated_speed = cur_speed;

            // Statistics start from the third update, once time_start_navigation was set on the
            // second.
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

            // Infinite while standing with distance left, so the immediate announcement then
            // relies on the distance rule.
            time_to_end_path = distance_to_end_path / (immediate_speed / 3.6);

            vertical_distance_to_end_route = Math.abs(current_alt - destination_alt);

            Log.d("Alt:", current_alt + ", " + destination_alt + ", " + vertical_distance_to_end_route);

            vertical_speed_to_end_route = (vertical_speed_to_end_route + immediate_vertical_speed) / 2;

            // Clock time at the end of the current segment at average_speed.
            time_to_arrive_to_mid_point = time_ms + ((distance_to_end_segment / (average_speed / 3.6)) * 1000);
            formatted_time_of_arrival_to_mid_point = new SimpleDateFormat("HH:mm:ss").format(time_to_arrive_to_mid_point);

            if (Curr_Location.hasBearing()) movement_direction_angle = Curr_Location.getBearing();
            double bearing =  movement_direction_angle;

            if (immediate_speed > 5.0) Main_UI.speeding_above_5km = true;
            else Main_UI.speeding_above_5km = false;

            // Map bearing: the location bearing above 5 km/h, else the sensor bearing when that
            // preference is on.
            double slide_bear = 0;
            if (Main_UI.speeding_above_5km)
                slide_bear = movement_direction_angle;
            else
            if (prefs_vis_use_sensors_5km) slide_bear = sensor_bearing;
                   else slide_bear = movement_direction_angle;

            if ((!Main_UI.map_north) && (!Main_UI.Current_Center_Moved))
                SlideRoll(GLMapView.native_gl_get_roll(), slide_bear);

            GLMapView.native_set_bearing((float) slide_bear);

            // The map's current position, read with latitude at index 0, is the slide's start;
            // prev then takes the new position.
            float[] position = GLMapView.native_get_position();
            prev_lat = position[0];
            prev_lon = position[1];

            SlidePosition(prev_lon, prev_lat, current_lon, current_lat, GLMapView.native_get_bearing(), slide_bear, current_accuracy);

            prev_lon = current_lon;
            prev_lat = current_lat;
            prev_alt = current_alt;
            prev_bearing = bearing;

            prev_time_ms = time_ms;

            // Loads the new path's direction after a path change.
            if ((redraw_reason & action_code_turn) == action_code_turn) process_end_of_path();

            // check timers and set flags for redraw reasons...

            double real_ts = System.currentTimeMillis();
            Navigation_Route.Path fp = getPath(_CurrentSegment - 1, _CurrentPath - 1);

            // No immediate announcement on the update that changed path.
            if (((redraw_reason & action_code_turn) != action_code_turn) && ((redraw_reason & action_code_back_path) != action_code_back_path))
            if (fp != null) {
                if (fp.direction != null) {
                    // Either condition suffices: at 50 km/h five seconds equal about 69 m, while
                    // the 10 m rule covers slow movement.
                    if ((time_to_end_path <= seconds_to_tell_immediate_direction) && (time_to_end_path > 0) || (distance_to_end_path <= meters_to_tell_immediate_direction) && (distance_to_end_path > 0))
                        if (!fp.direction_immediate_spoken && fp.direction.turn != 4) {

                            redraw_reason += action_code_tell_immediate_turn;
                            fp.direction_immediate_spoken = true;

                            setPath(_CurrentSegment - 1, _CurrentPath - 1, fp);
                        }
                }
            }

            // warn to take route alternative 1000 meters

            if (fp != null)
                if (fp.has_jcv)
                    if ((distance_to_end_path <= 1100) && (distance_to_end_path >= 800) && (shown_jcv_1000 == 0))
                        if (!in_tunnel) {
                            // First junction view 800 to 1100 m before the path end, not in
                            // tunnels and not on an update that changed path.
                            if ((redraw_reason & action_code_turn) != action_code_turn) {
                                redraw_reason += action_code_show_jcv;
                                time_shown_jcv = real_ts;
                                OFRM.Log("Show 1000 JCV");
                                shown_jcv_1000 = 1;
                            }
                        }

            if (fp != null)
                if ((distance_to_end_path <= 2100) && (distance_to_end_path >= 1950)) {
                    // On a way longer than 10 km, reaching 1950–2100 m before the end marks the
                    // 2000 m announcement as made.
                    if ((way.way_length > 10000) && (said_turn_2000 == 0)) {
                        if (!in_tunnel) {
                            if ((redraw_reason & action_code_turn) != action_code_turn) {
                                said_turn_2000 = 1;
                            }
                        }
                    }
                }

            // Hidden below 800 m or 5 s after showing; stage 2 keeps it from showing again.
            if (shown_jcv_1000 == 1) {
                if (distance_to_end_path < 800) {

                    redraw_reason |= action_code_hide_jcv;
                    shown_jcv_1000 = 2;

                } else if ((real_ts - time_shown_jcv) > 5000)
                {
                    redraw_reason |= action_code_hide_jcv;
                    shown_jcv_1000 = 2;
                }
            }

            // Second junction view 50 to 300 m before the path end.
            if (fp != null)
                if ((fp.has_jcv))
                    if ((distance_to_end_path <= 300) && (distance_to_end_path > 50) && (shown_jcv_300 == 0)) {
                        if (!in_tunnel) {
                            if ((redraw_reason & action_code_turn) != action_code_turn) {
                                redraw_reason += action_code_show_jcv;
                                time_shown_jcv = real_ts;
                                shown_jcv_300 = 1;
                                OFRM.Log("Show 300 JCV");
                            }
                        }
                    }

            // The second view is hidden at 100 m.
            if (fp != null)
                if (fp.has_jcv)
                    if (shown_jcv_300 == 1)
                        if (distance_to_end_path <= 100) {

                            redraw_reason |= action_code_hide_jcv;
                            shown_jcv_300 = 2;
                        }

            // Lane assist is shown within 300 m of the path end and hidden within 5 m.
            if (fp != null)
               if (fp.has_la)
                if (!shown_la)
                if (distance_to_end_path <= 300) {
                    redraw_reason += action_code_show_la;
                    time_shown_la = real_ts;
                    shown_la = true;
                }

            if (shown_la)
            if ((distance_to_end_path <= 5)) {
                redraw_reason += action_code_hide_la;
                shown_la = false;
            }

            // Out of route after a good position: over 20 s and 30 m from the last known position
            // raises the out-of-route code and restarts both measures from here; over 10 s and 15
            // m raises a single warning.
            if (out_of_route)
            if (first_good_position)
                    {
                        double travel_dist = Distance(current_lon, current_lat, last_known_lon, last_known_lat);
                        report_out_of_route_time = Math.round(System.currentTimeMillis() - last_good_time);
                        report_out_of_route_dist = Math.round(travel_dist);
                        OFRM.Log("OUT OF ROUTE: " +report_out_of_route_time + " " +  report_out_of_route_dist);
                        if (((System.currentTimeMillis() - last_good_time) > (seconds_out_of_route)) && (travel_dist > (meters_out_of_route))) {
                            redraw_reason += action_code_out_of_route;
                            report_out_of_route_status = true;
                            last_good_time = System.currentTimeMillis();
                            last_known_lat = current_lat;
                            last_known_lon = current_lon;
                            last_known_alt = current_alt;
                        }
                        else if ((!last_time_oor_warning))
                            if (((System.currentTimeMillis() - last_good_time) > ((seconds_out_of_route/2))) && (travel_dist > (meters_out_of_route/2))) {
                                redraw_reason += action_code_out_of_route_warning;
                                last_time_oor_warning = true;
                            }
                    }

             // Alarms of the current path fire once each within twice alarm_meters, 150 giving 300
             // m; direction 1 alarms only when the current piece starts at the object's first
             // node, direction 2 only when it ends there. An alarm_meters of 0 never fires.
             if (fp != null)
             if (fp.has_alarm)
             {
                 for (int z=0; z<fp.Alarms.size(); z++)
                 {
                    Alarms alarm = fp.Alarms.get(z);
                    if (!alarm.alarm_activated) {
                        boolean alarm_valid = false;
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
                             if (alarm.alarm_meters != 0)
                             if (distance <= alarm.alarm_meters*2)
                             {
                                 redraw_reason |= action_code_alarm;
                                 alarm.alarm_activated = true;
                             }

                            // The alarm text is set in the update in which the alarm fires.
                            if (alarm.alarm_activated)
                            switch (alarm.alarm_type){
                                case alarm_camera:
                                    AlarmText = ctx.getResources().getString(R.string.ui_nav_alarm_camera) +" " + alarm.alarm_details;
                                    break;

                                case alarm_trap:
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
     * Returns the object's first node; percent does not change the result.
     */
    PointD getCoordsFromPercent(Map_Object mo, float percent) {
        return new PointD(mo.lon[0], mo.lat[0]);
    }

    int[] toIntArray(List<Integer> list)  {
        int[] ret = new int[list.size()];
        int i=0;
        for(Integer e : list)
            ret[i++] = e.intValue();
        return ret;
    }

    /**
     * Returns a new Map_Object with the cached object's nodes in reverse order and its other
     * fields copied; the cached object stays as it is.
     */
    Map_Object swapCoords(long id) {
        Map_Object mo = mdb_get_map_object(id);
        Map_Object tmp = new Map_Object();

        tmp.name = mo.name;
        tmp.type_id = mo.type_id;
        tmp.city_id = mo.city_id;
        tmp.id = mo.id;
        tmp.kvartal_id = mo.kvartal_id;
        tmp.maxspeed = mo.maxspeed;

        tmp.lat = new double[mo.lat.length];
        tmp.lon = new double[mo.lon.length];

        for (int i = 0; i < mo.lat.length; ++i) {
            tmp.lat[i] = mo.lat[mo.lat.length - i - 1];
            tmp.lon[i] = mo.lon[mo.lon.length - i - 1];
        }
        return tmp;
    }

    /**
     * false for ids RearrangeIDs did not store.
     */
    boolean get_reverted_sorted(int id) {
        return tmp_map_reverted.get(id) != null ? tmp_map_reverted.get(id) : false;
    }

    Map_Object get_map_sorted(int id) {
        return tmp_map_objects.get(id);
    }

    boolean get_map_sorted_exists(int id) {
        Map_Object objSorted = tmp_map_objects.get(id);
        return objSorted != null;
    }

    /**
     * The first orientation stored for an id wins; later attempts are only logged.
     */
    void add_map_object(int id, Map_Object mo, boolean rev) {
        if (!get_map_sorted_exists(id)) {
            tmp_map_reverted.put(id, rev);
            tmp_map_objects.put(id, mo);
            last_tmp_added_id = id;
        } else {
            OFRM.Log("OBJECT ID: " + id + " exists!");
        }
    }

    /**
     * Narrows the first stop's lines to those each later stop shares, changing that stop's own
     * list; pub_transport must not be empty. Each stop gets the first line still shared, and from
     * the first stop where none remain, stops go to change_id instead. Stops with lines [1,3,5],
     * [3,5] and [5,7] get 1, 3 and 5.
     */
    void PreProcessLines() {
        // lines of the first stop, narrowed to those shared by every stop
        ArrayList<String> linez = pub_transport.get(0).lines;

        for (int i = 0; i < pub_transport.size(); ++i) {
            PubTransportClass tmp2 = pub_transport.get(i);

            for (int j = 0; j < linez.size(); ++j) {
                if (!tmp2.lines.contains(linez.get(j))) {
                    linez.remove(j);
                    j--;
                }
            }

            if (linez.size() == 0)
                change_id.add((int) pub_transport.get(i).stop_id);
            else {
                String newz = linez.get(0);
                tmp2.use_line = newz;
                PubTransportClass tmp = pub_transport.get(i);
                tmp.use_line = newz;

                pub_transport.set(i, tmp2);
                full_pub_transport.add(tmp);
            }
        }
    }

    /**
     * Collects runs of consecutive public transport objects along the legs and hands each run to
     * PreProcessLines when a connector follows it; a run with no connector after it is not
     * processed.
     */
    void PreProcessPubTransport(Route route) {
        pub_transport = new ArrayList<>();
        pub_transport.clear();
        boolean first = false;
        for (int w = 0; w < route.waypoints.size() - 1; ++w) {
            for (int i = 0; i < route.waypoints.get(w).route_segment.length; ++i) {
                long object_id = route.waypoints.get(w).route_segment[i];
                Map_Object mo = mdb_get_map_object(object_id);
                if (mo == null)
                    continue;
                int type_id = (int) mo.type_id;
                if (GLMapView.native_isObjectTypePublicTransport(type_id)) {
                    PubTransportClass new_stop = new PubTransportClass();
                    new_stop.stop_id = object_id;
                    String[] splitz = mo.name.split(";");
                    for (int q = 0; q < splitz.length; ++q) {
                        new_stop.lines.add(splitz[q]);
                    }

                    pub_transport.add(new_stop);
                    first = true;
                } else if (first && GLMapView.native_isObjectTypeConnector(type_id)) {
                    PreProcessLines();
                    pub_transport.clear();
                    first = false;
                }

            }
        }
    }

    /**
     * Orients the objects of each leg so that consecutive ones join end to start, storing copies
     * through add_map_object; the joins are compared by latitude only. Returns false when an
     * object or its nodes are missing.
     */
    public boolean RearrangeIDs(Route route) {
        for (int w = 0; w < route.waypoints.size() - 1; ++w) {
            int last_id = route.waypoints.get(w).route_segment.length - 1;
            int idx;
            boolean per_last = false;
            for (idx = 0; idx < route.waypoints.get(w).route_segment.length - 1; ++idx) {
                int m_id1 = route.waypoints.get(w).route_segment[idx];
                int m_id2 = route.waypoints.get(w).route_segment[idx + 1];

                if (mdb == null) {
                    mdb = new Map_DB(ctx, OFRM.get_Current_Map_DB_Name());
                }

                Map_Object mo = mdb_get_map_object(m_id1);
                Map_Object mo2 = mdb_get_map_object(m_id2);

                if (mo == null || mo2 == null)
                    return false;
                Integer type_id = (int) mo.type_id;

                if (mo.lat == null || mo2.lat == null)
                    return false;

                if (mo.lat.length == 0 || mo2.lat.length == 0)
                    return false;

                // orient neighbouring ways so that they join end to start
                boolean same_start = mo.lat[0] == mo2.lat[0];
                boolean cross_start = mo.lat[0] == mo2.lat[mo2.lat.length - 1];
                boolean same_end = mo.lat[mo.lat.length - 1] == mo2.lat[mo2.lat.length - 1];

                // Start of the first equals end of the second: both are reversed and the second is
                // consumed. Same starts: only the first is reversed. Same ends: the second is
                // reversed and consumed. Otherwise the first is stored as drawn and the second is
                // handled next.
                if (cross_start) {
                    Map_Object tmp = swapCoords(m_id1);
                    Map_Object tmp2 = swapCoords(m_id2);

                    add_map_object(m_id1, tmp, true);
                    add_map_object(m_id2, tmp2, true);

                    ++idx;

                    if (idx + 1 == route.waypoints.get(w).route_segment.length)
                        per_last = true;
                } else if (same_start) {
                    Map_Object tmp = swapCoords(m_id1);
                    add_map_object(m_id1, tmp, true);
                } else if (same_end) {
                    Map_Object tmp = null;
                    tmp = swapCoords(m_id2);
                    add_map_object(m_id1, mo, false);
                    add_map_object(m_id2, tmp, true);

                    ++idx;

                    if (idx + 1 == route.waypoints.get(w).route_segment.length)
                        per_last = true;
                } else {
                    add_map_object(m_id1, mo, false);
                }
            }

            // When the pair step did not consume the leg's last object, it is stored here.
            if (!per_last) {
                int m_id1 = route.waypoints.get(w).route_segment[last_id];
                Map_Object mo = mdb_get_map_object(m_id1);

                // The final way is oriented against the most recently stored way; with nothing
                // stored yet, it is stored as drawn.
                if (tmp_map_objects.size() > 0) {
                    Map_Object mo2 = get_map_sorted(last_tmp_added_id);

                    boolean same_end = mo.lat[mo.lat.length - 1] == mo2.lat[mo2.lat.length - 1];
                    if (same_end) {
                        Map_Object tmp = swapCoords(m_id1);
                        add_map_object(m_id1, tmp, true);
                    } else
                        add_map_object(m_id1, mo, false);
                } else
                    add_map_object(m_id1, mo, false);
            }
        }
        return true;
    }

    /**
     * Adds every node pair of object p in leg w through AddWay, in reversed order where
     * RearrangeIDs stored one. With a start cut, pieces before the one spanning the start waypoint
     * in latitude or longitude are skipped and that piece begins at the waypoint; on the last
     * object, the piece spanning the next waypoint on both axes ends there and ends the loop.
     */
    public void process_path(Route route, int w, int p, int p_size) {
        int wp_id = route.waypoints.get(w).route_segment[p];
        int next_wp_id = wp_id;
        if (p < p_size - 1) {
            next_wp_id = route.waypoints.get(w).route_segment[p + 1];
        }

        // An object missing from the oriented store is skipped with a log entry.
        lr_buf = get_map_sorted(wp_id);

        if (lr_buf == null) {
            OFRM.Log("OOPS: null for " + wp_id);
            return;
        }

        // Object speed, replaced by the native value when native_isIDLegalSpeed reports one.
        int max_speed = lr_buf.maxspeed;
        if (GLMapView.native_isIDLegalSpeed(wp_id))
            max_speed = GLMapView.native_getMaxSpeed(wp_id);

        for (int k = 0; k < lr_buf.lat.length - 1; ++k) {
            if (get_reverted_sorted(wp_id)) {
                // swapCoords reads the cached database object, so this gives the same order as the
                // stored reversed copy.
                lr_buf = swapCoords(wp_id);
            }

            double tmp_lat1 = lr_buf.lat[k];
            double tmp_lon1 = lr_buf.lon[k];

            double tmp_lat2 = lr_buf.lat[k + 1];
            double tmp_lon2 = lr_buf.lon[k + 1];

            if (lr_perc != 0 && p == 0 && !lr_percent_added) {
                if (isBetween(tmp_lat1, tmp_lat2, lr_percent_lat1) ||
                        isBetween(tmp_lon1, tmp_lon2, lr_percent_lon1)) {
                    tmp_lat1 = lr_percent_lat1;
                    tmp_lon1 = lr_percent_lon1;
                    lr_percent_added = true;
                }
            }

            if (p == p_size - 1 && w < route.waypoints.size() - 1) {
                lr_percent_lat2 = (double) route.waypoints.get(w + 1).lat / OFRM.Multiplier;
                lr_percent_lon2 = (double) route.waypoints.get(w + 1).lon / OFRM.Multiplier;

                if (isBetween(tmp_lat1, tmp_lat2, lr_percent_lat2) && isBetween(tmp_lon1, tmp_lon2, lr_percent_lon2)) {
                    lr_percent_lat2 = (double) route.waypoints.get(w + 1).lat / OFRM.Multiplier;
                    lr_percent_lon2 = (double) route.waypoints.get(w + 1).lon / OFRM.Multiplier;

                    tmp_lat2 = lr_percent_lat2;
                    tmp_lon2 = lr_percent_lon2;
                    lr_percent_added = true;

                    if( !skipped_mid)
                    AddWay(tmp_lat1, tmp_lon1, tmp_lat2, tmp_lon2, lr_buf.name, max_speed, wp_id, next_wp_id);
                    break;
                }
            }

            // skip points before the start point cut
            if (lr_perc != 0 && !lr_percent_added)
                continue;

            AddWay(tmp_lat1, tmp_lon1, tmp_lat2, tmp_lon2, lr_buf.name, max_speed, wp_id, next_wp_id);


        }
    }

    /**
     * Continues a load LoadRoute stopped early, resuming from glb_segments_idx and glb_paths_main,
     * then adds the midpoint and final directions, sends the turns and sets the destination
     * altitude.
     */
    public int DoLoadRoute(Route route) {
        while (glb_segments_idx + 1  < route.waypoints.size())
        {
            // A null route_segment is a leg with no ways.
            int p_size = 0;
            if (route.waypoints.get(glb_segments_idx).route_segment != null)
                p_size = route.waypoints.get(glb_segments_idx).route_segment.length;
            while (glb_paths_main < p_size) {
                process_path(route, glb_segments_idx, glb_paths_main, p_size);
                glb_paths_main++;
            }
            glb_paths_main = 0;

            // Every leg but the last ends with midpoint direction 3.
            if (glb_segments_idx < route.waypoints.size() - 2) {
                AddDirection(3, 0, 0, -1, glb_segments_idx, (int) Math.round(Segments.get(LRCurrentSegment - 1).Paths.get(LRCurrentPath - 1).path_length),
                        0, "");
                OFRM.Log("WAY: -------- END SEGMENT -------------");
            }

            glb_segments_idx++;

            // A new segment and path are opened only when another leg follows.
            if (glb_segments_idx < route.waypoints.size()-1) {
                AddNewSegment();
                AddNewPath(LRCurrentSegment - 1);

                // The cut for the new leg comes from its end waypoint's percent, the same rule
                // LoadRoute uses.
                lr_perc = route.waypoints.get(glb_segments_idx + 1).percent;
                lr_percent_lon1 = 0;
                lr_percent_lon2 = 0;
                lr_percent_lat1 = 0;
                lr_percent_lat2 = 0;

                if (lr_perc != 0.0f) {
                    lr_percent_lon1 = (double) route.waypoints.get(glb_segments_idx).lon / OFRM.Multiplier;
                    lr_percent_lat1 = (double) route.waypoints.get(glb_segments_idx).lat / OFRM.Multiplier;
                }

                lr_percent_added = false;
            }
        }

        try {
            if (turns.size() > 0) {
                GLMapView.native_add_route_maneuvers(toIntArray(turns));
                GLMapView.native_force_update();
            }

            if (lr_buf != null) {
                float percent_alt = GLMapView.native_get_elevation((float) lr_buf.lat[lr_buf.lat.length - 1], (float) lr_buf.lon[lr_buf.lon.length - 1]);
                SetDestinationAltitude(percent_alt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        long sec_ = System.currentTimeMillis();

        // Final direction 4 on the last path, added only when a path exists.
        if (Segments.size() > 0 && LRCurrentSegment > 0 && LRCurrentPath > 0) {
            AddDirection(4, 0, 0, -1, Segments.size() - 1, (int) Math.round(Segments.get(LRCurrentSegment - 1).Paths.get(LRCurrentPath - 1).path_length),
                    0, "");
            this.time_start_navigation = System.currentTimeMillis();
        }
        return 1;
    }

    /**
     * Loads a route after a full reset. Returns 1 for the straight-line form, for a single-piece
     * route, and when loading stopped after four objects for DoLoadRoute to finish; 0 for a
     * complete load; -1 on failure.
     */
    public int LoadRoute(Route route_array) {
        ClearVars();

        // Oriented objects of an earlier route are dropped before RearrangeIDs runs.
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
                for (int i = 0; i < route_array.waypoints.size() - 1; i++) {
                    LinearSegment route_segment = new LinearSegment();
                    // Waypoint coordinates are integers scaled by OFRM.Multiplier.
                    route_segment.begin_lat = (route_array.waypoints.get(i).lat / (double) OFRM.Multiplier);
                    route_segment.begin_lon = (route_array.waypoints.get(i).lon / (double) OFRM.Multiplier);
                    route_segment.end_lat = (route_array.waypoints.get(i + 1).lat / (double) OFRM.Multiplier);
                    route_segment.end_lon = (route_array.waypoints.get(i + 1).lon / (double) OFRM.Multiplier);
                    route_segment.segment_length = Distance(route_segment.begin_lon, route_segment.begin_lat, route_segment.end_lon, route_segment.end_lat);
                    linearRoute.add(route_segment);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
            return 1;
        }

        // Stops are collected before any way is added, since AddWay looks lines up in
        // full_pub_transport.
        PreProcessPubTransport(route_array);

        // An empty first leg becomes one piece straight from waypoint 0 to waypoint 1 on waypoint
        // 0's object, followed by the final direction.
        if (route_array.waypoints.get(0).route_segment.length == 0) {
            try {
                AddNewSegment();
                AddNewPath(LRCurrentSegment - 1);

                double curr_path_lon1 = route_array.waypoints.get(0).lon;
                curr_path_lon1 = curr_path_lon1 / OFRM.Multiplier;
                double curr_path_lon2 = route_array.waypoints.get(1).lon;
                curr_path_lon2 = curr_path_lon2 / OFRM.Multiplier;
                double curr_path_lat1 = route_array.waypoints.get(0).lat;
                curr_path_lat1 = curr_path_lat1 / OFRM.Multiplier;
                double curr_path_lat2 = route_array.waypoints.get(1).lat;
                curr_path_lat2 = curr_path_lat2 / OFRM.Multiplier;

                Map_Object cursor = mdb_get_map_object((int) route_array.waypoints.get(0).object_id);

                if (cursor != null) {
                    int ID = (int) cursor.type_id;
                    int max_speed_ways = 0;
                    if (GLMapView.native_isIDLegalSpeed((int)route_array.waypoints.get(0).object_id)) max_speed_ways = GLMapView.native_getMaxSpeed((int)route_array.waypoints.get(0).object_id);

                    AddWay(curr_path_lat1, curr_path_lon1, curr_path_lat2, curr_path_lon2, "", max_speed_ways, (int)route_array.waypoints.get(0).object_id, 0);
                }
                SetDestinationAltitude(GLMapView.native_get_elevation((float)curr_path_lat2,(float) curr_path_lon2));
                AddDirection(4, 0, 0, -1, Segments.size() - 1, (int) Math.round(Segments.get(LRCurrentSegment - 1).Paths.get(LRCurrentPath - 1).path_length), 0, "");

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

        if (!RearrangeIDs(route_array))
            return -1;

        TS3 = System.currentTimeMillis();


        glb_segments_idx = 0;
        int PathsLoaded = 0;
        //Create Route Blocks
        while (glb_segments_idx < route_array.waypoints.size() - 1) {
            // One segment and its first path per leg.
            AddNewSegment();
            AddNewPath(LRCurrentSegment - 1);

            int paths_nr = route_array.waypoints.get(glb_segments_idx).route_segment.length;

            // A non-zero percent on the leg's end waypoint turns on the start cut at its start
            // waypoint.
            lr_perc = route_array.waypoints.get(glb_segments_idx + 1).percent;
            lr_percent_lon1 = 0;
            lr_percent_lon2 = 0;
            lr_percent_lat1 = 0;
            lr_percent_lat2 = 0;
            if (lr_perc != 0.0d)
            {
                lr_percent_lon1 = route_array.waypoints.get(glb_segments_idx).lon;
                lr_percent_lon1 = lr_percent_lon1 / OFRM.Multiplier;
                lr_percent_lat1 = route_array.waypoints.get(glb_segments_idx).lat;
                lr_percent_lat1 = lr_percent_lat1 / OFRM.Multiplier;
            }
            lr_percent_added = false;

            //Get Ways and Nodes into Segment
            glb_paths_main = 0;
            while (glb_paths_main < paths_nr) {
                // At most four objects are processed in all; loading then stops with the cursors
                // at the route start and leaves the rest to DoLoadRoute.
                if (PathsLoaded > 3) break;
                process_path(route_array, glb_segments_idx, glb_paths_main, paths_nr);
                glb_paths_main += 1;
                PathsLoaded += 1;
            }
            if (PathsLoaded > 3) {
                try {
                    if (turns.size() > 0) {
                        GLMapView.native_add_route_maneuvers(toIntArray(turns));
                    }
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
        // Final direction 4 on the last path.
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
        time_start_navigation = System.currentTimeMillis();

        return 0;
    }

    public String GetTextualInfo() {
        return "";
    }

    /**
     * Classifies a bearing change with a 44 degree straight band, for values between -360 and 360:
     * 44 to 75 gives 101, 75 to 105 gives 2, 105 to 165 gives 102, -165 to -105 gives 202, -105 to
     * -75 gives 0 and -75 to -44 gives 201. The same bands shifted by 360 map alike, so -300 gives
     * 101; changes within 15 degrees of a full reversal give -1.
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
     * Coarse classification: 1 within 46 degrees, 2 for 46 to 180 or -314 to -180, 0 otherwise; 90
     * gives 2 and -90 gives 0.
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
     * Returns the signed difference angle2 minus angle1 wrapped to the range -180 up to but not
     * including 180. For example, angle1 350 and angle2 10 give -340, and the result is 20.
     */
    public double getDifference(double angle1, double angle2) {
        double a = (angle2 - angle1) % 360;
        if (a < -180)
            a += 360;

        return a >= 180 ? a - 360 : a;
    }

    /**
     * Inclusive range test that does not depend on the order of a and b: isBetween(5, 2, 3) is
     * true.
     */
    public boolean isBetween(double a, double b, double c) {
        if (b >= a) {
            return (c >= a && c <= b);
        } else {
            return (c >= b && c <= a);
        }
    }

    /**
     * Same test widened by t at both ends; with snap_value a position may lie up to 0.00016
     * degrees outside a piece's box.
     */
    public boolean isBetween(double a, double b, double c, double t) {
        if (b >= a) {
            return (c >= (a - t) && c <= (b + t));
        } else {
            return (c >= (b - t) && c <= (a + t));
        }
    }

    /**
     * Runnable wrapper that calls GenDirFile for one text and file name.
     */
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


    /**
     * Body of rpthr, the single render thread GenDirFile starts.
     */
    public class SoundRender implements Runnable {

        public SoundRender() {
        }

        /**
         * This loop never exits. It polls once per second until activate_rendering is set, clears
         * the flag, and renders every queued item that is neither done nor already rendering.
         */
        @Override
        public void run() {
            // GenDirFile also sets this before start, so a second start is not attempted.
            render_running = true;
            while (true) {
                if (activate_rendering == true) {
                    activate_rendering = false;
                    OFRM.Log("TTS: rendered active");

                    // Finished entries stay in the queue and are skipped; ClearVarsNoNav empties
                    // it.
                    for (int i = 0; i < OFRM.soundQ.size(); i++) {
                        if ((OFRM.soundQ.get(i).done == false && OFRM.soundQ.get(i).rendering == false)) {
                            try {
                                OFRM.RenderQ q_s = OFRM.soundQ.get(i);
                                q_s.rendering = true;
                                OFRM.soundQ.set(i, q_s);

                                String text = OFRM.soundQ.get(i).text;
                                String filename = "";
                                filename = OFRM.soundQ.get(i).filename;
                                text = OFRM.ReplaceAbbvsForVoicing(locale, text);

                                // Uri.fromFile of the root gives the path '/', so the sound file
                                // is written to OFRM.Path + '/' + filename.
                                File speak = new File("/");
                                Uri uri = Uri.fromFile(speak);
                                if (OFRM.FileExistsPath(OFRM.Path + uri.getPath() + filename))
                                    OFRM.DeleteFile(uri.getPath() + filename);
                                 String espeak_path = OFRM.Path + "/";



                                TTSbg.makeWav(text, locale, espeak_path, OFRM.Path + uri.getPath() + filename);

                                // Marked done so later passes skip the entry.
                                q_s.done = true;
                                q_s.rendering = false;
                                OFRM.soundQ.set(i, q_s);
                                OFRM.Log("TTS: rendered " + text + " to " + OFRM.Path + uri.getPath() + filename);
                            } catch (Exception ecg_err) {
                                // left for the next pass
                                if (i < OFRM.soundQ.size()) OFRM.soundQ.get(i).rendering = false;
                            }
                        }

                    }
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
