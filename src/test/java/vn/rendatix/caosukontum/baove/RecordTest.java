package vn.rendatix.caosukontum.baove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RecordTest extends ShiftTestBase {
    /** Degrees of latitude in one metre. */
    private static final double M = 1 / 111_195.0;

    @Test
    public void fixesEnterTheTrackByAccuracyDistanceTurnAndKeepAlive() throws Exception {
        startShift();
        server.stop();
        TrackingStore store = TrackingStore.get(host.app);
        host.fix(14.0, 108.0, 6f, 2f);
        assertEquals(1, store.trackCount());
        host.advance(1_000);
        host.fix(14.0 + 2 * M, 108.0, 6f, 2f);      // under 3 m while moving
        assertEquals(1, store.trackCount());
        host.advance(1_000);
        host.fix(14.0 + 4 * M, 108.0, 6f, 2f);      // 4 m from the last kept point
        assertEquals(2, store.trackCount());
        host.advance(1_000);
        host.fix(14.0 + 60 * M, 108.0, 150f, 2f);   // accuracy worse than 100 m
        assertEquals(2, store.trackCount());
        host.advance(1_000);
        host.fix(bearing(14.0 + 30 * M, 0f));
        host.advance(1_000);
        host.fix(bearing(14.0 + 32 * M, 90f));      // 2 m, but a turn of 90°
        assertEquals(4, store.trackCount());
        host.advance(60_000);
        host.fix(14.0 + 32 * M, 108.0, 6f, 0f);     // same place, a minute later
        assertEquals(5, store.trackCount());

        Location mock = new Location(LocationManager.GPS_PROVIDER);
        mock.setMock(true);
        host.fix(mock);
        host.advance(1_000);
        host.fix(mock);
        assertEquals(1, Collections.frequency(events(), "mock_location"));
    }

    @Test
    public void stillFor3MinSlowsFixesTo30sMovementRestores1sAndOnlyMovingAccurateStepsAddDistance() throws Exception {
        startShift();
        host.fix(14.0, 108.0, 5f, 0f);
        assertEquals(1_000, interval());
        host.advance(3 * 60_000 + 5_000);
        assertFalse(status().getBoolean("moving"));
        assertEquals(30_000, interval());

        host.fix(14.0 + 15 * M, 108.0, 5f, 0f);     // kept while still, but no movement: no distance
        assertEquals(0f, new TrackingConfig(host.app).shiftDistance(), 0.01f);
        host.advance(30_000);
        host.fix(14.0 + 45 * M, 108.0, 5f, 0f);     // 45 m from where it stood: moving again
        host.advance(5_000);
        assertTrue(status().getBoolean("moving"));
        assertEquals(1_000, interval());
        host.fix(14.0 + 65 * M, 108.0, 40f, 0f);    // kept, but too inaccurate for the distance
        assertEquals(30f, new TrackingConfig(host.app).shiftDistance(), 0.5f);
    }

    private long interval() {
        List<android.location.LocationRequest> r = shadowOf(host.lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        return r.get(r.size() - 1).getIntervalMillis();
    }

    private static Location bearing(double lat, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(108.0);
        l.setAccuracy(6f);
        l.setSpeed(5f);
        l.setBearing(bearing);
        return l;
    }
}
