package vn.rendatix.caosukontum.baove;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * Bộ canh gác bằng báo thức (mặc định ~15 phút): báo thức gửi broadcast tới {@code BootReceiver}
 * để kiểm tra dịch vụ định vị còn chạy không và khởi động lại khi cần.
 */
final class Watchdog {

    private static final String TAG = "HanhTrinhWatchdog";
    private static final long PERIOD_MS = 15 * 60 * 1000L;
    static final String ACTION_WATCHDOG = "vn.rendatix.caosukontum.baove.WATCHDOG";

    private Watchdog() {
    }

    static void schedule(Context ctx) {
        set(ctx, PERIOD_MS);
    }

    /** Đặt báo thức canh gác lần tới sau {@code delayMs}. */
    static void scheduleSoon(Context ctx, long delayMs) {
        set(ctx, delayMs);
    }

    static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pending(ctx));
    }

    /**
     * Khởi động lại dịch vụ định vị. Không làm gì nếu ca không hoạt động, chưa có phiên đăng nhập
     * hoặc dịch vụ đang chạy.
     */
    static void ensureRunning(Context ctx) {
        TrackingConfig cfg = new TrackingConfig(ctx);
        // running is a static flag, so this check only reflects the service state inside this
        // process.
        if (!cfg.shiftActive() || !cfg.hasSession() || TrackingService.running) return;
        Intent svc = new Intent(ctx, TrackingService.class);
        try {
            // From API 26 a background start must go through startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else ctx.startService(svc);
            Log.i(TAG, "Đã khởi động lại dịch vụ định vị");
        } catch (Exception e) {
            Log.e(TAG, "Không khởi động lại được: " + e.getMessage());
        }
    }

    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
     * setAndAllowWhileIdle lets the alarm fire during Doze on API 23+. These alarms are one-shot;
     * nothing here repeats them.
     */
    private static void set(Context ctx, long delayMs) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long at = SystemClock.elapsedRealtime() + delayMs;
        PendingIntent pi = pending(ctx);
        try {
            if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            else am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
        } catch (Exception e) {
            Log.e(TAG, "Không đặt được báo thức canh chừng: " + e.getMessage());
        }
    }

    /**
     * A fixed request code and action yield the same PendingIntent every time. As a result, a new
     * set replaces the pending alarm, and cancel removes it.
     */
    private static PendingIntent pending(Context ctx) {
        // broadcast tới BootReceiver, phân biệt bằng ACTION_WATCHDOG
        return PendingIntent.getBroadcast(ctx, 7401,
                new Intent(ctx, BootReceiver.class).setAction(ACTION_WATCHDOG),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
