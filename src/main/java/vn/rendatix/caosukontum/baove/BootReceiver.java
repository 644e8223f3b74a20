package vn.rendatix.caosukontum.baove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tiếp tục ghi nhận ca sau khi điện thoại khởi động lại hoặc app vừa được cập nhật,
 * nếu ca đang diễn ra.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        TrackingConfig cfg = new TrackingConfig(context);
        // Nothing happens unless a shift was left active, not even watchdog scheduling.
        if (!cfg.shiftActive()) return;

        // A null intent gives "" and a null action gives "null"; neither matches a branch, so only
        // the watchdog calls run.
        final String action = intent == null ? "" : String.valueOf(intent.getAction());
        long now = System.currentTimeMillis();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            TrackingStore.get(context).addEvent(now, "device_boot",
                    "Điện thoại vừa khởi động lại — tiếp tục ghi nhận ca", cfg.vehicle());
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            TrackingStore.get(context).addEvent(now, "app_updated",
                    "App vừa được cập nhật — tiếp tục ghi nhận ca", cfg.vehicle());
        }
        // Runs for any action once a shift is active, including actions that log no event.
        Watchdog.ensureRunning(context);
        Watchdog.schedule(context);
    }
}
