package vn.rendatix.caosukontum.baove;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's part of the phone, for the tests and the start example: launches MainActivity as
 * the launcher does, posts the page's plugin calls to the bridge, runs the services the app starts,
 * plays GPS fixes, broadcasts and alarms, and lets time pass.
 */
final class AppHost {

    /** Robolectric has no WebView provider, whose ServiceWorkerController the bridge asks for. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** 2026-12-01 07:00 in Vietnam. */
    static final long START_TIME = 1_796_083_200_000L;

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity;
    final Bridge bridge;
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /** Every message the native side sent to the page, in order. */
    final List<JSONObject> toPage = new ArrayList<>();
    ServiceController<TrackingService> service;
    private final WebView webView;
    private final Looper pluginLooper;
    private String lastJs;
    private int callbackId;

    AppHost() throws Exception {
        // Static state lives on between tests in one Robolectric sandbox.
        Field store = TrackingStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        TrackingService.running = false;
        TrackingService.listener = null;
        // The app's System.currentTimeMillis() follows this clock (robolectric.properties); a phone's
        // wall clock is far from 0, which the service's "0 = never" marks rely on.
        ShadowSystemClock.advanceBy(Duration.ofMillis(START_TIME - SystemClock.uptimeMillis()));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        bridge = activity.get().getBridge();
        webView = bridge.getWebView();
        pluginLooper = ((HandlerThread) field(bridge, "handlerThread")).getLooper();
        settle();
    }

    /** The options the page sends to Tracking.startShift for the stand-in server's account rt-1 → u1. */
    static JSONObject session(String refreshToken) throws Exception {
        return new JSONObject().put("uid", "u1").put("name", "Nguyen Van A").put("kind", "taixe")
                .put("unitId", "dv1").put("unitName", "Doi 1").put("vehicle", "82A-001").put("vehicleId", "x1")
                .put("refreshToken", refreshToken).put("apiKey", "key1").put("projectId", "proj1")
                .put("maxShiftHours", 12);
    }

    /** A page call ("Tracking.startShift"), posted as the page's script posts it; returns the answer. */
    JSONObject call(String pluginMethod, JSONObject options) throws Exception {
        String id = post(pluginMethod, options);
        for (JSONObject m : toPage) if (id.equals(m.optString("callbackId"))) return m;
        throw new AssertionError("no answer to " + pluginMethod);
    }

    /** Posts a page call and returns its callback id, under which its answers come back. */
    String post(String pluginMethod, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        String[] pm = pluginMethod.split("\\.");
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", pm[0]).put("methodName", pm[1])
                .put("options", options == null ? new JSONObject() : options).put("type", "message");
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        settle();
        return id;
    }

    /** Messages the page received for one callback, e.g. the events of an addListener call. */
    List<JSONObject> answers(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : toPage) if (callbackId.equals(m.optString("callbackId"))) out.add(m);
        return out;
    }

    /** A GPS fix made now, delivered through the LocationManager shadow; speed < 0 for none. */
    Location fix(double lat, double lng, float acc, float speed) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        if (speed >= 0) l.setSpeed(speed);
        return fix(l);
    }

    Location fix(Location l) throws Exception {
        l.setTime(SystemClock.uptimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        settle();
        return l;
    }

    void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        settle();
    }

    /** Fires the next alarm the app set, as AlarmManager would when it falls due. */
    boolean fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) return false;
        alarms.fireAlarm(next);
        settle();
        return true;
    }

    /** Lets time pass, a second at a time, running what falls due on each looper. */
    void advance(long ms) throws Exception {
        for (long done = 0; done < ms; done += 1000) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(1000, ms - done)));
            settle();
        }
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void destroy() {
        if (service != null && TrackingService.running) service.destroy();
        if (!activity.get().isDestroyed()) activity.pause().stop().destroy();
    }

    /** Runs every looper and the upload thread until nothing is left to do now. */
    void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            boolean busy = !shadowOf(pluginLooper).isIdle();
            shadowOf(pluginLooper).idle();
            busy |= runServices();
            capture();
            if (TrackingService.running && service != null) {
                TrackingService s = service.get();
                Looper gps = ((HandlerThread) field(s, "thread")).getLooper();
                busy |= !shadowOf(gps).isIdle();
                shadowOf(gps).idle();
                try {
                    ((ExecutorService) field(s, "net")).submit(() -> { }).get(30, TimeUnit.SECONDS);
                } catch (java.util.concurrent.RejectedExecutionException ignored) {
                }
                busy |= !shadowOf(gps).isIdle();  // an upload's result, posted back
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Views post to the next frame, a few ms ahead.
            for (int task = 0; task < 500; task++) {
                long next = main.getNextScheduledTaskTime().toMillis();
                if (main.isIdle() && (next == 0 || next - SystemClock.uptimeMillis() > 20)) break;
                busy = true;
                if (main.isIdle()) main.runToNextTask(); else main.runOneTask();
                capture();
            }
            if (!busy) return;
        }
    }

    /** Keeps what the bridge last handed to the page's script. */
    private void capture() throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null && js != lastJs && js.startsWith("window.Capacitor.fromNative(")) {
            toPage.add(new JSONObject(js.substring(28, js.length() - 1)));
        }
        lastJs = js;
    }

    /** Starts, commands and destroys TrackingService as the system does for the app's requests. */
    private boolean runServices() {
        boolean did = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            did = true;
            if (service == null || !TrackingService.running) {
                service = Robolectric.buildService(TrackingService.class, next).create();
            } else {
                service.withIntent(next);
            }
            service.startCommand(0, callbackId);
        }
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (service != null && TrackingService.running && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            did = true;
        }
        return did;
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
