/*
 * Wraps a latitude and longitude in an Android Location tagged with the fixed provider name
 * geohash, for use inside this package.
 */
package beltanix.kencana.madani.investama.driver.modul.tool.geohash;

import android.location.Location;

final class LocationExt {

    private static final String PROVIDER = "geohash";

    static Location newLocation(double latitude, double longitude) {
        Location location = new Location(PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
