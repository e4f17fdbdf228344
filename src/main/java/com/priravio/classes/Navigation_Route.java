package com.priravio.classes;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.os.Handler;

import androidx.collection.LongSparseArray;

import com.priravio.Main_UI;
import com.priravio.OFRM;
import com.priravio.views.GLMapView;
import java.util.ArrayList;

public class Navigation_Route {

    /**
     * In degrees; 0.00016 degrees of latitude is about 18 m.
     */
    public final double snap_value = 0.00016;

    public String TurnText;
    public String TurnImmediateText;
    public String TurnNearText;
    public String TurnTextFileName;

    Context ctx;

    /**
     * The map, type and database entries below pair an id with a payload and a counter, and are
     * kept in LongSparseArrays keyed by the id.
     */
    public class MapObjectClass {
        long id;
        Map_Object object;
        int counter;
    }

    public class TypeObjectClass {
        long id;
        boolean result;
        int counter;
    }

    public class MDBObjectClass {
        long id;
        ContentValues object;
        int counter;
    }



    class PubTransportClass {
        public long stop_id = 0;
        public ArrayList<String> lines = new ArrayList<String>();
        public String use_line = "";
    }

    /**
     * One straight piece of the route between two coordinates, with its length.
     */
    public class LinearSegment {
        public double segment_length = 0;
        public double begin_lat = 0;
        public double begin_lon = 0;
        public double end_lat = 0;
        public double end_lon = 0;
    }

    public class Segment {
        public double segment_length;
        public float percent_beg = 0;
        public ArrayList<Path> Paths;
    }

    static double lastBearing;

    /* Sunrise / sunset */
    SunriseSunsetTime ss;
    public String sunriseDate;
    public String sunsetDate;
    public long time_Sunrise;
    public long time_Sunset;

    /**
     * Alarm kinds; the values only need to differ from each other.
     */
    public final int alarm_camera = 1;
    public final int alarm_trap = 2;

    /* Variables */
    double route_length = 0;
    double time_to_arrive = 0;
    public double time_to_arrive_to_mid_point = 0;
    float typical_speed = 0;
    float typical_speed_adjust = 0;
    /**
     * -500 lies outside every valid latitude, longitude and bearing, so it marks that no previous
     * fix or bearing has been recorded yet.
     */
    double prev_lat = -500;
    double prev_lon = -500;
    double prev_alt = -500;

    double prev_bearing = -500;
    public final int max_mids_bearing = 3;

    public double current_lat = 0;
    public double current_lon = 0;
    public double current_alt = 0;
    public double _current_bearing = 0;

    double last_known_lat = 0;
    double last_known_lon = 0;
    double last_known_alt = 0;

    double predict_lat = 0;
    double predict_lon = 0;

    double time_ms = 0;
    double prev_time_ms = 0;


    public double distance_to_end_way = 0;
    public double distance_to_end_path = 0;
    public double distance_to_end_segment = 0;
    public double distance_to_end_route = 0;
    double distance_from_begin = 0;
    public double off_time_to_end_way = 0;
    public double off_time_to_end_path = 0;
    public double off_time_to_end_segment = 0;
    public double off_time_to_end_route = 0;
    double destination_alt = 0;

    public double seconds_to_tell_immediate_direction = 5;
    public double meters_to_tell_immediate_direction = 10;

    public ArrayList<Segment> Segments = new ArrayList<Segment>();

    public int dir_idx = 0;
    public int _CurrentSegment = 0;
    public int _CurrentPath = 0;
    public int _CurrentWay = 0;
    public int LRCurrentSegment = 0;
    public int LRCurrentPath = 0;
    public int LRCurrentWay = 0;
    public long update_position_step = 0;

    /**
     * 20000 is far larger than the other second-based limits here, so at this default the
     * meters_out_of_route distance of 30 m is the limit that takes effect.
     */
    public long seconds_out_of_route = 20000;
    public long meters_out_of_route = 30; // 30 meters

    public long seconds_without_signal_tunnel = 2; // 2 seconds

    public boolean in_tunnel = false;
    public long last_tunnel_id = 0;
    public long last_used_tunnel_id = 0;
    public long report_out_of_route_time = 0;
    public long report_out_of_route_dist = 0;
    public double in_new_path_time = 0;
    public double in_new_path_time_back_path = 0;
    public boolean report_out_of_route_flag = false;
    public boolean report_out_of_route_status = false;

    public int number_from_right = 0;
    public int number_from_left = 0;
    public String next_street_crossing = "";

    public String current_street_name = "";

    public double movement_direction_angle = 0;
    public double _calculated_movement_direction_angle = 0;
    public double smooth_movement_direction_angle = 0;

    public double immediate_speed = 0;
    public double immediate_calculated_speed = 0;

    public double max_speed = 0;
    public double average_speed = 0;
    public double average_speed_stops = 0;
    public double immediate_vertical_speed = 0;
    public double new_average_speed = 0;
    public double new_average_speed_stops = 0;
    public double allowed_speed = 0;
    public double allowed_speed_exploring = 0;
    public boolean show_jcv_split = false;

