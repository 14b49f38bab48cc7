/*
 * Checks MyApplication's elevation lookups: the heights and grade for single GPS fixes, and the
 * net change, gain and grade over a path of the last points. It also covers what is kept when the
 * server refuses a point or cannot be reached. Each test starts the server, clears the stored
 * locations and turns on calculate_power_from_gps first.
 */
package com.lanmelix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.lanmelix.stubserver.StubServer;
import com.lanmelix.stubserver.WebSites;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Heights and grade from the elevation service, and the fallbacks without it. */
@RunWith(RobolectricTestRunner.class)
public class ElevationTest {
    MyApplication app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Cleared so that points stored by an earlier test do not enter the grade or path.
        app.clearLocations();
        MyApplication.calculate_power_from_gps = true;
    }

    static Location fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-9.1);
        // The device altitude is 7, so the tests can tell a failed lookup, which keeps 7, from a
        // server height.
        l.setAltitude(7);
        return l;
    }

    @Test
    public void gpsFixesTakeServerHeightsAndGrade() {
        Location a = fix(38.7), b = fix(38.7004);
        for (Location l : new Location[]{a, b}) {
            l.setAltitude(MyApplication.getAltitude(l)); // as MyService's listener does, then getGrade
        }
        assertEquals(WebSites.elevation(38.7, -9.1), a.getAltitude(), 0.01);
        assertEquals(WebSites.elevation(38.7004, -9.1), b.getAltitude(), 0.01);
        assertTrue(app.getGrade());
        assertNotEquals(0, MyApplication.grade, 0.5);
        // The grade is a percentage, rise over ground distance times 100, here over 0.0004° (about
        // 44 m) of latitude.
        assertEquals((b.getAltitude() - a.getAltitude()) / a.distanceTo(b) * 100, MyApplication.grade, 0.01);
    }

    @Test
    public void pathOfLastPointsGivesNetChangeAndGrade() {
        for (int i = 0; i < 4; i++) {
            MyApplication.MyLocationGPS.add(new MyApplication.MyLocation("GPS", fix(38.7 + i * 0.0003), 0, 0.0, 0f));
        }
        // the last three points, sent as one encoded "lat,lng|lat,lng|lat,lng" path
        double h1 = WebSites.elevation(38.7003, -9.1), h2 = WebSites.elevation(38.7006, -9.1),
                h3 = WebSites.elevation(38.7009, -9.1);
        // Two gaps are summed, so the distance follows the path rather than running straight from
        // its first point to its last.
        double d = fix(38.7003).distanceTo(fix(38.7006)) + fix(38.7006).distanceTo(fix(38.7009));
        assertEquals((h3 - h1) / d * 100, app.getGradefromGPS(3), 0.01);
        assertEquals(h3, MyApplication.Altitude, 0.01);
        // Only rises add to the gain; a step that drops counts as zero.
        assertEquals(-1 + Math.max(0, h2 - h1) + Math.max(0, h3 - h2), MyApplication.gainelevation, 0.01);
    }

    @Test
    public void refusedPointOrNoServerLeavesDeviceAltitude() throws Exception {
        // Latitude 95 is out of range, so the server refuses the point and the device altitude
        // stays.
        assertEquals(7, MyApplication.getAltitude(fix(95)), 0); // status INVALID_REQUEST
        StubServer.stop();
        try {
            assertEquals(7, MyApplication.getAltitude(fix(38.7)), 0);
            // With the server down, the path lookup returns -1000.
            assertEquals(-1000, MyApplication.calculateElevation("38.7,-9.1|38.7003,-9.1"), 0);
        } finally {
            StubServer.start();
        }
        // The failed lookups leave no stored elevations and the altitude at 0.
        assertTrue(MyApplication.ListElevation.isEmpty());
        assertEquals(0, MyApplication.Altitude, 0);
    }
}
