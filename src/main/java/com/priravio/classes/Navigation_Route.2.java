package com.priravio.classes;

import android.content.ContentValues;
import android.location.Location;

import androidx.collection.LongSparseArray;
import com.priravio.OFRM;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds a route as segments, then paths, then ways, together with the live navigation state.
 */
public class Navigation_Route {

//class variables
	public ArrayList<Segment> Segments;
	
	public int 	_CurrentWay,_CurrentPath,_CurrentSegment;
	public int LRCurrentWay,LRCurrentPath,LRCurrentSegment;

	ArrayList<Integer> 	turns;
	ArrayList<Integer>	change_id;
	
	/**
	 * A segment holds an ordered list of paths.
	 */
	public class Segment
	{
		public float percent_beg=0.0f;
		public double segment_length;
		public ArrayList<Path> 	Paths;
	}
	
	/**
	 * A path is the stretch up to a junction. It carries its ways, its alarms and its guidance
	 * data.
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
		 * These flags record whether the direction for this path has already been spoken, so it is
		 * not announced twice.
		 */
		public boolean direction_spoken=false;	public boolean direction_immediate_spoken=false; //direction spoken data

		public boolean has_jcv=false;  public boolean has_la=false; public boolean has_rs=false; public boolean has_alarm=false;

		public String jcv_name="";
		public boolean is_midpoint=false;
	}
	
	/**
	 * One piece of road from (lat1, lon1) to (lat2, lon2).
	 */
	public class Ways    //a building block for a route
	{
		public int id;
		public int type_id;
		public String name;
		public double lat1,lon1;      //coordinates for beginning and ending nodes
		public double lat2,lon2;
		
		public double way_length;     //the length of this section. 
		
		public int speed_limit;
		public int num_lanes;
		
		public boolean is_tunnel; 
	}
	
	public class Alarms
	{
		public int alarm_type;
		public String alarm_name;
		public String alarm_details;
		public double alarm_lat;
		public double alarm_lon;
		public long alarm_id;
		public int alarm_meters;
		public int alarm_direction;
		public int alarm_speed;
		public boolean alarm_activated;	
	}
	
	public String TurnText,TurnNearText,TurnImmediateText,AlarmText,TurnTextFileName;
	
	public void initSunsetSunrise(Location location) {
		final TimeZone tz = TimeZone.getDefault();
		final int gmtOffset = tz.getRawOffset();

		// Integer division drops any part hour, so a raw offset of 19800000 ms (+5:30) becomes 5.
		// getRawOffset also leaves out daylight saving time.
		final int gmtInHoursOffset = gmtOffset/1000/3600;

		Date d = new Date();

		// The offset is passed negated here and added back to the results below, so both steps
		// must keep the same sign convention.
		if (location!=null)
			ss = new SunriseSunsetTime(location.getLatitude(), location.getLongitude(), d, -gmtInHoursOffset);
		else
			ss = new SunriseSunsetTime(42.65497, 23.28432, d, -gmtInHoursOffset);

		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		// The sunrise and sunset times are shifted by whole hours only, so they match
		// gmtInHoursOffset and not the exact zone offset. For example, an offset of +2 h adds
		// 7200000 ms.
		time_Sunrise = ss.getSunrise().getTime() + gmtInHoursOffset * 3600 * 1000;
		time_Sunset = ss.getSunset().getTime() + gmtInHoursOffset * 3600 * 1000;
		sunriseDate = f.format(time_Sunrise);
		sunsetDate = f.format(time_Sunset);

	}

	/**
	 * This resets trip statistics, timers, distances and the sound queue. It keeps the current
	 * position, the route indices and the route lists, so a route that is already built survives.
	 */
	public void ClearVarsNoNav() {
		map_objects.clear();
		mdb_objects.clear();
		matt_objects.clear();
		type_allowed_objects.clear();
		OFRM.soundQ.clear();
		time_s = 0.0f;

		route_length = 0.0f;

		time_to_arrive = 0.0f;
		time_to_arrive_to_mid_point = 0.0f;
		time_start_navigation = 0.0f;
		typical_speed = 0.0f;
		typical_speed_adjust = 0.0f;

		// -500 lies outside every valid latitude, longitude and bearing, so it marks that there is
		// no previous fix yet.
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

		// After a reset the position starts locked to the road.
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
	 * This is the full reset. It runs ClearVarsNoNav first, then drops the route itself (segments,
	 * turns, linear route, public transport) and every index into it.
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
		// Timing restarts from the moment of the reset, not from the first fix.
		first_time = System.currentTimeMillis();
		last_good_time = System.currentTimeMillis();
		first_good_position = false;
		
		// Both the build counters (LR*) and the navigation position (_Current*) restart at 0, so
		// after this call no index points into the cleared lists.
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

		// -1 means no turn is pending.
		pending_turn = -1;
		pending_turn_near_len = -1;
		pending_turn_near=-1;

		out_of_route=false;
		current_route_straight=false;
		current_route_straight_segment=0;

		linearRoute.clear();
		// Segments, turns and change_id must already exist; they are cleared here, not created.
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
	double		Distance(double lat1, double lon1, double lat2, double lon2)
	{
		final int R = 6371*1000; //meters
		double arc1 = 0.0f;
		lon1 = Math.toRadians(lon1);
		lat1 = Math.toRadians(lat1);
		lon2 = Math.toRadians(lon2);
		lat2 = Math.toRadians(lat2);

		double dLat = lat2 - lat1;
		double dLon = lon2 - lon1;

		double a = Math.sin(dLon/2) * Math.sin(dLon/2) +
				Math.cos(lon1) * Math.cos(lon2) * Math.sin(dLat/2) * Math.sin(dLat/2);
		arc1 = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

		double d = R * arc1;

		return d;
	}
	
	public void SetDestinationAltitude(float alt)
	{
		destination_alt=alt;
		OFRM.Log("Destination altitude: "+alt);
	}
	
	public double getBearing(double lat1,double lon1,double lat2,double lon2)
	{
		double radLat1 = radians(lat1);
        double radLon1 = radians(lon1);
        double radLat2 = radians(lat2);
        double radLon2 = radians(lon2);
 
		double dLon = radLon2 - radLon1;
 
		// This is the latitude difference on a Mercator projection, ln(tan(lat/2 + pi/4)), so the
		// result is a rhumb-line bearing rather than a great-circle one.
		double y = Math.log( Math.tan (radLat2*0.5+Math.PI*0.25) / Math.tan(radLat1*0.5+Math.PI*0.25));
		double x = dLon;
		// Longitude jumps of more than pi are wrapped to the shorter way round the antimeridian.
		// For example, going from 179 to -179 gives dLon = -358 degrees, and x becomes +2 degrees.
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
		// atan2 returns -180..180 degrees, and this maps it into 0..360, so -90 becomes 270.
		brng = (brng + 360) % 360;
 
		return brng;
	}
	
	public void AddNewPath(int s)
	{ 
		if(Segments.get(s).Paths == null)
			Segments.get(s).Paths.clear();
		
		Path tmpPath=new Path();
		ArrayList<Ways> w = new ArrayList<>();
		ArrayList<Alarms> a = new ArrayList<>();
		tmpPath.Ways=w;
		tmpPath.Alarms=a;

		// LRCurrentPath counts the paths added in the current segment. AddNewSegment resets it to
		// 0.
		LRCurrentPath++;
		Segments.get(s).Paths.add(tmpPath);
	}

	public int[] getLanesConfigArray(int ObjectID)
	{ContentValues attrs = mdb_get_object_attributes(ObjectID);
		// the "lanes" attribute holds two comma separated counts: forward lanes, reverse lanes

		if (attrs.containsKey("lanes")) {
			String values = attrs.getAsString("lanes");
			// The value must hold at least two comma separated parts, because elements[1] is read
			// below.
			String[] elements = values.split(",");
			int lane_cnt=0;

			OFRM.Log("Lanes config: "+values);
			int lane_cnt_f=0;
			// A "0" part is not parsed and its count stays 0.
			if (!elements[0].equals("0")) {
				lane_cnt_f = Integer.valueOf(elements[0]);
				OFRM.Log("lane_cnt_f: "+Integer.valueOf(lane_cnt_f).toString());
			}
			int lane_cnt_r=0;
			if (!elements[1].equals("0")) {
				lane_cnt_r = Integer.valueOf(elements[1]);
				OFRM.Log("lane_cnt_r: "+Integer.valueOf(lane_cnt_r).toString());
			}

			// The reverse count is used when the object is stored in reverted order.
			if (get_reverted_sorted(ObjectID))
				lane_cnt=lane_cnt_r;
			else
				lane_cnt=lane_cnt_f;

			if (lane_cnt==0 && lane_cnt_f>0) //reversed with no reverse lanes: fall back to the forward count
				lane_cnt=lane_cnt_f;

			lanes_cnt=lane_cnt;
		}
		// lanes_cnt is a field. When the object has no "lanes" attribute, the array is sized from
		// the count left by the previous call, or 0 at first.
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

			// split takes a regex, so the pipe is escaped. An unescaped "|" would split between
			// every character.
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
					 	// substring(1) drops the first character of the clause before the comma
					 	// list is read.
					 	String[] ways=clauses[j].substring(1).split(","); //skip I and get the list inside
						for (int k=0;k<ways.length;k++)
							if (ways[k].contains(String.valueOf(trid)))
								rv=true;
					}
				}
			}

		}
		return rv;
	}

	public void AddNewSegment()
	{
		if(Segments == null)
			Segments.clear();
		
		Segment tmpSeg=new Segment();	
		ArrayList<Path>					p = new ArrayList<>();
		tmpSeg.Paths=p;
				
		// LRCurrentSegment counts the segments added. The path counter restarts, so path numbers
		// are counted per segment.
		LRCurrentSegment++;
		LRCurrentPath=0;
		Segments.add(tmpSeg);
		
	}
	
	public void GenDirFile(String text,String fname) {
		int exists=-1;
		String md5=OFRM.HashVoice(text);
		// Texts are matched by their voice hash, so the same text is queued only once, whatever
		// file name it comes with.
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
		activate_rendering = true;
		// A Thread can be started only once, so start is called only while render_running is
		// false.
		if(!render_running)
		{
			rpthr.start();
		}
		
	}
	
	
	public int dir_idx;
	public String next_street_crossing;
	public String current_street_name; //current way name
	public double distance_to_end_way,distance_to_end_path,distance_to_end_segment,distance_to_end_route;
	public double off_time_to_end_way,off_time_to_end_path,off_time_to_end_segment,off_time_to_end_route;
	double predict_lat,predict_lon;
	public double allowed_speed,allowed_speed_exploring;
	public String sunriseDate,sunsetDate;
	public long time_Sunrise,time_Sunset;
	public double time_to_end_route,time_to_end_path,time_of_arrival;	public String formatted_time_to_end_route,formatted_time_of_arrival,formatted_time_of_arrival_to_mid_point;
	public double time_navigating_move,time_navigating_stop,time_navigating_total;
	public double time_start_navigation;
	double last_good_time;
	public double time_shown_jcv,time_shown_la;
	public int shown_jcv_1000, shown_jcv_300,said_turn_2000;

	public boolean shown_la,lock_road;

	double time_s;
	public double vertical_distance_to_end_route,vertical_speed_to_end_route;

	public double immediate_speed,max_speed,average_speed,average_speed_stops,immediate_vertical_speed;
	public double movement_direction_angle,smooth_movement_direction_angle;
	float typical_speed,typical_speed_adjust;
	public long update_position_step;

	public double current_lat,current_lon,current_alt;
	double prev_lat,prev_lon,prev_alt,last_known_lat,last_known_alt,last_known_lon, prev_bearing;
	boolean last_time_oor_warning;
	double time_ms,prev_time_ms,distance_travelled;
	public double first_time;

	public int number_from_right,number_from_left;	 //building numbers

	public boolean out_of_route;

    public boolean current_route_straight;
	public int current_route_straight_segment;

	public ArrayList<LinearSegment> linearRoute;

	ArrayList<PubTransportClass> pub_transport;
	ArrayList<PubTransportClass> full_pub_transport;

	double time_to_arrive;
	public double time_to_arrive_to_mid_point;
	double route_length;

	public int pending_turn;
	public int pending_turn_near_len,pending_turn_near;

	public boolean first_good_position;
	double distance_from_begin; //the distance travelled from the beginning of the route.

	double destination_alt;

	public boolean using_public_transport;
	boolean to_from_public_transport;
	public long last_tunnel_id,last_used_tunnel_id;

	public int roundabout_exits;

	public boolean roundabout_inside;
	public int roundabout_entry_index;
	public int roundabout_entry_id,roundabout_entry_prev_id;

	public boolean skipped_mid;

	public boolean ramp_entered;

	int lanes_cnt;

	public boolean activate_rendering, render_running;

	LongSparseArray<TypeObjectClass> type_allowed_objects;
	LongSparseArray<MapObjectClass> map_objects;
	LongSparseArray<MDBObjectClass> mdb_objects;
	LongSparseArray<MDBObjectClass> matt_objects;

	SunriseSunsetTime ss;
	public Thread rpthr;

}
