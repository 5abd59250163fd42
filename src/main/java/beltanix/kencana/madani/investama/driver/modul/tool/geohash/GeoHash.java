package beltanix.kencana.madani.investama.driver.modul.tool.geohash;

import android.location.Location;

/**
 * Standard base-32 geohash of a location: longitude and latitude ranges are halved in turn,
 * longitude first, each halving giving one bit (1 for the upper half), and every five bits give
 * one character.
 */
public final class GeoHash {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final String hash;

    private GeoHash(String hash) {
        this.hash = hash;
    }

    /**
     * For example, latitude 57.64911 and longitude 10.40744 at 10 characters give "u4pruydqqv".
     */
    public static GeoHash fromLocation(Location location, int characters) {
        double[] latitude = {-90, 90};
        double[] longitude = {-180, 180};
        StringBuilder builder = new StringBuilder();
        boolean isLongitude = true;
        int bits = 0, value = 0;
        while (builder.length() < characters) {
            double[] range = isLongitude ? longitude : latitude;
            double coordinate = isLongitude ? location.getLongitude() : location.getLatitude();
            double middle = (range[0] + range[1]) / 2;
            value <<= 1;
            if (coordinate >= middle) {
                value |= 1;
                range[0] = middle;
            } else {
                range[1] = middle;
            }
            isLongitude = !isLongitude;
            if (++bits == 5) {
                builder.append(BASE32.charAt(value));
                bits = 0;
                value = 0;
            }
        }
        return new GeoHash(builder.toString());
    }

    @Override
    public String toString() {
        return hash;
    }
}