    public double time_to_end_route = 0;
    public double time_to_end_path = 0;
    public double time_of_arrival = 0;
    public String formatted_time_to_end_route = "";
    public String formatted_time_of_arrival = "";
    public String formatted_time_of_arrival_to_mid_point = "";

    public double time_navigating_move = 0;
    public double time_navigating_stop = 0;
    public double time_navigating_total = 0;
    public double time_start_navigation = 0;
    double last_good_time = 0;


    int delete_lock_id_shortest = 0;
    int delete_lock_id_type = 0;


    /**
     * -1 means no junction has been seen yet.
     */
    public int last_junction_id = -1;
    boolean found_adequate_object = false;

    public double time_shown_jcv = 0;
    double time_s = 0;
    public double first_time = 0;


    double distance_travelled = 0;
    public double time_shown_la = 0;
    public int shown_jcv_1000 = 0;
    public int shown_jcv_300 = 0;
    public int said_turn_2000 = 0;
    public boolean shown_la = false;
    
    public boolean lock_road = true;
    public boolean signal_near_turn = false;
    public double vertical_distance_to_end_route = 0;
    public double vertical_speed_to_end_route = 0;
    /**
     * -1 means no turn of that kind is pending.
     */
    public int pending_turn = -1;
    public int pending_turn_near_len = -1;
    public int pending_turn_near = -1;
    public int immediate_turn = -1;
    public boolean out_of_route = false;
    public boolean first_good_position = false;

    public boolean current_route_straight = false;
    public int current_route_straight_segment = 0;

    public int moving_method = -1;

    public int roundabout_exits = 0;
    public boolean roundabout_inside = false;
    public int roundabout_entry_id = 0;
    public int roundabout_entry_prev_id = 0;
    public double roundabout_entry_prev_lat1 = 0;
    public double roundabout_entry_prev_lat2 = 0;
    public double roundabout_entry_prev_lon1 = 0;
    public double roundabout_entry_prev_lon2 = 0;
    public int roundabout_entry_index = 0;

    public boolean skipped_mid = false;
    public boolean ramp_entered = false;

    ArrayList<Integer> turns = new ArrayList<Integer>();
    /**
     * Each action code is a distinct power of two, so several actions can be combined in one int
     * with bitwise OR and tested with AND; a new code must use the next free bit, 65536, to keep
     * them apart.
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

    public boolean prefs_vis_use_sensors_5km = false;

    public boolean prefs_vis_use_autozoom = true;

    public float sensor_bearing = 0;

    public boolean using_public_transport = false; // shall we use public transport
                                                   // navigation?
    boolean to_from_public_transport = false;

    public ArrayList<LinearSegment> linearRoute = new ArrayList<>();

    /* Pub Transport related vars */

    ArrayList<Integer> change_id = new ArrayList<Integer>();
    ArrayList<PubTransportClass> pub_transport = new ArrayList<PubTransportClass>();
    ArrayList<PubTransportClass> full_pub_transport = new ArrayList<PubTransportClass>();
    int lanes_cnt = 0;

    /* Sound playing */
    public boolean activate_rendering = false; // when to activate
    public boolean render_running = false; // we are rendering
    /**
     * The thread is only created here, not started.
     */
    public Thread rpthr = new Thread(new SoundRender());

    public double nav_distance_project_dot = 0; // that's the projection_dot distance

    /**********************/

    int max_objects_to_find = 20;

    public int lock_id_shortest = 0;
    public int lock_id_type = 0;

    LongSparseArray<TypeObjectClass> type_allowed_objects = new LongSparseArray<TypeObjectClass>();
    LongSparseArray<MapObjectClass> map_objects = new LongSparseArray<MapObjectClass>();
    LongSparseArray<MDBObjectClass> mdb_objects = new LongSparseArray<MDBObjectClass>();
    LongSparseArray<MDBObjectClass> matt_objects = new LongSparseArray<MDBObjectClass>();

    boolean cita_flag = false;
    boolean mgoa_flag = false;
    boolean mgo_flag = false;
    boolean mgmo_flag = false;

    /***********************/

    public Location Curr_Location;

    /**
     * These slide fields are static and shared by every instance, while the handlers that drive
     * them belong to one instance, so two routes sliding at once would write to the same center
     * and step values.
     */
    public static boolean slidepos_running = false; // indicates when to stop smooth slides
    public static boolean slideroll_running = false;
    public boolean slidezoom_running = false; // indicates when to stop smooth zooming
    private Handler slidePosHandler; // the handler that runs through the runnable
    private Handler slideRollHandler;
    private Handler slideZoomHandler;

    public static int steps_slidepos = 5; // current step for smooth sliding
    public static int steps_slideroll = 5;
    public static int steps_slidezoom = 5;

    public static int steps_slidepos_min = 0; // the minimum number of steps (we allow to slide until
                                              // a minimum number os steps)

