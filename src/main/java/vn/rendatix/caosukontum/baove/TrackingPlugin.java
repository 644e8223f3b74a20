package vn.rendatix.caosukontum.baove;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cầu nối từ trang web tới ca trực: mở/đóng ca, đọc trạng thái, đổi xe, token, máy chủ, đăng xuất.
 * Mỗi phương thức chỉ nối tới TrackingConfig / TrackingService / Watchdog.
 */
@CapacitorPlugin(
        name = "Tracking",
        permissions = {
                @Permission(alias = "location",
                        strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
                // Chỉ có từ API 33; máy cũ không cần xin.
                @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
        })
public class TrackingPlugin extends Plugin {

    @Override
    public void load() {
        // Mỗi vị trí mới từ dịch vụ được đẩy lên trang dưới dạng sự kiện "location".
        TrackingService.listener = p -> {
            try {
                notifyListeners("location", JSObject.fromJSONObject(p));
            } catch (JSONException ignored) {
            }
        };
    }

    @Override
    protected void handleOnDestroy() {
        TrackingService.listener = null;
    }

    @PluginMethod
    public void startShift(PluginCall call) {
        Context ctx = getContext();
        TrackingConfig cfg = new TrackingConfig(ctx);
        cfg.saveSession(call.getString("uid", ""), call.getString("name", ""), call.getString("kind", ""),
                call.getString("unitId", ""), call.getString("unitName", ""), call.getString("vehicle", ""),
                call.getString("vehicleId", ""), call.getString("refreshToken", ""), call.getString("apiKey", ""),
                call.getString("projectId", ""), call.getString("referer", ""), call.getInt("maxShiftHours", 0));
        if (!cfg.hasSession()) {
            call.reject("Thiếu uid, refreshToken, apiKey hoặc projectId — chưa mở ca");
            return;
        }
        cfg.startShift();
        Watchdog.ensureRunning(ctx);
        Watchdog.schedule(ctx);
        call.resolve(status(ctx));
    }

    @PluginMethod
    public void stopShift(PluginCall call) {
        Context ctx = getContext();
        new TrackingConfig(ctx).endShift();
        Watchdog.cancel(ctx);
        // Dịch vụ tự ghi sự kiện dừng, gửi trạng thái offduty và điểm cuối rồi mới dừng.
        if (TrackingService.running) {
            ctx.startService(new Intent(ctx, TrackingService.class).setAction(TrackingService.ACTION_STOP)
                    .putExtra(TrackingService.EXTRA_REASON, call.getString("reason", "")));
        }
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status(getContext()));
    }

    @PluginMethod
    public void setVehicle(PluginCall call) {
        new TrackingConfig(getContext()).setVehicle(call.getString("vehicle"), call.getString("vehicleId"));
        refresh();
        call.resolve();
    }

    @PluginMethod
    public void updateToken(PluginCall call) {
        new TrackingConfig(getContext()).updateRefreshTokenFromWeb(call.getString("refreshToken"));
        refresh();
        call.resolve();
    }

    @PluginMethod
    public void setServer(PluginCall call) {
        TrackingConfig cfg = new TrackingConfig(getContext());
        cfg.setMayChu(call.getString("url"));
        JSObject out = new JSObject();
        out.put("server", cfg.mayChu());
        call.resolve(out);
    }

    @PluginMethod
    public void confirmAutostart(PluginCall call) {
        new TrackingConfig(getContext()).setAutostartConfirmed();
        call.resolve();
    }

    @PluginMethod
    public void logout(PluginCall call) {
        Context ctx = getContext();
        new TrackingConfig(ctx).clearSession();
        TrackingStore.get(ctx).clearAll();
        Watchdog.cancel(ctx);
        ctx.stopService(new Intent(ctx, TrackingService.class));
        call.resolve();
    }

    /** Dịch vụ đang chạy thì gửi trạng thái mới ngay. */
    private void refresh() {
        if (!TrackingService.running) return;
        Context ctx = getContext();
        ctx.startService(new Intent(ctx, TrackingService.class).setAction(TrackingService.ACTION_REFRESH));
    }

    /** Ảnh chụp của dịch vụ; khi dịch vụ không chạy thì trạng thái ca đã lưu. */
    private static JSObject status(Context ctx) {
        TrackingConfig cfg = new TrackingConfig(ctx);
        JSObject out = new JSObject();
        try {
            JSONObject snap = TrackingService.snapshot();
            if (snap.length() > 0) {
                out = JSObject.fromJSONObject(snap);
            } else {
                TrackingStore store = TrackingStore.get(ctx);
                out.put("shiftActive", cfg.shiftActive());
                out.put("shiftStartedAt", cfg.shiftStartedAt());
                out.put("vehicle", cfg.vehicle());
                out.put("kind", cfg.kind());
                out.put("pendingPoints", store.trackCount());
                out.put("pendingEvents", store.eventCount());
            }
        } catch (JSONException ignored) {
        }
        out.put("running", TrackingService.running);
        out.put("autostartConfirmed", cfg.autostartConfirmed());
        return out;
    }
}
