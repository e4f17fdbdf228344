package com.priravio.classes;

import android.content.ContentValues;
import android.location.Location;
import android.util.Log;

import androidx.collection.LongSparseArray;
import com.priravio.OFRM;
import com.priravio.views.GLMapView;
import java.util.ArrayList;

// This file shows one part of the Navigation_Route class: route lookup helpers,
// road locking and cached database access. Members used here but declared elsewhere:
//   public double getBearing(double lat1, double lon1, double lat2, double lon2)
//   public class Segment
//   public class Ways
//   public class Alarms
//   public class LanesConfig
//   public class Direction
public class Navigation_Route {
    SunriseSunsetTime ss;
    int max_objects_to_find;
    float typical_speed;
    float typical_speed_adjust;
    public static float lock_road_radius_low = 0.00039f;
    static double lastBearing = 0;
    public int lock_id_shortest;
    public int lock_id_type;

    public void SetTypicalSpeed(float speed, float adjust_speed) {
        typical_speed = speed;
        typical_speed_adjust = adjust_speed;
    }

    public double nav_distance_project_dot;

    /**
     * Projects point onto the segment lineStart-lineEnd and returns the nearest point on it. x is
     * longitude and y is latitude, treated as plane coordinates.
     */
    PointD ProjectDot(PointD point, PointD lineStart, PointD lineEnd ) {
        double dx = lineEnd.x - lineStart.x;
        double dy = lineEnd.y - lineStart.y;
        double nearx = lineStart.x;
        double neary = lineStart.y;
        double px = point.x - lineStart.x;
        double py = point.y - lineStart.y;
        double d = dx * dx + dy * dy;
        // A zero-length segment (start equals end) would divide by zero below, so the start point
        // is returned and the distance is measured to it.
        if ((d >= -1e-8d) && (d <= 1e-8d)) {
            nav_distance_project_dot = px*px + py*py;
            return new PointD(nearx, neary);
        }

        double dot = px * dx + py * dy;

        // u is the position of the projection along the segment: 0 at the start, 1 at the end.
        // Values outside [0,1] are clamped to the nearer endpoint, so the result always lies on
        // the segment.
        double u = dot / d;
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
        // The squared distance is left in nav_distance_project_dot for the caller; the caller
        // takes its square root.
        nav_distance_project_dot = dx * dx + dy * dy;
        return new PointD(nearx, neary);
    }

