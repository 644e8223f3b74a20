/*
 * Keeps the shift state, the signed-in session and a few counters in one private SharedPreferences
 * file, reading it again on each getter call so that separate instances built from any Context see
 * the same values. Writes that other code may read right away (session, vehicle, shift start and
 * end, clearing the session) use commit() and block until stored. Frequent or minor updates
 * (distance, alive time, refresh token, autostart flag) use apply() and persist in the background.
 * tokenGeneration rises on each saveSession and on each token received from the web side, so a
 * reader can compare values to see that credentials changed.
 */
package vn.rendatix.caosukontum.baove;

import android.content.Context;
import android.content.SharedPreferences;

/** Trạng thái & cấu hình phiên ghi nhận, lưu trong SharedPreferences. */
final class TrackingConfig {
    /**
     * These strings are the stored key names, so renaming one loses the value already saved under
     * the old name on installed devices.
     */
    static final String K_ACTIVE = "shiftActive";
    static final String K_STARTED = "shiftStartedAt";
    static final String K_MAX_HOURS = "maxShiftHours";
    static final String K_REFRESH = "refreshToken";
    static final String K_API_KEY = "apiKey";
    static final String K_PROJECT = "projectId";
    static final String K_REFERER = "referer";
    static final String K_MAY_CHU = "mayChu";
    static final String K_UID = "uid";
    static final String K_NAME = "name";
    static final String K_KIND = "kind";
    static final String K_UNIT_ID = "unitId";
    static final String K_UNIT_NAME = "unitName";
    static final String K_VEHICLE = "vehicle";
    static final String K_VEHICLE_ID = "vehicleId";
    /** Tăng mỗi lần phiên đăng nhập hoặc refresh token được thay mới. */
    static final String K_TOKEN_GEN = "tokenGeneration";
    static final String K_AUTOSTART_OK = "autostartConfirmed";
    static final String K_LAST_ALIVE = "lastAliveAt";
    static final String K_SHIFT_DIST = "shiftDistanceM";

    /**
     * Returned by mayChu() whenever the stored address is missing or empty.
     */
    static final String MAY_CHU_MAC_DINH = "https://server.example";

    private static final String PREFS = "hanhtrinh_tracking";
    private final SharedPreferences prefs;

