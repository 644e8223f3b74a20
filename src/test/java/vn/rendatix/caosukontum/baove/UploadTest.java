/*
 * Checks how the running service uploads. It covers the live status doc written on the first fix
 * and on each heartbeat, and queued points batched per vehicle into gs_tracks docs. It also covers
 * a commit retried with a fresh id token, backoff while the server is down, and a refresh token
 * that is refused or issued for another user. Checks read the server's stored documents and the
 * queue counts from TrackingStore and getStatus.
 */
package vn.rendatix.caosukontum.baove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import server.AppServerStub;

public class UploadTest extends ShiftTestBase {

    @Test
    public void liveStatusGoesUpOnTheFirstFixAndOnTheHeartbeat() throws Exception {
        startShift();
        host.fix(14.35, 108.0, 5f, 0f);
        JSONObject live = server.docs("gs_live").get("u1");
        assertEquals("14.35", value(live, "latitude"));
        assertEquals("active", value(live, "trackingState"));
        assertTrue(live.getJSONObject("updatedAt").has("timestampValue"));
        String beat = value(live, "lastHeartbeatAt");
        // Unchanged at 50 s but changed by 65 s, so the heartbeat period expected lies between the
        // two.
        host.advance(50_000);
        assertEquals(beat, value(server.docs("gs_live").get("u1"), "lastHeartbeatAt"));
        host.advance(15_000);
        assertNotEquals(beat, value(server.docs("gs_live").get("u1"), "lastHeartbeatAt"));
    }

    @Test
    public void queuedPointsGoUpInDocsOf150PerVehicleAndLeaveTheQueueAfterTheCommit() throws Exception {
        startShift();
        TrackingStore store = TrackingStore.get(host.app);
        // 320 points for 82A-001 and one for 82A-002 split per vehicle into docs of at most 150:
        // 150, 150, 20 and 1, which sorts to [1, 20, 150, 150].
        for (int i = 0; i < 320; i++) store.addTrack(point(i), System.currentTimeMillis(), "82A-001");
        store.addTrack(point(320), System.currentTimeMillis(), "82A-002");
        store.addEvent(System.currentTimeMillis(), "note", "x", "82A-002");
        host.advance(60_000);
        List<Integer> sizes = new ArrayList<>();
        for (JSONObject doc : server.docs("gs_tracks").values()) {
            sizes.add(Integer.parseInt(value(doc, "n")));
            assertTrue(doc.getJSONObject("expireAt").has("timestampValue"));
        }
        Collections.sort(sizes);
        assertEquals(List.of(1, 20, 150, 150), sizes);
        assertTrue(serverEvents().contains("note"));
        assertEquals(0, store.trackCount());
        assertEquals(0, store.eventCount());
    }

    @Test
    public void aCommitRefusedWithTheCachedTokenIsRetriedOnceWithANewOne() throws Exception {
        startShift();
        host.fix(14.35, 108.0, 5f, 0f);
        // other issues its own id tokens, so the token cached from server gets a 401 there; an
        // empty lastUploadError afterwards shows a new token was fetched and the commit retried.
        AppServerStub other = new AppServerStub(0, Map.of("rt-1", "u1"), null);
        try {
            host.call("Tracking.setServer", new JSONObject().put("url", other.url()));
            host.advance(60_000);
            assertNotNull(other.docs("gs_live").get("u1"));
            assertEquals("", status().getString("lastUploadError"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void serverDownKeepsThePointsBacksOffFrom30sTo5MinAndTheNextSuccessClearsIt() throws Exception {
        startShift();
        host.fix(14.35, 108.0, 5f, 0f);
        server.stop();
        host.advance(1_000);
        // Both fixes stay queued while the server is down, hence two pending points below.
        host.fix(14.36, 108.0, 5f, 0f);
        List<Long> backoffs = new ArrayList<>();
        long last = 0;
        // Sampled every second, each change of flushBackoffUntil is recorded as the time then
        // left, which the test expects to equal the full new delay.
        while (backoffs.size() < 6) {
            host.advance(1_000);
            long until = (Long) AppHost.field(host.service.get(), "flushBackoffUntil");
            if (until != last) backoffs.add(until - SystemClock.uptimeMillis());
            last = until;
        }
        // The delay doubles from 30 s and is capped at 5 min: 30, 60, 120, 240, then 300 and 300.
        assertEquals(List.of(30_000L, 60_000L, 120_000L, 240_000L, 300_000L, 300_000L), backoffs);
        JSONObject s = status();
        assertEquals(2, s.getLong("pendingPoints"));
        assertFalse(s.getString("lastUploadError").isEmpty());
        String text = host.notifications().getActiveNotifications()[0].getNotification().extras.getString("android.text");
        assertTrue(text, text.contains(" 2 "));

        AppServerStub back = new AppServerStub(0, Map.of("rt-1", "u1"), null);
        try {
            host.call("Tracking.setServer", new JSONObject().put("url", back.url()));
            // Waiting the full 5 min cap lets the backed-off flush reach the new server; it must
            // clear backoff and error and deliver both points in one doc with n = 2.
            host.advance(5 * 60_000);
            assertEquals(0L, AppHost.field(host.service.get(), "flushBackoffUntil"));
            assertEquals("", status().getString("lastUploadError"));
            assertEquals(0, status().getLong("pendingPoints"));
            assertEquals("2", value(back.docs("gs_tracks").values().iterator().next(), "n"));
        } finally {
            back.stop();
        }
    }

    @Test
    public void aRefusedRefreshTokenAlertsWaits10MinAndALaterSuccessClearsIt() throws Exception {
        server.accounts.clear();
        startShift();
        host.advance(6_000);
        assertFalse(status().getBoolean("authOk"));
        assertNotNull(alert(3003));
        server.accounts.put("rt-1", "u1");
        // 6 s plus 9 min is still inside the 10 min wait, so nothing may reach the server though
        // the account is back; 2 more minutes pass the wait and the retry succeeds.
        host.advance(9 * 60_000);
        assertTrue(server.docs("gs_live").isEmpty());
        host.advance(2 * 60_000);
        assertTrue(status().getBoolean("authOk"));
        assertNull(alert(3003));
        assertNotNull(server.docs("gs_live").get("u1"));
    }

    @Test
    public void aTokenIssuedForAnotherUserIsRefused() throws Exception {
        // The grant now answers with user_id u2, and the service is expected to refuse that token
        // and write no live doc.
        server.accounts.put("rt-1", "u2");
        startShift();
        host.advance(6_000);
        assertFalse(status().getBoolean("authOk"));
        assertNotNull(alert(3003));
        assertTrue(server.docs("gs_live").isEmpty());
    }

    private static Location point(int i) {
        Location l = new Location("gps");
        l.setLatitude(14.3 + i * 0.0001);
        l.setLongitude(108.0);
        l.setAccuracy(5f);
        return l;
    }
}
