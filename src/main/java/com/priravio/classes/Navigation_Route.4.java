package com.priravio.classes;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.priravio.OFRM;
import com.priravio.R;
import com.priravio.views.GLMapView;
import java.util.ArrayList;
import java.util.List;

public class Navigation_Route {
    public class Ways {
        public double lat1;
        public double lon1;
        public double lat2;
        public double lon2;
        public String name;
        public int speed_limit;
        public int id;
        public int type_id;
        public boolean is_tunnel;
        public int num_lanes;
        public double way_length;
    }
    public class Direction {
        public int turn;
        public String turn_text;
        public String turn_text_short;
        public String turn_near_text;
        public String turn_immediate_text;
        public String direction_filename;
        public ArrayList<String> sign_labels;
        public ArrayList<String> sign_nr_roads;
        public int len;

    }
    public class Alarms {
        public int alarm_type;
        public double alarm_lat;
        public double alarm_lon;
        public String alarm_details;
        public String alarm_name;
        public int alarm_speed;
        public int alarm_meters;
        public boolean alarm_activated;
        public long alarm_id;
        public int alarm_direction;
    }
    public class Path {
        public Direction direction;
        public double path_length;
        public boolean direction_spoken = false;
        public boolean direction_immediate_spoken = false;
        public ArrayList<Ways> Ways;
        public ArrayList<Alarms> Alarms;
        public boolean has_jcv = false;
        public boolean has_la = false;
        public boolean has_rs = false;
        public boolean has_alarm = false;
        public String jcv_name = "";
        public int junction_id;
        public boolean is_midpoint = false;
        public LanesConfig lane_assist;
    }
    public ArrayList<Segment> Segments;
    public int LRCurrentSegment;
    public int LRCurrentPath;
    public int roundabout_exits;
    public boolean roundabout_inside;
    public int roundabout_entry_id;
    public int roundabout_entry_prev_id;
    public double roundabout_entry_prev_lat1;
    public double roundabout_entry_prev_lat2;
    public double roundabout_entry_prev_lon1;
    public double roundabout_entry_prev_lon2;
    public int roundabout_entry_index;
    public boolean skipped_mid;

    double route_length;
    double time_to_arrive;

    int locale;
    public boolean using_public_transport;
    boolean to_from_public_transport;
    ArrayList<PubTransportClass> full_pub_transport;
    int lanes_cnt;
    Context ctx;
    ComposeTurnText ComposeText;
    float typical_speed;
    float typical_speed_adjust;



    //MAPDB
    public Map_DB mdb;

/**
 * Adds a way to the current path, detecting turns, roundabouts and public transport changes.
 * @return 2 if the way was merged into a direction towards the next way (skipped_mid), else 0
 */
public int AddWay (double lat1, double lon1, double lat2, double lon2, String name, int speed_limit, int id, int next_id) {

    Ways InWay = new Ways();
    InWay.lat1 = lat1;
    InWay.lon1 = lon1;
    InWay.lat2 = lat2;
    InWay.lon2 = lon2;
    InWay.name = name;
    InWay.speed_limit = speed_limit;
    InWay.way_length = Distance(lon1,lat1,lon2,lat2);
    InWay.id = id;
    InWay.type_id = (int) mdb_get_map_object(id).type_id;


    ContentValues Attribs = mdb_get_object_attributes(id);
    InWay.is_tunnel = Attribs.containsKey("tunnel");

    String ATT = Attribs.toString();
    OFRM.Log ("add way ATTRIBS for: " + String.valueOf(id) + ": " + ATT);

    boolean has_alarm = false;
    Alarms MaybeAlarm = new Alarms();

	if ((OFRM.Features[6])&&(Attribs.containsKey("alarm_id"))) {   //OVERSPEEDING ALARM
        has_alarm = true;

        String alarm_value = Attribs.getAsString("alarm_id");
        // The alarm id may carry a one-letter prefix. "F" gives alarm_direction 1, "L" gives 2,
        // and no prefix gives 0. The prefix is stripped before the number is parsed, so "F120"
        // looks up alarm 120 with direction 1.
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

        // getAsInteger and getAsDouble return boxed values, so a missing key throws on unboxing.
        // The catch keeps the fields set before the failure and leaves the rest at 0 or null.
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

        MaybeAlarm.alarm_type = 1;
        MaybeAlarm.alarm_activated = false;

        // The alarm speed is spoken as stored in metric mode. Otherwise it is converted with
        // Normalize_Speed and rounded before being spoken, and a different unit string is
        // appended.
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
        // LRCurrentSegment and LRCurrentPath are 1-based. Before any segment or path exists the
        // lookup throws, the Throwable is swallowed and WorkingContext stays null. The way is then
        // neither stored nor counted in route_length or time_to_arrive.
        WorkingContext = Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);
    } catch (Throwable tr) {
    }

