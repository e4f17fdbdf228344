package com.priravio.classes;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import com.priravio.OFRM;
import com.priravio.R;
import com.priravio.views.GLMapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Navigation_Route {
    Context ctx;
    public int dir_idx;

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
    }
    ComposeTurnText ComposeText;

    public ArrayList<Segment> Segments;
    public int LRCurrentSegment, LRCurrentPath;


    public class Path{
        public ArrayList<Ways> Ways;
        public ArrayList<Alarms> Alarms;
        public Direction direction;

        public boolean direction_spoken=false;
        public boolean direction_immediate_spoken=false;
        public double path_length;

        public int junction_id;
        public boolean has_jcv=false, has_la=false, has_rs=false;
        public boolean has_alarm=false;
        public String jcv_name="";
        public boolean is_midpoint=false;

        public LanesConfig lane_assist;
    }

    public class LanesConfig {
        public List<Integer> lanes_path;
        public LanesConfig(List<Integer> lanes_path) {
            this.lanes_path = lanes_path;
        }
    }

    int lanes_cnt;
    ArrayList<Integer> turns;
    SunriseSunsetTime ss;


    public void AddDirection(int turn,int junction_in_id, int junction_out_id, int junction_out_alt,int segment,int len,float rotation_angle, String direction) {

        // The direction is attached to the most recently added path of the segment, so
        // LRCurrentPath must be at least 1 when this is called.
        Path last_path=Segments.get(segment).Paths.get(LRCurrentPath-1);
        Direction new_direction=new Direction();
        new_direction.turn=turn;

        new_direction.len=len;

        // A value of -1 means there is no alternative outgoing way, so the outgoing way itself is
        // used for every lookup below.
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

        Map_Object mo_this_ways=get_map_sorted(junction_in_id);
        Map_Object mo_next_ways=get_map_sorted(junction_out_alt);
        OFRM.Log("ATTRIBS for: "+junction_out_alt+": "+ cv_next_ways.toString());

        // lanes_cnt is reset here and is expected to be set by getLanesConfigArray; if it stays 0
        // or 1, no lane assist is attached and has_la is cleared even when "C" entries were found.
        lanes_cnt=0;
        int [] lanes_tab=getLanesConfigArray(junction_in_id);

        //check for road signs
        if(cv_next_ways.containsKey("rd_signs") || cv_this_ways.containsKey("rd_signs")){
            last_path.has_rs=true;

            String rd_signs;
            if(cv_next_ways.containsKey("rd_signs"))
                rd_signs=cv_next_ways.getAsString("rd_signs");
            else
            if(cv_this_ways.containsKey("rd_signs"))
                rd_signs=cv_this_ways.getAsString("rd_signs");
            else
                rd_signs="";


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
                // If rd_signs has no "T", T is -1 and substring throws, because the check above
                // also lets E or O alone through.
                str_cut = rd_signs.substring(T); //cut string at T
                // The loop is capped at 500 passes so it ends even when no separator is found,
                // since str_cut is then never shortened.
                for (int cnt = 0; cnt < 500; cnt++) { //read data

                    if(str_cut.equals("")) break;
                    int ti1=str_cut.indexOf(";");
                    int ti2=str_cut.indexOf(",");
                    //separator found?
                    if((ti2!=-1))
                        ti1=str_cut.indexOf(",");

                    // A separator at position 0 leaves str_cut unchanged, so the remaining passes
                    // repeat without adding labels.
                    if (ti1 > 0) { //more than 0 chars in str

                        // The first character of each chunk is dropped, so only the first label
                        // has its "T" removed, and later labels lose their own first character.
                        String sign=str_cut.substring(1,ti1);
                        str_cut=str_cut.substring(ti1+1).trim();
                        road_labels.add(sign);//save to arrayList
                    }
                }

                String ss="";
                for(int idx=0;idx<road_labels.size();idx++) {
                    ss += " "+road_labels.get(idx);
                }
                OFRM.Log("SIGN: "+ss+ " "+turn);
                new_direction.sign_labels=road_labels;
            }
        }

        // Check for rstr in this way
        if(cv_this_ways.containsKey("rstr")){
            String rstr_found=cv_this_ways.getAsString("rstr");
            OFRM.Log("RSTRS Found: "+rstr_found);
            // Restrictions are separated by "|" and their arguments by ";", e.g.
            // "I12,13;C1,2;J|I14" holds two restrictions.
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
                            // The match is a substring test on the decimal id, so way 12 also
                            // matches an entry reading 123.
                            if(entry_way[k].contains(String.valueOf(junction_out_alt)))
                                found_next_way=true;
                        }

                    }


                }


                // Lane ("C") and junction view ("J") entries only apply when the same restriction
                // names the outgoing way in an "I" entry.
                if(found_next_way==true)
                    try {
                        for (int j = 0; j < tabs_args.length; j++) {
                            //check if this way has lanes info
                            if (tabs_args[j].contains("C") && found_next_way==true) {
                                String s1=tabs_args[j];
                                // Each comma-separated entry is read by its first character as a
                                // 1-based lane number, e.g. "2x" marks lanes_tab[1]; lane numbers
                                // above 9 cannot be expressed this way.
                                String[] lanes_str24 = s1.substring(1).split(",");
                                OFRM.Log("RSTR C found: " + junction_in_id + ": " + s1);
                                last_path.has_la=true;
                                for (int k = 0; k < lanes_str24.length; k++) {
                                    int idx = Integer.valueOf(lanes_str24[k].substring(0, 1));
                                    // A lane number larger than the lane table, or a non-digit
                                    // first character, throws and is swallowed by the catch below,
                                    // leaving the remaining entries of this restriction
                                    // unprocessed.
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

        // Marked lanes are encoded as 3 and the other lanes as 2, one entry for each of the
        // lanes_cnt lanes.
        final List<Integer> lanes_path = new ArrayList<>();
        for(int i=0;i<lanes_cnt;i++){
            if(lanes_tab[i]==1)
                lanes_path.add(3);
            else
                lanes_path.add(2);
        }

        //lanes present
        if(lanes_cnt>1) {
            last_path.lane_assist=new LanesConfig(lanes_path);
            for (int i = 0; i < lanes_path.size(); i++)
                OFRM.Log("lanes: " + lanes_path+ " " + mo_this_ways.name);
        }
        else
            last_path.has_la=false;

        String direction_full_text="";


        if(turn==4){
            direction_full_text=ComposeText.DoComposeTurnText(turn, len,"",0,0);
        }else
        if(turn==3){ //midpoint case
            direction_full_text=ComposeText.DoComposeTurnText(turn, len,"",0,0);
        }else
        if((turn>=0 && turn<=2)||(turn==201) || (turn==202) ||(turn==101)||(turn==102)) { //left right turns

            // Whatever precedes "{" and the character after it are removed from the next street
            // name before it is spoken.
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
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",(int)Math.round(rotation_angle),0);
        else if(turn==303) //roundabout midexit
            direction_full_text=ComposeText.DoComposeTurnText(turn, len, "",(int)Math.round(rotation_angle),0);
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
        int [] junctions1=GLMapView.native_get_object_junctions(junction_in_id);
        int [] junctions2=GLMapView.native_get_object_junctions(junction_out_alt);

        // Every shared junction overwrites the previous one, so the last common id found wins; -1
        // is kept when the ways share none.
        if(mo_this_ways!=null && mo_next_ways!=null) {
            for(int i=0;i<junctions1.length;i++)
                for(int j=0;j<junctions2.length;j++)
                    if(junctions1[i]==junctions2[j]) {
                        junction_id_checked = junctions1[i];
                        OFRM.Log("JUNCTION ID for " + mo_this_ways.name + ", " + mo_next_ways.name + " is " + junction_id_checked);
                    }
        }

        last_path.junction_id=junction_id_checked;

        // Each direction gets a sequential file name, e.g. dir0.wav and dir1.wav, from the counter
        // that is advanced at the end of this method.
        new_direction.direction_filename="dir"+dir_idx+".wav";
        Uri directoryUri = Uri.fromFile(new File(OFRM.Path+"/"));

        // Audio is generated only for the first two directions of the route, and only when the UI
        // language maps to 1.
        if(dir_idx<=1) {
            if (OFRM.localeStr_to_int(OFRM.UILang) == 1)
                GenDirFile(direction_full_text, new_direction.direction_filename);
        }

        last_path.direction=new_direction;

        // The path is written back into the same slot it was read from.
        Segments.get(segment).Paths.set(LRCurrentPath-1,last_path);
        dir_idx++;

    }

    /**
     * Maps an angle in degrees to a turn code: 1 straight, 101/2/102 right, slight/full/sharp, and
     * 201/0/202 the same for left. The code is -1 between 165 and 195 degrees on either side.
     */
    public int calc_next_street_turn_mandatory (double current_turn_angle){

        //CHECK NEXT TURN
        int ret_turn=-1;

        //angle > 0 turn right
        //angle < 0 turn left

        if(current_turn_angle<20 && current_turn_angle>-20)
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
     * Uses the same codes as calc_next_street_turn_mandatory, but the slight band ends at 56
     * degrees instead of 75, so 60 gives a full turn here and a slight turn there.
     */
    public int calc_next_street_turn_roundabout (double current_turn_angle){

        //CHECK NEXT TURN
        int ret_turn=-1;

        //angle > 0 turn right
        //angle < 0 turn left
        if(current_turn_angle<20 && current_turn_angle>-20)
            ret_turn=1;
        else if((current_turn_angle>=20 && current_turn_angle<56) || (current_turn_angle<=(0-264) && current_turn_angle>(20-360)))
            ret_turn=101; //right
            //angle > 0
        else if((current_turn_angle>=56 && current_turn_angle<105)|| (current_turn_angle<=(105-360)&& current_turn_angle>(0-264)))
            ret_turn=2; //full right
        else if((current_turn_angle>=105 && current_turn_angle<165) || (current_turn_angle<=(165-360)&& current_turn_angle>(105-360)))
            ret_turn=102; //sharp right

        else if((current_turn_angle>=(0-165) && current_turn_angle<(0-105))||(current_turn_angle>=(360-165) && current_turn_angle<(360-105)))
            ret_turn=202; //sharp left
            //angle < 0
        else if((current_turn_angle>=(0-105) && current_turn_angle<(0-56)) || (current_turn_angle>=(360-105) && current_turn_angle<264))
            ret_turn=0; //full left
        else if((current_turn_angle>=(0-56)&& current_turn_angle<(0-20))||(current_turn_angle>=264&& current_turn_angle<(360-20)))
            ret_turn=201; //left


        if(ret_turn==-1) {
            OFRM.Log("TURN ANGLE: "+ ret_turn);
        }

        return ret_turn;
    }

    /**
     * Returns the raw difference of the two vector headings in degrees, not wrapped, so the result
     * may lie anywhere from -360 to 360.
     */
    public double calc_angle_tvo_vectors (double x1,double y1,double x2,double y2,double x3,double y3,double x4,double y4) {
        double angle1 = (Math.atan2(y2 - y1, x2 - x1));
        double angle2 = (Math.atan2(y4 - y3, x4 - x3));
        //in degrees
        double alt_angle_degrees = ((angle2 - angle1) * 180) / Math.PI;
        return alt_angle_degrees;
    }

    public double calc_angle_tvo_vectors_sign (double x1,double y1,double x2,double y2,double x3,double y3,double x4,double y4) {
        double angle1 = (Math.atan2(y2 - y1, x2 - x1));
        double angle2 = (Math.atan2(y4 - y3, x4 - x3));
        //in degrees
        double angle=angle2-angle1;
        // Shifting by a full turn brings the difference into -180..180, so 350 degrees becomes
        // -10.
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
    public double calc_angle_three_points (double x1,double y1,double x2,double y2,double x3,double y3) {
        // Both atan2 calls swap their arguments, giving angles measured from the y axis, and the
        // second vector points from the third point back to the middle one.
        double angle1 = (Math.atan2(x2 - x1, y2 - y1));
        double angle2 = (Math.atan2(x2 - x3, y2 - y3));
        //in degrees
        double alt_angle_degrees = ((angle2 - angle1) * 180) / Math.PI;
        return alt_angle_degrees;
    }

    /**
     * The result depends on getDifference, which is kept apart from the plain subtraction in
     * calc_next_street_angle.
     */
    public double calc_next_street_angle_testing(double x1,double y1,double x2, double y2, double x3, double y3){
        //function to compute the angle of three nodes.
        double angle1=getBearing(x1,y1,x2,y2);
        double angle2=getBearing(x2,y2,x3,y3);
        double difference_angle=getDifference(angle1,angle2);
        return difference_angle;
    }

    public double calc_next_street_angle(double x1,double y1,double x2, double y2, double x3, double y3) {
        //function to compute the angle of three nodes.
        double angle1=getBearing(x1,y1,x2,y2);
        double angle2=getBearing(x2,y2,x3,y3);
        // The difference is not wrapped, so the callers' turn classifiers accept both the direct
        // and the 360-shifted range.
        return angle2-angle1;
    }


    /**
     * The direction is attached to the current last path before a new path is opened, and the path
     * that is returned is the newly added one. The direction argument is ignored and an empty
     * string is passed instead.
     */
    public Path AddDirPath(int turn, int junction_in_id, int junction_out_id, int junction_out_alt, int len, double rotation_angle, String direction) {
        AddDirection(turn,junction_in_id,junction_out_id,junction_out_alt,LRCurrentSegment-1,len,(float)rotation_angle,"");
        AddNewPath(LRCurrentSegment-1);
        return Segments.get(LRCurrentSegment-1).Paths.get(LRCurrentPath-1);
    }
}