    TrackingConfig(Context context) {
        // Binding to the application context keeps this object from holding an Activity or
        // receiver alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean shiftActive() { return prefs.getBoolean(K_ACTIVE, false); }
    long shiftStartedAt() { return prefs.getLong(K_STARTED, 0L); }
    /**
     * Falls back to 26 hours if never saved; saveSession also writes 26 in place of zero or
     * negative input.
     */
    int maxShiftHours() { return prefs.getInt(K_MAX_HOURS, 26); }
    String uid() { return prefs.getString(K_UID, ""); }
    String name() { return prefs.getString(K_NAME, ""); }
    String kind() { return prefs.getString(K_KIND, ""); }
    String unitId() { return prefs.getString(K_UNIT_ID, ""); }
    String unitName() { return prefs.getString(K_UNIT_NAME, ""); }
    String vehicle() { return prefs.getString(K_VEHICLE, ""); }
    String vehicleId() { return prefs.getString(K_VEHICLE_ID, ""); }
    String refreshToken() { return prefs.getString(K_REFRESH, ""); }
    String apiKey() { return prefs.getString(K_API_KEY, ""); }
    String projectId() { return prefs.getString(K_PROJECT, ""); }
    String referer() { return prefs.getString(K_REFERER, ""); }
    String mayChu() {
        String url = prefs.getString(K_MAY_CHU, "");
        // An empty value counts as unset; for example setMayChu("  ") trims to "" and mayChu()
        // then returns the default.
        return url == null || url.isEmpty() ? MAY_CHU_MAC_DINH : url;
    }

    /**
     * Null is stored as "" and surrounding whitespace is trimmed, so a blank input resets to the
     * default address.
     */
    void setMayChu(String url) { prefs.edit().putString(K_MAY_CHU, url == null ? "" : url.trim()).apply(); }
    boolean autostartConfirmed() { return prefs.getBoolean(K_AUTOSTART_OK, false); }
    long lastAliveAt() { return prefs.getLong(K_LAST_ALIVE, 0L); }
    int tokenGeneration() { return prefs.getInt(K_TOKEN_GEN, 0); }
    float shiftDistance() { return prefs.getFloat(K_SHIFT_DIST, 0f); }
    void setShiftDistance(float meters) { prefs.edit().putFloat(K_SHIFT_DIST, meters).apply(); }
    /**
     * True only when uid, refresh token, api key and project id are all non-empty; name, unit and
     * vehicle are not checked, and after clearSession this turns false even though uid remains.
     */
    boolean hasSession() {
        return !uid().isEmpty() && !refreshToken().isEmpty() && !apiKey().isEmpty() && !projectId().isEmpty();
    }

    /** Lưu phiên đăng nhập và tăng tokenGeneration. Ghi đồng bộ bằng commit(). */
    void saveSession(String uid, String name, String kind, String unitId, String unitName,
                     String vehicle, String vehicleId, String refreshToken, String apiKey,
                     String projectId, String referer, int maxShiftHours) {
        // The new generation is read before the write, so a stored 3 becomes 4; a zero or negative
        // maxShiftHours is saved as 26.
        prefs.edit()
                .putString(K_UID, uid).putString(K_NAME, name).putString(K_KIND, kind)
                .putString(K_UNIT_ID, unitId).putString(K_UNIT_NAME, unitName)
                .putString(K_VEHICLE, vehicle).putString(K_VEHICLE_ID, vehicleId)
                .putString(K_REFRESH, refreshToken).putString(K_API_KEY, apiKey)
                .putString(K_PROJECT, projectId).putString(K_REFERER, referer)
                .putInt(K_MAX_HOURS, maxShiftHours > 0 ? maxShiftHours : 26)
                .putInt(K_TOKEN_GEN, tokenGeneration() + 1)
                // shiftActive không bị thay đổi ở đây.
                .commit();
    }

    /** Đặt xe cho ca. Ghi đồng bộ bằng commit(). */
    void setVehicle(String vehicle, String vehicleId) {
        // Nulls become "" so vehicle() and vehicleId() return empty strings rather than null after
        // this write.
        prefs.edit()
                .putString(K_VEHICLE, vehicle == null ? "" : vehicle)
                .putString(K_VEHICLE_ID, vehicleId == null ? "" : vehicleId)
                .commit();
    }

    void saveRefreshToken(String token) {
        // Writes only a non-empty token that differs from the stored one, and leaves
        // tokenGeneration unchanged, unlike updateRefreshTokenFromWeb.
        if (token != null && !token.isEmpty() && !token.equals(refreshToken()))
            prefs.edit().putString(K_REFRESH, token).apply();
    }

    /** Nhận refresh token từ phía web và tăng tokenGeneration. */
    void updateRefreshTokenFromWeb(String token) {
        // Writes even when the token equals the stored one and bumps tokenGeneration on every such
        // call.
        if (token != null && !token.isEmpty()) {
            prefs.edit().putString(K_REFRESH, token)
                    .putInt(K_TOKEN_GEN, tokenGeneration() + 1).apply();
        }
    }

    void startShift() {
        // The last-alive time and the distance are zeroed together with the new start time, so
        // values from a previous shift do not carry over.
        prefs.edit().putBoolean(K_ACTIVE, true).putLong(K_STARTED, System.currentTimeMillis())
                .putLong(K_LAST_ALIVE, 0L).putFloat(K_SHIFT_DIST, 0f).commit();
    }

    /**
     * Only clears the flag; the start time, distance and session fields stay stored.
     */
    void endShift() { prefs.edit().putBoolean(K_ACTIVE, false).commit(); }

    /** Kết thúc ca và xoá refresh token đã lưu (commit đồng bộ). */
    void clearSession() {
        // After this, refreshToken() returns "" and hasSession() is false, while uid, api key and
        // tokenGeneration are kept.
        prefs.edit().putBoolean(K_ACTIVE, false).remove(K_REFRESH).commit();
    }

    /** Ghi lại việc người dùng đã xác nhận cho phép app tự khởi động. */
    void setAutostartConfirmed() { prefs.edit().putBoolean(K_AUTOSTART_OK, true).apply(); }
    /**
     * apply() makes this asynchronous, so a read in another process right afterwards may still see
     * the older time.
     */
    void markAlive(long timeMillis) { prefs.edit().putLong(K_LAST_ALIVE, timeMillis).apply(); }
}