    public static double slidepos_center_lat = 0; // start slide center
    public static double slidepos_center_lon = 0;
    public static double slidepos_center_bear = 0;
    public static double slidepos_roll = 0;
    public static double slidepos_zoom = 0; // start slide zoom
    public static double slidepos_accuracy = 0; // start accuracy (for accuracy circle)

    public static double step_slidepos_lat = 0; // step slide center
    public static double step_slidepos_lon = 0;
    public static double step_slidepos_bear = 0;
    public static double step_slideroll = 0;
    public static double step_slidezoom = 0; // step slide zoom

    public static double next_dir_lat = 0; // latitude of next direction
    public static double next_dir_lon = 0;

    public static double step_ms_slide; // time between steps in slide (in milliseconds)
    public static double step_ms_roll;
    public static double step_ms_zoom;

    public static int nr_prefs_refresh = 1;

    public static long locked_id = 0;
    /**
     * These radii are in degrees like snap_value; 0.00039 degrees of latitude is about 43 m. The
     * route radius starts at the low value and can grow in steps of 0.00002 up to 0.00047, which
     * is 4 steps.
     */
    public static float lock_route_radius_low = (float) 0.00039;
    public static float lock_road_radius_low = (float) 0.00039;

    public static float lock_route_radius_high = (float) 0.00047;
    public static float lock_route_radius_step = (float) 0.00002;
    public float lock_route_radius = lock_route_radius_low;

    boolean first_new_path = true;

    double first_end_lat = 0;
    double first_end_lon = 0;


    LongSparseArray<Boolean> tmp_map_reverted = new LongSparseArray<Boolean>();
    LongSparseArray<Map_Object>tmp_map_objects = new LongSparseArray<Map_Object>();

    int last_tmp_added_id = 0;
    int glb_segments_idx = 0;
    int glb_paths_main = 0;

    int locale = 0;

    ComposeTurnText ComposeText; // the component used to compose the text
    public String AlarmText;

    boolean last_time_oor_warning=false; // last time out of route warning was used

    Map_Object lr_buf = null;
    double lr_percent_lon1 = 0;
    double lr_percent_lon2 = 0;
    double lr_percent_lat1 = 0;
    double lr_percent_lat2 = 0;
    public boolean lr_percent_added = false;

    double lr_perc = 0;

    /* Database */
    public Map_DB mdb;

    /**
     * Sets the running flag before the first tick is posted, so the loop's continue test sees true
     * on its first pass.
     */
    Runnable slidePosRunnableStart = new Runnable() {
        public void run() {
            slidepos_running = true; // start sliding
            slidePosHandler.post(slidePosRunnable); // start loop
        }
    };

    /**
     * Each tick adds one step to the slide center, so the caller must set the start values, the
     * per-step deltas and steps_slidepos before posting slidePosRunnableStart; after n ticks the
     * center has moved n times the step.
     */
    Runnable slidePosRunnable = new Runnable() {
        public void run() {

            slidepos_center_lat += step_slidepos_lat;
            slidepos_center_lon += step_slidepos_lon;
            slidepos_center_bear += step_slidepos_bear;

            // Only the position is set here; bearing is accumulated into slidepos_center_bear but
            // not passed to the map in this loop.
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

    Runnable slideRollStart = new Runnable() {
        public void run() {
            slideroll_running = true; // start rolling
            slideRollHandler.post(slideRollRunnable); // start loop
        }
    };

    Runnable slideRollRunnable = new Runnable() {
        public void run() {

            // The roll is applied to the map only when it is not north-locked, rolling is still
            // active and the user has not moved the center, but slidepos_roll and the step count
            // keep advancing either way, so the roll stays on schedule and the loop still ends on
            // time.
            if (Main_UI.map_north == false && slideroll_running == true
                    && Main_UI.Current_Center_Moved == false) {
                GLMapView.native_gl_set_roll((float) slidepos_roll);
                Main_UI.ReDrawNorthify();
            }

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

    Runnable slideZoomStart = new Runnable() {
        public void run() {
            slidezoom_running = true; // start zooming
            slideZoomHandler.post(slideZoomRunnable); // start loop
        }
    };

    Runnable slideZoomRunnable = new Runnable() {
        public void run() {

            // Checked before changing the zoom, so clearing slidezoom_running stops the slide
            // without one more zoom step being applied.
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
     * The three Handlers are created with no Looper argument, so they bind to the looper of the
     * calling thread; the constructor must run on a thread that has one, such as the UI thread,
     * and all slide runnables then run on that thread.
     */
    public Navigation_Route(Context context_init, Map_DB mdb_init) {
        slidePosHandler = new Handler(); // the handler that runs through the runnable
        slideRollHandler = new Handler(); // the handler that runs through the runnable
        slideZoomHandler = new Handler(); // the handler that runs through the runnable

        ctx = context_init;
        // The UI language string is turned into an int once here and passed to the turn text
        // composer, so a language change after construction is not picked up by this instance.
        locale = OFRM.localeStr_to_int(OFRM.UILang);

        ComposeText = new ComposeTurnText(ctx);
        ComposeText.SetLocale(locale);

        mdb = mdb_init;
    }


}
