/*
 * Checks how the service watches the device during a shift: GPS switched off, location permission
 * revoked, low battery, battery optimisation, shutdown and the maximum shift length. Each test
 * changes device state through Robolectric shadows or broadcasts, then advances time so a check
 * can notice. It then looks at the logged events, the live doc, the notification for that
 * condition and whether location updates are still registered.
 */
package vn.rendatix.caosukontum.baove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class WatchDeviceTest extends ShiftTestBase {

    @Test
    public void gpsOffIsLoggedAlertedAndNaggedEvery2MinWithTheEngineStoppedUntilItIsBackOn() throws Exception {
        startShift();
        shadowOf(host.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.advance(5_000);
        assertTrue(events().contains("denied"));
        JSONObject live = server.docs("gs_live").get("u1");
        assertEquals("denied", value(live, "gpsStatus"));
        assertFalse(value(live, "gpsOffWhy").isEmpty());
        String title = alert(3002).extras.getString("android.title");
        // No registered location listeners means updates were stopped while GPS is off.
        assertTrue(shadowOf(host.lm).getLocationUpdateListeners().isEmpty());
        host.advance(2 * 60_000);
        // Two minutes later the notification is reposted with a different title, the repeated
        // reminder.
        assertNotEquals(title, alert(3002).extras.getString("android.title"));

        shadowOf(host.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.advance(5_000);
        assertTrue(events().contains("enabled"));
        assertNull(alert(3002));
        assertFalse(shadowOf(host.lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aRevokedPermissionIsLoggedAndAlertedUntilRegained() throws Exception {
        startShift();
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.advance(5_000);
        // A revoked fine-location permission shows as permissionOk false, is logged with the same
        // denied type as GPS off, and raises notification 3004.
        assertFalse(status().getBoolean("permissionOk"));
        assertTrue(events().contains("denied"));
        assertNotNull(alert(3004));
        assertTrue(shadowOf(host.lm).getLocationUpdateListeners().isEmpty());

        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.advance(5_000);
        assertTrue(status().getBoolean("permissionOk"));
        assertNull(alert(3004));
        assertFalse(shadowOf(host.lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void lowBatteryAlertsOnceAndReArmsOnlyWhenChargingOrOver20Percent() throws Exception {
        startShift();
        battery(15, false);
        assertNotNull(alert(3005));
        battery(14, false);
        // 14, 18 and 15 all stay at or under 20%, so no new event is logged while the alert is
        // still disarmed.
        battery(18, false);
        battery(15, false);
        assertEquals(1, Collections.frequency(events(), "battery_low"));
        // 21% re-arms the alert and clears the notification, so the next 15% logs a second
        // battery_low.
        battery(21, false);
        assertNull(alert(3005));
        battery(15, false);
        assertEquals(2, Collections.frequency(events(), "battery_low"));

        // Plugging in is read and sent at once, before the next heartbeat.
        host.app.sendStickyBroadcast(batteryIntent(15, true));
        host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.advance(5_000);
        assertNull(alert(3005));
        assertEquals("true", value(server.docs("gs_live").get("u1"), "charging"));
    }

    @Test
    public void batteryRestrictionIsLoggedAndItsLiftingClearsTheAlert() throws Exception {
        startShift();
        // The app starts out not exempt from battery optimisation, so starting the shift must log
        // battery_restricted and raise notification 3006.
        assertTrue(events().contains("battery_restricted"));
        assertNotNull(alert(3006));
        PowerManager pm = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        host.advance(5 * 60_000);
        assertTrue(events().contains("battery_ok"));
        assertNull(alert(3006));
    }

    @Test
    public void shutdownLogsTheEventAndSendsTheShutdownStatus() throws Exception {
        startShift();
        host.broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(events().contains("device_shutdown"));
        assertEquals("shutdown", value(server.docs("gs_live").get("u1"), "trackingState"));
    }

    @Test
    public void aShiftOlderThanMaxShiftHoursEndsByItself() throws Exception {
        // One hour is 3,600,000 ms: 10 s before it the service still runs, 10 s after it the shift
        // has ended as stopShift would end it.
        host.call("Tracking.startShift", AppHost.session("rt-1").put("maxShiftHours", 1));
        host.advance(3_600_000 - 10_000);
        assertTrue(TrackingService.running);
        host.advance(20_000);
        assertFalse(TrackingService.running);
        assertFalse(new TrackingConfig(host.app).shiftActive());
        assertEquals("offduty", value(server.docs("gs_live").get("u1"), "trackingState"));
        assertTrue(serverEvents().contains("tracking_stopped"));
        assertTrue(shadowOf((android.app.AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().isEmpty());
    }

    private void battery(int level, boolean plugged) throws Exception {
        host.app.sendStickyBroadcast(batteryIntent(level, plugged));
        // Each reading is followed by 5 s so it is picked up before the next one is sent.
        host.advance(5_000);
    }

    private static Intent batteryIntent(int level, boolean plugged) {
        // Scale 100 makes the level a percentage; plugged is sent as AC, unplugged as 0.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
    }
}