    public Location LockRoad(Location loc) {
        found_adequate_object = false;
        double lockLat = loc.getLatitude();
        double lockLon = loc.getLongitude();
        double lockBearing = loc.getBearing();
        // Without a fix bearing, the bearing from the last lock is used so direction matching
        // keeps working.
        if (!loc.hasBearing())
            lockBearing = lastBearing;
        // Road locking is skipped above zoom level 5, and the location is returned unchanged.
        if (GLMapView.native_get_zoom() > 5) {
            return loc;
        }
        // Result position and bearing; the input values stay unchanged for every candidate
        double outLat = lockLat;
        double outLon = lockLon;
        double outBearing = lockBearing;

        int[] res = GLMapView.native_get_objects_lonlat((float) lockLon, (float) lockLat, lock_road_radius_low);
        if (res.length > 0) {
            int i;
            // This starting value is larger than any real score, so the first valid candidate
            // always replaces it.
            double longest_shortest = 100000;
            for ( i = 0 ; i < res.length; i++ ) {
                ContentValues obj = mdb_get_object(res[i]);
                if (obj == null) continue;
                Integer o_Type = obj.getAsInteger("type_id");
                if (o_Type == null) continue;
                boolean o_allowed_type = false;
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
                    // Each consecutive pair of vertices forms one segment. An object with fewer
                    // than two points contributes nothing.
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
                        // One-way roads keep their direction, so the segment bearing is brought
                        // within 180 degrees of the travel bearing. Two-way roads may be driven
                        // either way, so the bearing is folded into a range within 90 degrees by
                        // steps of 180. Example: a segment at 350 on a two-way road with travel
                        // bearing 10 becomes 170, then -10.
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
                        int lv = 7 - GLMapView.native_getRouteLevel(res[i]);
                        // The score is the distance in degrees plus a bearing penalty of 1.2e-06
                        // per degree of difference. Example: 0.0002 away with 20 degrees of
                        // difference gives 0.0002 + 0.000024 = 0.000224.
                        double dst = Math.sqrt(nav_distance_project_dot) + Math.abs(lockBearing - object_locking_direction_bearing) * 1.2e-06;
                        // Roads with a lower route level get a larger divisor and so win more
                        // easily. Level 2 gives lv 5 and divides by 1.05.
                        dst /= (1.f + ((float) lv / 100.f));
                        // Only a strictly smaller score replaces the best one, so on a tie the
                        // earliest candidate is kept.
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

        // If no candidate qualified, the input position and bearing are written back unchanged.
        loc.setLatitude(outLat);
        loc.setLongitude(outLon);
        loc.setBearing((float) outBearing);
        // The chosen bearing is kept for the next call when the next fix has no bearing.
        lastBearing = outBearing;
        return loc;
    }

    boolean cita_flag, mgmo_flag, mgo_flag, mgoa_flag;

    /**
     * Caches is_type_allowed per object type. The cached result depends on the moving_method in
     * effect when the entry was first filled.
     */
    public boolean cache_is_type_allowed(int oType) {
        boolean oAllowed = false, found=false;
        try {
            // A busy-wait on a plain boolean flag serialises access to the cache. The check and
            // the set are separate steps, not one atomic operation.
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
            // counter is set to 15 on each new cache entry. It is not read in this code.
            TC.counter = 15;
            TC.id = oType;
            TC.result = is_type_allowed(oType);
            type_allowed_objects.put(oType, TC);
            oAllowed = TC.result;
        }
        cita_flag = false;
        return oAllowed;
    }

    LongSparseArray<TypeObjectClass> type_allowed_objects;
    LongSparseArray<MapObjectClass> map_objects;
    LongSparseArray<MDBObjectClass> mdb_objects;
    LongSparseArray<MDBObjectClass> matt_objects;
    public Map_DB mdb;

    public ContentValues mdb_get_object_attributes(long objectID) {
        while (mgoa_flag) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // If interrupted while waiting, the flag is cleared and the database is read
                // directly without the cache.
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
            // The cached value read above is always overwritten by a fresh database read, so this
            // method hits the database on every call.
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
            // Only non-null results are cached, so a missing object is queried again on every
            // call.
            if (MO.object != null)
                mdb_objects.put(objectID, MO);
            ret = MO.object;
        }
        mgo_flag = false;
        return ret;
    }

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

    public int moving_method;
    public int _CurrentSegment, _CurrentPath, _CurrentWay;
    public ArrayList<Segment> Segments;

    public class Path {
        public double path_length;
        public ArrayList<Ways> Ways;
        public ArrayList<Alarms> Alarms;
        public LanesConfig lane_assist;
        public Direction direction;
        public boolean direction_spoken = false;
        public boolean direction_immediate_spoken = false;
        public int junction_id;
        public boolean has_jcv, has_la, has_rs, has_alarm;
        public String jcv_name = "";
        public boolean is_midpoint;
    }

    public class TypeObjectClass
    {
        long id;
        boolean result;
        int counter;
    }

    public class MapObjectClass
    {
        long id;
        Map_Object object;
        int counter;
    }

    public class MDBObjectClass
    {
        long id;
        ContentValues object;
        int counter;
    }

    boolean found_adequate_object;

    boolean FindObjIDInRouteLockRoute(int ID) {
        int max_counter = 0;
        // The indices are 1-based; zero means no current segment or path.
        if ((_CurrentSegment > 0) && (_CurrentPath > 0)) {
            Path Path0 = Segments.get(_CurrentSegment - 1).Paths.get(_CurrentPath - 1);
            // The search starts one way behind the current way, to tolerate a lock that lags a
            // step. It never goes below index 0.
            int s = _CurrentWay;
            if (s > 1)
                s--;
            else
                s = 0;
            for (; s < Path0.Ways.size(); s++) {
                max_counter++;
                // The search gives up and returns false after max_objects_to_find ways. The
                // counter restarts for the later segments.
                if (max_counter > max_objects_to_find)
                    return false;
                if (ID == Path0.Ways.get(s).id)
                    return true;

            }
            max_counter = 0;
            for (int i = _CurrentSegment - 1; i < Segments.size(); i++) {
                // In every segment after the current one, the path index also starts at
                // _CurrentPath and not at 0, so earlier paths in those segments are skipped.
                for (int j = _CurrentPath; j < Segments.get(i).Paths.size(); j++) {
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
     * This is the same search as FindObjIDInRouteLockRoute, but with no limit on how many ways are
     * examined.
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
                for (int j = _CurrentPath; j < Segments.get(i).Paths.size(); j++) {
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

    public boolean is_type_allowed(int obj_type) {
        boolean resp = false;
        ContentValues cv = mdb.get_object_type(obj_type);
        OFRM.Log("obj_type:" + obj_type +"," + cv);
        if (cv != null && cv.containsKey("map_attributes_id")) {
            final String attr_id = cv.getAsString("map_attributes_id");
            if (attr_id != null) {
                // map_attributes_id is a comma-separated list. The type counts as allowed if any
                // single entry permits routing for the current moving_method.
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
}