    if ((WorkingContext != null)&&(WorkingContext.Ways.size()>0)) {
        Ways PreviousWay = WorkingContext.Ways.get(WorkingContext.Ways.size()-1);
        Map_Object obj = mdb_get_map_object(InWay.id);
        Map_Object PrevOBJ = mdb_get_map_object(PreviousWay.id);
        Map_Object NxtOBJ = mdb_get_map_object(next_id);

        Ways NextWay = new Ways();
        NextWay.id = (int) NxtOBJ.id;
        NextWay.type_id = (int) NxtOBJ.type_id;
        NextWay.name = NxtOBJ.name;
        NextWay.lat1 = NxtOBJ.lat[0];
        NextWay.lon1 = NxtOBJ.lon[0];
        NextWay.lat2 = NxtOBJ.lat[1];
        NextWay.lon2 = NxtOBJ.lon[1];


        boolean is_pt_conn = GLMapView.native_isObjectTypeConnector((int)obj.type_id);
        boolean is_pt_prev_conn1 = GLMapView.native_isObjectTypeConnector((int)PrevOBJ.type_id);

        boolean is_pt_conn1 = GLMapView.native_isObjectTypePublicTransport((int)obj.type_id);
        boolean is_pt_prev_conn = GLMapView.native_isObjectTypePublicTransport((int)PrevOBJ.type_id);

        // any of the two ways is public transport or a connector to it
        boolean touches_pt = is_pt_prev_conn || is_pt_conn1 || is_pt_prev_conn1 || is_pt_conn;

        // This is the length collected so far in the path being closed. Every direction added
        // below uses it as the distance to that manoeuvre.
        int meters = (int) Math.round(WorkingContext.path_length);

        if (touches_pt) {
            String name_for_pub = "";
            // If several entries share this stop id, the last match wins and its line name is
            // used.
            for (int i=0; i<full_pub_transport.size(); i++) {   //check fine for public transport stop
                if (full_pub_transport.get(i).stop_id == InWay.id) {
                    name_for_pub = full_pub_transport.get(i).use_line;
                }
            }


            // The public transport branches are checked in order and only the first match fires.
            // Each one compares the type of the previous way with the type of the incoming way.
            if ((obj.type_id != PrevOBJ.type_id)&&(GLMapView.native_isObjectTypeConnector((int)obj.type_id)==true)&&(GLMapView.native_isObjectTypeConnector((int)PrevOBJ.type_id)==false)&&(GLMapView.native_isObjectTypePublicTransport((int)PrevOBJ.type_id)==false)) {
                //SWITCHING FROM WALK > PUBLIC TRANSPORT
                String stop = "";
                to_from_public_transport = true; // pt = public transport


                long stop_id = 0;

                boolean skip = false;
                // Nodes are scanned until the first one that maps to a stop. Coordinates are
                // scaled by OFRM.Multiplier and rounded to int to match the stop index. A result
                // of 0 means no stop was found at that node.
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


                // If no node matched, stop_id stays 0 and the stop name stays empty when no object
                // is returned.
                Map_Object stop_obj = mdb_get_map_object(stop_id);
                if (stop_obj != null) {
                    stop = stop_obj.name;
                    stop = ComposeText.replaceDigits(stop);

                }


                // Order matters here. The direction is attached to the path being closed,
                // AddNewPath opens a fresh one, and WorkingContext is reloaded so the incoming way
                // lands in the new path. The same pattern repeats in every branch below.
                AddDirection(5, 0, 0, -1, this.LRCurrentSegment - 1, meters, 0, stop);
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);

            } else if ((obj.type_id != PrevOBJ.type_id)&&(GLMapView.native_isObjectTypeConnector((int)obj.type_id)==false)&&(GLMapView.native_isObjectTypePublicTransport((int)obj.type_id)==false)&&(GLMapView.native_isObjectTypeConnector((int)PrevOBJ.type_id)==true)) {
                //LEAVING THE PUBLIC TRANSPORT CONNECTOR
                meters = (int) Math.round(WorkingContext.path_length);
                String stop = InWay.name;
                // Turn code 7 marks leaving a connector onto an ordinary way. The way's own name
                // is used as the spoken target.
                AddDirection(7, 0, 0, -1, this.LRCurrentSegment - 1, meters,0,stop);
                to_from_public_transport = false;
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);

            } else if ((obj.type_id != PrevOBJ.type_id)&&(GLMapView.native_isObjectTypePublicTransport((int)obj.type_id)==true)&&(GLMapView.native_isObjectTypePublicTransport((int)PrevOBJ.type_id)==false)&&(GLMapView.native_isObjectTypeConnector((int)PrevOBJ.type_id)==true)) {
                //ENTERING PUBLIC TRANSPORT

                AddDirection(8, 0, 0, -1, this.LRCurrentSegment - 1, meters,0,name_for_pub);

                using_public_transport = true;
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);


            } else if ((GLMapView.native_isObjectTypePublicTransport((int)PrevOBJ.type_id)==true)&&(GLMapView.native_isObjectTypeConnector((int)obj.type_id)==true)) {
                //GETTING OFF PUBLIC TRANSPORT

                //get nearest stop
                if (this.LRCurrentPath>1) {
                    // The path before the current one holds the boarding direction (turn 8). The
                    // alighting stop name is appended to its text so that one instruction names
                    // both the line and where to get off.
                    Path PrePrevC = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 2);
                    if (PrePrevC.direction.turn==8) {
                        //append the stop to the boarding direction
                        double LAT_SEEK = 0;
                        double LON_SEEK = 0;
                        // The stop is searched at the last node first, then at the first node.
                        // Which object is searched depends on whether the route is still marked as
                        // riding.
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
                        // The modified path is written back at the same index, one before the
                        // current path.
                        this.Segments.get(this.LRCurrentSegment - 1).Paths.set(this.LRCurrentPath - 2, PrePrevC);
                    }
                }


                meters = (int) Math.round(WorkingContext.path_length);
                // Turn code 9 marks getting off, and using_public_transport is cleared afterwards.
                AddDirection(9, 0, 0, -1, this.LRCurrentSegment - 1, meters,0,name_for_pub);

                using_public_transport = false;
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);

            } else if ((obj.type_id != PrevOBJ.type_id)&&(is_pt_conn1==true)&&(is_pt_prev_conn==true)&&(using_public_transport==true)) {
                //SWITCHING FROM PUBLIC TRANSPORT
                AddDirection(6, 0, 0, -1, this.LRCurrentSegment - 1, meters,0,name_for_pub);
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);
            }

        } else  if (InWay.id != PreviousWay.id) {

            int[] current_junctions = GLMapView.native_get_object_junctions(PreviousWay.id);
            int[] to_junctions = GLMapView.native_get_object_junctions(InWay.id);

            int current_junction = 0;
            // This picks the index in current_junctions of a junction that is also in
            // to_junctions. The break leaves only the inner loop. Index 0 also stands when nothing
            // matches.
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


            // Entry is recorded only once per roundabout, guarded by roundabout_inside. The
            // previous way's end points are saved because the exit angle is measured against that
            // approach road.
            if ((GLMapView.native_isObjectTypeRoundabout(InWay.type_id)) && (GLMapView.native_isObjectTypeRoundabout(PreviousWay.type_id)==false)&&(this.roundabout_inside==false)) {
                //roundabout entry
                OFRM.Log ("ROUNDABOUT ENTRY");

                this.roundabout_exits = 0;
                roundabout_entry_id = InWay.id;
                roundabout_inside = true;
                // The entry path is stored 1-based, the same as LRCurrentPath. At the exit it is
                // used to rewrite that path's direction.
                roundabout_entry_index = this.LRCurrentPath;
                roundabout_entry_prev_id = PreviousWay.id;
                roundabout_entry_prev_lat1 = PreviousWay.lat1;
                roundabout_entry_prev_lat2 = PreviousWay.lat2;
                roundabout_entry_prev_lon1 = PreviousWay.lon1;
                roundabout_entry_prev_lon2 = PreviousWay.lon2;

                // Turn code 301 is the roundabout entry. Its text and turn are completed at the
                // exit.
                AddDirection(301,PreviousWay.id,InWay.id,-1,this.LRCurrentSegment - 1, meters,0,"");
                AddNewPath (this.LRCurrentSegment - 1);
                WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);

            }


            // Exits are counted at every junction passed while inside, including the one just
            // entered. Roundabout pieces, connectors and public transport ways are never counted.
            if (roundabout_inside) {
                //count essential junctions
                for (int j = 0; j < all_junction_objects.length; j++) {
                    obj = mdb_get_map_object(all_junction_objects[j]);

                    if (GLMapView.native_isObjectTypeRoundabout((int)obj.type_id)==false) {

                        OFRM.Log("ROUNDABOUT JUNCTION ID: " + all_junction_objects[j]);
                        if ((GLMapView.native_isObjectTypeConnector((int) obj.type_id) == false) && (GLMapView.native_isObjectTypePublicTransport((int) obj.type_id) == false)) {
                            // A one-way branch counts only when its first node is the previous
                            // way's end, that is, when it leads away from the roundabout. Two-way
                            // branches always count unless they are the previous way.
                            if (GLMapView.native_isIDOneWay((int)obj.id)) {
                                if (obj.id != PreviousWay.id) {

                                    double first_p_lat = obj.lat[0];
                                    double first_p_lon = obj.lon[0];

                                    // The node coordinates are compared as exact doubles, so they
                                    // must come from the same source to match.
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


                // An exit is a change from a roundabout way to a non-roundabout way. The exits
                // counted up to this junction become the spoken exit number.
                if ((GLMapView.native_isObjectTypeRoundabout(InWay.type_id)==false)&&(GLMapView.native_isObjectTypeRoundabout(PreviousWay.type_id))) {
                    //roundabout EXIT
                    OFRM.Log ("ROUNDABOUT EXIT");
                    //calculating roundabout angles

                    roundabout_inside = false;
                    Segments.get(LRCurrentSegment - 1).Paths.get(roundabout_entry_index - 1).direction.turn_text = Segments.get(LRCurrentSegment - 1).Paths.get(roundabout_entry_index - 1).direction.turn_text + " " + ctx.getResources().getString(R.string.navigation_roundabout_and_exit_no) + " " + OFRM.SayNum(locale, roundabout_exits,true);

                    int start = Segments.get(LRCurrentSegment - 1).Paths.get(roundabout_entry_index - 1).Ways.size();
                    // Start is clamped to 2 so that start-2 is never negative. With a single way,
                    // index 0 is used; otherwise the second-to-last way of the entry path is used.
                    if (start <= 1) start = 2;
                    Ways start_way = Segments.get(LRCurrentSegment - 1).Paths.get(roundabout_entry_index - 1).Ways.get(start-2);

                    double start_lat = start_way.lat1;
                    double start_lon = start_way.lon1;

                    double lat3 = InWay.lat1;
                    double lon3 = InWay.lon1;
                    double lat4 = NextWay.lat2;
                    double lon4 = NextWay.lon2;

                    // The exit vector runs from the node shared by InWay and NextWay to NextWay's
                    // far end. If InWay ends where NextWay ends, NextWay is stored reversed and
                    // its start is taken instead. Mismatches are only logged.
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



                    // The signed angle compares the approach vector, from the entry path way to
                    // the saved end of the previous road, with the exit vector.
                    double final_angle_sign = calc_angle_tvo_vectors_sign(start_lat,start_lon,roundabout_entry_prev_lat2,roundabout_entry_prev_lon2,lat3,lon3,lat4,lon4);

                    int turn = calc_next_street_turn_roundabout(final_angle_sign);
                    int text_id = 0;
                    // Roundabout turn results are mapped to the direction codes 601 to 608. Any
                    // unlisted result leaves text_id at 0.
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

                    Segments.get(LRCurrentSegment - 1).Paths.get(roundabout_entry_index - 1).direction.turn = text_id;



                    // Code 302 carries the exit count. Code 303 is used when no exit was counted.
                    if (roundabout_exits != 0) {
                        AddDirection(302,PreviousWay.id,InWay.id,-1, LRCurrentSegment - 1, meters,this.roundabout_exits,"");
                    } else {
                        AddDirection(303,PreviousWay.id,InWay.id,-1, LRCurrentSegment - 1, meters,0,"");
                    }

                    AddNewPath (this.LRCurrentSegment - 1);
                    WorkingContext = this.Segments.get(this.LRCurrentSegment - 1).Paths.get(this.LRCurrentPath - 1);
                }


            } else if (all_junction_objects.length > 1) {

                int possible_turns_count = 0;
                ArrayList<Integer> junction_turns = new ArrayList<>();
                String junction_names = "";

                for (int j = 0; j < all_junction_objects.length; j++) {
                    obj = mdb_get_map_object(all_junction_objects[j]);
                    // The road level of each branch is compared with the level of the incoming
                    // road.
                    int level = GLMapView.native_getRouteLevel((int) obj.id);

                    boolean possible_turn = false;
                    // A branch counts only if it exists (id not 0) and is neither the road arrived
                    // on nor the road taken.
                    if (obj.id != 0) possible_turn = true;
                    if (PreviousWay.id == obj.id) possible_turn = false;
                    if (InWay.id == obj.id) possible_turn = false;

                    cache_is_type_allowed((int) obj.type_id); // result not used here

                    int level_in = GLMapView.native_getRouteLevel(PreviousWay.id);

                    int level_diff_allowed = 2;

                    // Branches more than 2 levels apart from the incoming road are ignored. For
                    // example, level 5 against level 2 differs by 3 and is dropped.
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



                    double from_lat = PreviousWay.lat1;
                    double from_lon = PreviousWay.lon1;

                    double via_lat = PreviousWay.lat2;
                    double via_lon = PreviousWay.lon2;

                    double to_lat = InWay.lat2;
                    double to_lon = InWay.lon2;

                    // These cases reorder from, via and to so the angle is measured at the node
                    // the two ways share. All comparisons are exact on coordinates.
                    if ((PreviousWay.lat2 == to_lat)&&(PreviousWay.lon2 == to_lon)) {
						//incoming road is reversed
                        from_lat = PreviousWay.lat1;
                        from_lon = PreviousWay.lon1;

                        via_lat = PreviousWay.lat2;
                        via_lon = PreviousWay.lon2;

                        to_lat = InWay.lat1;
                        to_lon = InWay.lon1;
                    } else if ((from_lat == to_lat)&&(from_lon == to_lon)) {
                        from_lat = via_lat;
                        from_lon = via_lon;

                        via_lat = PreviousWay.lat1;
                        via_lon = PreviousWay.lon1;

                        to_lat = InWay.lat1;
                        to_lon = InWay.lon1;
                    } else if ((from_lat == InWay.lat1)&&(from_lon == InWay.lon1)) {  //if next roads is in reverse
                        if ((NextWay.lon1 == InWay.lon2)&&(NextWay.lat1 == InWay.lat2)) {
                            from_lat = PreviousWay.lat2;
                            from_lon = PreviousWay.lon2;

                            via_lat = PreviousWay.lat1;
                            via_lon = PreviousWay.lon1;
                        } else {
                            // This swaps InWay's ends in place, so the way stored below keeps the
                            // reversed orientation.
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

                    // A turn of -1 adds no direction. 501 and 502 are U-turns. 1 is straight on,
                    // which needs the branch analysis below before anything is announced.
                    int turn = calc_next_street_turn(angle);

                    if (turn != -1) {
                        if ((turn == 501)||(turn == 502)) {
                            OFRM.Log("TURN TEXT: U-TURN");
                            WorkingContext = AddDirPath(turn, PreviousWay.id, InWay.id, -1, meters, angle, "");
                        } else if (turn != 1) {
                            OFRM.Log("TURN TEXT: ");
                            WorkingContext = AddDirPath(turn, PreviousWay.id, InWay.id, -1, meters, angle, "");
                        } else {
                            // straight on: drop branches that cannot be used
                            for (int j = 0; j < junction_turns.size(); j++) {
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


                            if (junction_turns.size()>0) {
                                boolean is_turn;

                                // The same name and type ahead still count as a turn when another
                                // straight branch carries the same name and type. Otherwise
                                // continuing is not announced.
                                if (PreviousWay.name.equals(InWay.name)) {
                                    if (PreviousWay.type_id == InWay.type_id) {
                                        // a straight branch with the same name and type makes it a turn
                                        is_turn = false;
                                        for (int b = 0; b < junction_turns.size(); b++) {

                                            obj = mdb_get_map_object(junction_turns.get(b));
                                            double go_lat1 = obj.lat[obj.lat.length - 1];
                                            double go_lon1 = obj.lon[obj.lon.length - 1];

                                            double angle_r = calc_next_street_angle(PreviousWay.lat1, PreviousWay.lon1, PreviousWay.lat2, PreviousWay.lon2, go_lat1, go_lon1);

                                            // Below 44 degrees a branch is treated as straight
                                            // ahead. Between 44 and 136 degrees it is treated as a
                                            // side road.
                                            if ((Math.abs(angle_r) < 44) && InWay.name.equals(obj.name) && (InWay.type_id == obj.type_id)) {
                                                is_turn = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        // a side branch carrying the previous name
                                        boolean side_same_name = false;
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
                                    is_turn = true;
                                }

                                boolean check_lanes;
                                if (is_turn) {
                                    // a branch counts for a side by its angle size and by its sign
                                    boolean branch_left = false;
                                    boolean branch_right = false;
                                    for (int b = 0; b < junction_turns.size(); b++) {

                                        obj = mdb_get_map_object(junction_turns.get(b));
                                        // The branch's second node is used as its direction. If
                                        // that node is the junction itself, the branch is stored
                                        // reversed and its first node is used instead.
                                        double go_lat1 = obj.lat[1];
                                        double go_lon1 = obj.lon[1];
                                        if ((go_lat1 == PreviousWay.lat2) && (go_lon1 == PreviousWay.lon2)) {
                                            OFRM.Log("swapp d coordinates");
                                            go_lat1 = obj.lat[0];
                                            go_lon1 = obj.lon[0];
                                        }

                                        double angle_r = calc_next_street_angle(PreviousWay.lat1, PreviousWay.lon1, PreviousWay.lat2, PreviousWay.lon2, go_lat1, go_lon1);

                                        // Both tests run for every branch, so one branch can set
                                        // both flags, through its magnitude compared with the
                                        // chosen angle and through its sign.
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

                                    // 402 is the default keep code and 401 the alternative. Ramps
                                    // can also get 403.
                                    int keep_turn = 402;
                                    int ramp_turn = 401;
                                    if (branch_left) {
                                        boolean lanes_only;
                                        // In right-hand traffic, roads of level 4 and up use a
                                        // dead zone of plus or minus 5 degrees. Inside it nothing
                                        // is added and only lanes are checked. Further left gives
                                        // 401.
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
                                                // Leaving a ramp onto another ramp or a major road
                                                // gives code 403.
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

                                        if (!lanes_only) {
                                            WorkingContext = AddDirPath(keep_turn, PreviousWay.id, InWay.id, -1, meters, angle, "");
                                            check_lanes = false;
                                        } else {
                                            check_lanes = true;
                                        }
                                    } else if (GLMapView.native_isObjectTypeRamp(InWay.type_id)) {
                                        // Taking a ramp to the right uses 402 when no right branch
                                        // exists or when the angle is at least 40 degrees.
                                        // Otherwise it uses 401.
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
                                        int next_turn = calc_next_street_turn(next_angle);
                                        // The distance includes the skipped way, so 120 meters
                                        // plus a 35.4 meter way gives 155.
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

                                if (check_lanes) {
                                    int lanes[] = getLanesConfigArray(PreviousWay.id);
                                    List lanes_config = new ArrayList<Integer>();

                                    // lanes_cnt is read after getLanesConfigArray. A lane value of
                                    // 1 maps to 3, and any other value maps to 2.
                                    for (int i=0; i<lanes_cnt; i++) {
                                        if (lanes[i] == 1) {
                                            lanes_config.add(3);
                                        } else {
                                            lanes_config.add(2);
                                        }
                                    }

                                    // Lane guidance applies only with more than one lane. A turn
                                    // toward NextWay is added only if canDoTurn allows it and the
                                    // turn is not straight.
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

    if (WorkingContext != null) {
        // path_length grows after any path switch above, so the incoming way is counted in the new
        // path.
        WorkingContext.path_length += InWay.way_length;
        route_length += InWay.way_length;

        if (has_alarm) {
            WorkingContext.has_alarm = true;
            boolean add_alarm = true;
            // Alarms are deduplicated by object id within a path, so consecutive ways sharing one
            // alarm add it once.
            if  (WorkingContext.Alarms.size() > 0) {
                for (int i=0; i<WorkingContext.Alarms.size(); i++) {
                    if (WorkingContext.Alarms.get(i).alarm_id == MaybeAlarm.alarm_id) {
                        add_alarm = false;
                    }
                }
            }
            if (add_alarm) WorkingContext.Alarms.add(MaybeAlarm);     //adding a single alarm to set of alerts
        }

        // Speeds in km/h are divided by 3.6 to give m/s. With no typical speed, speed_limit minus
        // the adjustment is used. For example, 500 m at 50 km/h with no adjustment takes 500 /
        // 13.89, about 36 s.
        if (typical_speed == 0){
            time_to_arrive += InWay.way_length/(double) ((double)(InWay.speed_limit - typical_speed_adjust)/3.6d);
        } else {
            time_to_arrive += InWay.way_length/(double) ((double)(typical_speed)/3.6d);
        }


        // A merged middle way is not stored. The flag is cleared once consumed so the next way is
        // stored normally.
        if (!skipped_mid) {
            WorkingContext.Ways.add(InWay);
        } else {
            skipped_mid = false;
        }

        OFRM.Log("WAY: " + String.valueOf(InWay.lat1) + " " + String.valueOf(InWay.lon1) + " " + String.valueOf(InWay.lat2) + " " + String.valueOf(InWay.lon2) + " " + String.valueOf(InWay.id));

        // The path is written back only when both 1-based indexes are valid.
        if ((this.LRCurrentSegment > 0)&&(this.LRCurrentPath>0)) {
            this.Segments.get(this.LRCurrentSegment - 1).Paths.set(this.LRCurrentPath - 1, WorkingContext);     //always set path to context
        }
    }

    if (skipped_mid) {
        return 2;
    } else {
        return 0;
    }

}
}
