/*
 * Formats a distance in meters for display and computes the great-circle distance in meters
 * between two latitude/longitude points with the haversine formula.
 */
package geo;

public class GeoUtils {

    private static final int HUNDRED = 100;
    private static final int KILOMETER_THRESHOLD = 1000;
    //Mean radius of Earth in meters
    private static final double EARTH_RADIUS_M = 6371004;

    public static String formatDistance(float distance) {
        int dis = (int) Math.floor(distance);
        // Below 1000 the whole meters are shown, otherwise kilometers with one decimal: 856.7
        // gives "856M", 1520 gives "1.5KM".
        return dis < KILOMETER_THRESHOLD ? dis + "M" : String.format("%.1fKM", distance / 1000.0F);
    }

    private static double toRadians(double deg) {
        return (deg * Math.PI) / 180.0;
    }

    public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {

        double lat1R = toRadians(lat1);
        double lat2R = toRadians(lat2);
        double lat_diff = lat1R - lat2R;
        double lng_diff = toRadians(lng1) - toRadians(lng2);
        //根据HalfVersin公式计算
        double lat_h = Math.pow(Math.sin(lat_diff/2), 2);
        double lng_h = Math.cos(lat1R) * Math.cos(lat2R) * Math.pow(Math.sin(lng_diff/2), 2);
        // min(1, …) keeps asin's argument within its domain when rounding pushes the sum above 1;
        // the result is rounded to whole meters.
        double distanceM = Math.abs(Math.round(EARTH_RADIUS_M * 2 * Math.asin(Math.min(1, Math.sqrt(lat_h + lng_h)))));
        return distanceM;
    }
}
