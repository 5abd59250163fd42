package beltanix.kencana.madani.investama.driver.modul.tool.geohash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoHashTest {
    @Test
    public void encodesStandardBase32GeohashOfTheGivenLength() {
        assertEquals("u4pruydqqv", GeoHash.fromLocation(LocationExt.newLocation(57.64911, 10.40744), 10).toString());
        // south and west of the origin: the lower halves
        assertEquals("63ypr4", GeoHash.fromLocation(LocationExt.newLocation(-33.8688, -70.0), 6).toString());
        assertEquals("qqguwxmd2s", GeoHash.fromLocation(LocationExt.newLocation(-6.2, 106.816666), 10).toString());
    }
}
