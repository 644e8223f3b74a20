/*
 * Checks the plugin calls made from the page: starting and stopping a shift, reading status,
 * changing vehicle, server and token, logging out, forwarding fixes to a page listener and
 * answering permission checks. Each test calls through host. It then checks the stored
 * TrackingConfig, the static TrackingService.running flag, the alarms Robolectric recorded and the
 * documents the server holds.
 */
package vn.rendatix.caosukontum.baove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import server.AppServerStub;

public class TrackingPluginTest extends ShiftTestBase {

    @Test
    public void startShiftOpensTheShiftStartsTheServiceAndSchedulesTheWatchdog() throws Exception {
        JSONObject r = startShift();
        assertTrue(r.getBoolean("success"));
        assertTrue(new TrackingConfig(host.app).shiftActive());
        assertTrue(TrackingService.running);
        // A scheduled alarm is what this test takes as the watchdog being set.
        assertFalse(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void startShiftWithoutARefreshTokenIsRejectedAndOpensNothing() throws Exception {
        // An empty refresh token must fail before anything is stored, started or scheduled.
        JSONObject r = host.call("Tracking.startShift", AppHost.session(""));
        assertFalse(r.getBoolean("success"));
        assertFalse(new TrackingConfig(host.app).shiftActive());
        assertFalse(TrackingService.running);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void stopShiftEndsTheShiftAndTheServiceStopsAfterItsFinalUpload() throws Exception {
        startShift();
        // One fix first, so the stop has a point to upload: once stopShift returns, exactly one
        // gs_tracks doc must be on the server and none left queued.
        host.fix(14.35, 108.0, 5f, 0f);
        host.call("Tracking.stopShift", new JSONObject().put("reason", "Het ca"));
        assertFalse(TrackingService.running);
        assertFalse(new TrackingConfig(host.app).shiftActive());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("offduty", value(server.docs("gs_live").get("u1"), "trackingState"));
        assertEquals("Het ca", value(server.docs("gs_live").get("u1"), "offDutyReason"));
        assertTrue(serverEvents().contains("tracking_stopped"));
        assertEquals(1, server.docs("gs_tracks").size());
        assertEquals(0, TrackingStore.get(host.app).trackCount());
    }

    @Test
    public void getStatusReadsTheRunningServiceOrTheStoredShift() throws Exception {
        startShift();
        host.fix(14.35, 108.0, 5f, 0f);
        JSONObject running = status();
        assertTrue(running.getBoolean("running"));
        assertEquals("lm", running.getString("engine"));
        assertEquals(14.35, running.getDouble("latitude"), 1e-9);

        // With the service gone, status falls back to the stored shift: running is false,
        // shiftActive and vehicle still come back, and there is no engine field.
        host.service.destroy();
        JSONObject stored = status();
        assertFalse(stored.getBoolean("running"));
        assertTrue(stored.getBoolean("shiftActive"));
        assertEquals("82A-001", stored.getString("vehicle"));
        assertFalse(stored.has("engine"));
    }

    @Test
    public void vehicleTokenAndServerChangesReachTheRunningService() throws Exception {
        startShift();
        host.call("Tracking.setVehicle", new JSONObject().put("vehicle", "82B-777").put("vehicleId", "x7"));
        assertEquals("82B-777", value(server.docs("gs_live").get("u1"), "vehicle"));

        AppServerStub other = new AppServerStub(0, Map.of("rt-2", "u1"), null);
        try {
            // The padded URL must come back trimmed in the reply's server field.
            JSONObject r = host.call("Tracking.setServer", new JSONObject().put("url", " " + other.url() + " "));
            assertEquals(other.url(), r.getJSONObject("data").getString("server"));
            // other only knows rt-2, so the live doc reaching it shows the new server and token
            // were both applied and the vehicle survived the switch.
            host.call("Tracking.updateToken", new JSONObject().put("refreshToken", "rt-2"));
            assertEquals("82B-777", value(other.docs("gs_live").get("u1"), "vehicle"));
            assertTrue(status().getBoolean("authOk"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void logoutClearsTheSessionAndTheQueueAndStopsTheService() throws Exception {
        startShift();
        // With the server stopped the fix cannot be uploaded, so a zero trackCount after logout
        // shows the queue was dropped rather than flushed.
        server.stop();
        host.fix(14.35, 108.0, 5f, 0f);
        host.call("Tracking.logout", null);
        assertFalse(TrackingService.running);
        assertFalse(new TrackingConfig(host.app).hasSession());
        assertEquals(0, TrackingStore.get(host.app).trackCount());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void eachFixReachesThePageAsALocationEvent() throws Exception {
        // post returns the listener's callback id, under which host.answers collects the events
        // sent to the page.
        String listener = host.post("Tracking.addListener", new JSONObject().put("eventName", "location"));
        startShift();
        host.fix(14.35, 108.0, 5f, 2f);
        List<JSONObject> events = host.answers(listener);
        JSONObject last = events.get(events.size() - 1).getJSONObject("data");
        assertEquals(14.35, last.getDouble("latitude"), 1e-9);
        assertEquals(2.0, last.getDouble("speed"), 1e-6);

        // Tearing the activity down must drop the service's reference to the page listener.
        host.activity.pause().stop().destroy();
        assertNull(TrackingService.listener);
    }

    @Test
    public void checkPermissionsAnswersForTheLocationAndNotificationAliases() throws Exception {
        // A denied notification permission is expected to read as "prompt", not "denied".
        shadowOf(host.app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        JSONObject r = host.call("Tracking.checkPermissions", null).getJSONObject("data");
        assertEquals("granted", r.getString("location"));
        assertEquals("prompt", r.getString("notifications"));
    }

    private org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }
}
