package vn.rendatix.caosukontum.baove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class KeepRunningTest extends ShiftTestBase {

    @Test
    public void bootOrAnUpdateResumesAnOpenShiftAndDoesNothingWithoutOne() throws Exception {
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(TrackingService.running);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(events().isEmpty());

        TrackingConfig cfg = new TrackingConfig(host.app);
        cfg.saveSession("u1", "A", "baove", "dv1", "Doi 1", "", "", "rt-1", "key1", "proj1", "", 12);
        cfg.startShift();
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(TrackingService.running);
        assertTrue(events().contains("device_boot"));
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        host.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(events().contains("app_updated"));
    }

    @Test
    public void theWatchdogRestartsAKilledServiceWhichLogsTheGap() throws Exception {
        startShift();
        host.service.get().onTaskRemoved(null);
        assertEquals(5_000, alarms().peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime());

        host.service.destroy();
        assertFalse(TrackingService.running);
        host.advance(2 * 60_000);
        assertTrue(host.fireAlarm());
        assertTrue(TrackingService.running);
        assertTrue(events().contains("service_restarted"));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }
}
