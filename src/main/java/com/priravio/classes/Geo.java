/*
 * Computes the great-circle distance in meters between two points on a sphere of radius 6371 km,
 * using the haversine formula.
 */
package com.priravio.classes;

public class Geo {
    /**
     * Arguments are longitude before latitude, in degrees. For example, (0,0) to (1,0) is 1° of
     * longitude at the equator: c ≈ 0.0174533 rad, giving about 111195 m.
     */
    public static double Distance(double lon1, double lat1, double lon2,
                                  double lat2) {
        double R = 6371000; // earth radius in meters

        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);


        double la1 = Math.toRadians(lon1);
        double la2 =     Math.toRadians(lon2);

        double deltaPhi = (phi2 - phi1 );
        double deltaLamda =  (la2 - la1);

        double   a = Math.sin(deltaPhi / 2) * Math.sin(deltaPhi / 2)
                + Math.cos(phi1 ) * Math.cos(phi2 )
                * Math.sin(deltaLamda / 2) * Math.sin(deltaLamda / 2);
        double  c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }
}
