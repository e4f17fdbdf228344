package com.priravio.classes;
import android.content.Context;
import android.util.Log;

import androidx.collection.LongSparseArray;
import com.priravio.OFRM;
import com.priravio.views.GLMapView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Navigation_Route {
    SunriseSunsetTime ss;
    public ArrayList<Segment> Segments;
    public int LRCurrentSegment;
    public int LRCurrentPath;
    public double time_start_navigation;
    public boolean skipped_mid;

    ArrayList<Integer> turns;
    ArrayList<Integer> change_id;

    class PubTransportClass {
        public long stop_id = 0;
        public ArrayList<String> lines = new ArrayList<String>();
        public String use_line = "";
    }

    ArrayList<PubTransportClass> pub_transport;
    ArrayList<PubTransportClass> full_pub_transport;

    LongSparseArray<Boolean> tmp_map_reverted;
    LongSparseArray<Map_Object> tmp_map_objects;
    int last_tmp_added_id;

    int glb_segments_idx;
    int glb_paths_main;

    Map_Object lr_buf;
    double lr_percent_lon1, lr_percent_lon2;
    double lr_percent_lat1, lr_percent_lat2;
    public boolean lr_percent_added;
    double lr_perc;

    Context ctx;
    public Map_DB mdb;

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

    boolean get_reverted_sorted(int id) {
        // Reports false both for ids never recorded and for ids stored without reversal, so
        // callers cannot tell a missing way from a forward one.
        boolean objSorted = tmp_map_reverted.get(id) != null ? tmp_map_reverted.get(id) : false;
        return objSorted;
    }

    Map_Object get_map_sorted(int id) {
        return tmp_map_objects.get(id);
    }

    boolean get_map_sorted_exists(int id) {
        Map_Object objSorted = tmp_map_objects.get(id);
        return objSorted != null;
    }

    /**
     * Only the first entry per id is kept; a later call for the same id is logged and ignored, so
     * an earlier orientation wins and last_tmp_added_id stays on the earlier id.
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

    void PreProcessLines() {
        // lines of the first stop, narrowed to those shared by every stop
        ArrayList<String> linez = pub_transport.get(0).lines;

        for (int i = 0; i < pub_transport.size(); ++i) {
            PubTransportClass tmp2 = pub_transport.get(i);

            for (int j = 0; j < linez.size(); ++j) {
                if (!tmp2.lines.contains(linez.get(j))) {
                    // Removing at j shifts the next element into slot j, so j is stepped back to
                    // recheck that slot. This edits the first stop's own list in place, since
                    // linez is that list and not a copy.
                    linez.remove(j);
                    j--;
                }
            }

            // An empty intersection means no single line serves every stop seen so far; the stop
            // id is recorded instead of a line.
            if (linez.size() == 0)
                change_id.add((int) pub_transport.get(i).stop_id);
            else {
                String newz = linez.get(0);
                tmp2.use_line = newz;
                // Index 0 is fetched again on every pass, so full_pub_transport receives the same
                // first-stop object each time, with use_line overwritten.
                PubTransportClass tmp = pub_transport.get(0);
                tmp.use_line = newz;

                pub_transport.set(i, tmp2);
                full_pub_transport.add(tmp);
            }
        }
    }

    void PreProcessPubTransport(Route route) {
        pub_transport = new ArrayList<>();
        pub_transport.clear();
        // Becomes true once a public transport stop has been collected; the next connector then
        // closes the group, processes its lines and resets for a new group.
        boolean first = false;
        for (int w = 0; w < route.waypoints.size() - 1; ++w) {
            for (int i = 0; i < route.waypoints.get(w).route_segment.length; ++i) {
                long object_id = route.waypoints.get(w).route_segment[i];
                Map_Object mo = mdb_get_map_object(object_id);
                int obj_id = (int) mo.type_id;
                if (GLMapView.native_isObjectTypePublicTransport(obj_id)) {
                    PubTransportClass new_stop = new PubTransportClass();
                    new_stop.stop_id = object_id;
                    // Stop names hold line names separated by ';', e.g. "12;34" gives lines "12"
                    // and "34".
                    String[] splitz = mo.name.split(";");
                    for (int q = 0; q < splitz.length; ++q) {
                        new_stop.lines.add(splitz[q]);
                    }

                    pub_transport.add(new_stop);
                    first = true;
                } else if (first && GLMapView.native_isObjectTypeConnector(obj_id)) {
                    PreProcessLines();
                    pub_transport.clear();
                    first = false;
                }

            }
        }
    }

    public boolean RearrangeIDs(Route route) {
        for (int w = 0; w < route.waypoints.size() - 1; ++w) {
            // Index of the final way; the pairwise loop stops one short, so this way is placed
            // after the loop unless the last pair already consumed it.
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

                // Unboxing mo.type_id happens before the null check below, so a null mo fails here
                // rather than returning false.
                Integer type_id = (int) mo.type_id;
                if (mo == null || mo2 == null)
                    return false;

                if (mo.lat == null || mo2.lat == null)
                    return false;

                if (mo.lat.length == 0 || mo2.lat.length == 0)
                    return false;

                // orient neighbouring ways so that they join end to start
                boolean same_start = mo.lat[0] == mo2.lat[0];
                boolean cross_start = mo.lat[0] == mo2.lat[mo2.lat.length - 1];
                boolean same_end = mo.lat[mo.lat.length - 1] == mo2.lat[mo2.lat.length - 1];

                // When the first way starts where the second ends, both are reversed and stored;
                // idx then jumps past the second way, since it is already placed.
                if (cross_start) {
                    Map_Object tmp = swapCoords(m_id1);
                    Map_Object tmp2 = swapCoords(m_id2);

                    add_map_object(m_id1, tmp, true);
                    add_map_object(m_id2, tmp2, true);

                    ++idx;

                    // If the skipped-over way was the last one, per_last stops the trailing way
                    // from being added again.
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

            if (!per_last) {
                int m_id1 = route.waypoints.get(w).route_segment[last_id];
                Map_Object mo = mdb_get_map_object(m_id1);

                // The final way is oriented against the most recently stored way; with nothing
                // stored yet, it is left unrecorded.
                if (tmp_map_objects.size() > 0) {
                    Map_Object mo2 = get_map_sorted(last_tmp_added_id);

                    boolean same_end = mo.lat[mo.lat.length - 1] == mo2.lat[mo2.lat.length - 1];
                    if (same_end) {
                        Map_Object tmp = swapCoords(m_id1);
                        add_map_object(m_id1, tmp, true);
                    } else
                        add_map_object(m_id1, mo, false);
                }
            }
        }
        return true;
    }

    public void process_path(Route route, int w, int p, int p_size) {
        int wp_id = route.waypoints.get(w).route_segment[p];
        int next_wp_id = wp_id;
        if (p < p_size - 1) {
            next_wp_id = route.waypoints.get(w).route_segment[p + 1];
        }

        // Reads the way as stored by RearrangeIDs; ways not stored there are logged and skipped.
        lr_buf = get_map_sorted(wp_id);

        if (lr_buf == null) {
            OFRM.Log("OOPS: null for " + wp_id);
            return;
        }

        int max_speed = lr_buf.maxspeed;
        if (GLMapView.native_isIDLegalSpeed(wp_id))
            max_speed = GLMapView.native_getMaxSpeed(wp_id);

        for (int k = 0; k < lr_buf.lat.length - 1; ++k) {
            // A reversed way is rebuilt from the database in reversed order on every step; it must
            // match the orientation chosen by RearrangeIDs.
            if (get_reverted_sorted(wp_id)) {
                lr_buf = swapCoords(wp_id);
            }

            double tmp_lat1 = lr_buf.lat[k];
            double tmp_lon1 = lr_buf.lon[k];

            double tmp_lat2 = lr_buf.lat[k + 1];
            double tmp_lon2 = lr_buf.lon[k + 1];

            // On the first way of a leg with a start cut, the step holding the start coordinate
            // begins at that coordinate instead. Either axis being in range is enough.
            if (lr_perc != 0 && p == 0 && !lr_percent_added) {
                if (isBetween(tmp_lat1, tmp_lat2, lr_percent_lat1) ||
                        isBetween(tmp_lon1, tmp_lon2, lr_percent_lon1)) {
                    tmp_lat1 = lr_percent_lat1;
                    tmp_lon1 = lr_percent_lon1;
                    lr_percent_added = true;
                }
            }

            // On the last way of a leg, the step holding the next waypoint ends there and the walk
            // of this way stops; both axes must be in range.
            if (p == p_size - 1 && w < route.waypoints.size() - 1) {
                // Waypoint coordinates are stored as integers scaled by 1e7, e.g. 557512345
                // becomes 55.7512345 degrees.
                lr_percent_lat2 = (double) ((double) route.waypoints.get(w + 1).lat / 1e7);
                lr_percent_lon2 = (double) ((double) route.waypoints.get(w + 1).lon / 1e7);

                if (isBetween(tmp_lat1, tmp_lat2, lr_percent_lat2) && isBetween(tmp_lon1, tmp_lon2, lr_percent_lon2)) {
                    lr_percent_lat2 = (double) ((double) route.waypoints.get(w + 1).lat / 1e7);
                    lr_percent_lon2 = (double) ((double) route.waypoints.get(w + 1).lon / 1e7);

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

    public int DoLoadRoute(Route route) {
        // Progress lives in glb_segments_idx and glb_paths_main, so the loop resumes from where
        // those fields stand. The last waypoint only ends the final leg and starts none.
        while (glb_segments_idx + 1  < route.waypoints.size())
        {
            // A null route_segment does not advance glb_segments_idx, so this loop would not end.
            if (route.waypoints.get(glb_segments_idx).route_segment== null)
                continue;

            int p_size = route.waypoints.get(glb_segments_idx).route_segment.length;
            while (glb_paths_main < p_size) {
                process_path(route, glb_segments_idx, glb_paths_main, p_size);
                glb_paths_main++;
            }
            glb_paths_main = 0;

            // An end-of-segment direction is added between legs, never after the final leg; its
            // length is that of the current last path.
            if (glb_segments_idx < route.waypoints.size() - 2) {
                AddDirection(3, 0, 0, -1, glb_segments_idx, (int) Math.round(Segments.get(LRCurrentSegment - 1).Paths.get(LRCurrentPath - 1).path_length),
                        0, "");
                OFRM.Log("WAY: -------- END SEGMENT -------------");
            }

            glb_segments_idx++;

            if (glb_segments_idx < route.waypoints.size()-1) {
                AddNewSegment();
                AddNewPath(LRCurrentSegment - 1);

                // The cut percent comes from the next waypoint, while the start coordinate comes
                // from the current one.
                lr_perc = route.waypoints.get(glb_segments_idx + 1).percent;
                lr_percent_lon1 = 0;
                lr_percent_lon2 = 0;
                lr_percent_lat1 = 0;
                lr_percent_lat2 = 0;

                if (lr_perc != 0.0f) {
                    lr_percent_lon1 = (double) ((double) route.waypoints.get(glb_segments_idx).lon / 1e7d);
                    lr_percent_lat1 = (double) ((double) route.waypoints.get(glb_segments_idx).lat / 1e7d);
                }

                lr_percent_added = false;
            }
        }

        // Failures in maneuver upload or elevation lookup are printed and skipped, so the route
        // still loads.
        try {
            if (turns.size() > 0) {
                GLMapView.native_add_route_maneuvers(toIntArray(turns));
                GLMapView.native_force_update();
            }

            if (lr_buf != null) {
                // Destination altitude is taken at the last point of the last way processed.
                float percent_alt = GLMapView.native_get_elevation((float) lr_buf.lat[lr_buf.lat.length - 1], (float) lr_buf.lon[lr_buf.lon.length - 1]);
                SetDestinationAltitude(percent_alt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        long sec_ = System.currentTimeMillis();

        // The arrival direction and start time are set only when at least one segment and path
        // exist, since the lengths are read from index -1 otherwise.
        if (Segments.size() > 0 && LRCurrentSegment > 0 && LRCurrentPath > 0) {
            AddDirection(4, 0, 0, -1, Segments.size() - 1, (int) Math.round(Segments.get(LRCurrentSegment - 1).Paths.get(LRCurrentPath - 1).path_length),
                    0, "");
            this.time_start_navigation = System.currentTimeMillis();
        }
        return 1;
    }

}
