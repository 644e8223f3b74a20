/*
 * Talks to Firebase over REST. It swaps the stored refresh token for an ID token, caches it, and
 * sends batched Firestore commits signed with that token. Callers build writes with createWrite (a
 * new auto-ID document that must not already exist) or mergeWrite (a field-masked update), using
 * the fs* helpers or toFsFields for values. patchLive does this for the user's live document.
 * Every request goes through http(), and diaChi sends Google hosts through the configured server
 * prefix when one is set.
 */
package vn.rendatix.caosukontum.baove;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lớp dùng chung để nói chuyện với Firebase qua REST. Xử lý token (tự gia hạn), commit ghi
 * Firestore, và ánh xạ giá trị sang định dạng Firestore.
 */
final class Uploader {

    /**
     * 90 days in milliseconds (7,776,000,000); the 90L literal keeps the product in long
     * arithmetic, since it is too large for int.
     */
    static final long GPS_TTL_MS = 90L * 24 * 3600 * 1000;

    static final String C_LIVE = "gs_live", C_TRACKS = "gs_tracks", C_EVENTS = "gs_events";

    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RNG = new SecureRandom();

    private final TrackingConfig cfg;

    /**
     * Cached ID token and its absolute expiry in epoch ms; both are reset by invalidateToken and
     * read under the instance lock in token().
     */
    private String idToken;
    private long idTokenExpiresAt;
    /**
     * Starts at -1, so the first token() call sees a generation change unless the config reports
     * -1 itself.
     */
    private int tokenGen = -1;

    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 15_000;

    Uploader(TrackingConfig cfg) {
        this.cfg = cfg;
    }

    synchronized void invalidateToken() {
        idToken = null;
        idTokenExpiresAt = 0;
    }

    String diaChi(String u) {
        String mc = cfg.mayChu();
        if (mc == null || mc.isEmpty()) return u;
        while (mc.endsWith("/")) mc = mc.substring(0, mc.length() - 1);
        if (u.startsWith("https://firestore.googleapis.com/"))
            return mc + "/fs/" + u.substring("https://firestore.googleapis.com/".length());
        if (u.startsWith("https://securetoken.googleapis.com/"))
            return mc + "/st/" + u.substring("https://securetoken.googleapis.com/".length());
        return u;
    }

    /**
     * Returns a usable ID token, refreshing through securetoken when the cached one is missing or
     * near expiry. Failures that cannot be retried raise AuthBrokenException; other failures raise
     * a plain Exception.
     */
    synchronized String token() throws Exception {
        if (tokenGen != cfg.tokenGeneration()) {
            invalidateToken();
            tokenGen = cfg.tokenGeneration();
        }
        long now = System.currentTimeMillis();
        // Reuses the cached token only while more than 5 minutes (300,000 ms) remain before its
        // expiry.
        if (idToken != null && now < idTokenExpiresAt - 300_000L) return idToken;
        if (cfg.refreshToken().isEmpty()) throw new AuthBrokenException("Chưa có phiên đăng nhập");

        String body = "grant_type=refresh_token&refresh_token="
                + URLEncoder.encode(cfg.refreshToken(), "UTF-8");
        String url = diaChi("https://securetoken.googleapis.com/v1/token?key=" + cfg.apiKey());
        HttpResult r = http("POST", url, "application/x-www-form-urlencoded", body,
                CONNECT_TIMEOUT, READ_TIMEOUT, null);
        if (r.code == 200) {
            JSONObject j = new JSONObject(r.body);
            String tk = j.optString("user_id", "");
            // A refreshed token whose user_id differs from the configured uid is rejected; a
            // response without user_id skips this check.
            if (!tk.isEmpty() && !tk.equals(cfg.uid()))
                throw new AuthBrokenException("Token không thuộc tài khoản đang trong ca");
            idToken = j.getString("id_token");
            // expires_in is in seconds and defaults to "3600", giving an expiry of now + 3,600,000
            // ms. Here now was read before the request, so network time shortens the window
            // slightly.
            idTokenExpiresAt = now + Long.parseLong(j.optString("expires_in", "3600")) * 1000L;
            // Stores the rotated refresh token returned by the server, or "" when the response
            // lacks one.
            cfg.saveRefreshToken(j.optString("refresh_token", ""));
            return idToken;
        }
        String msg = errorMessage(r.body);
        // Only these status codes combined with one of these messages count as broken
        // authentication; anything else, such as a 500, becomes a plain Exception.
        if ((r.code == 400 || r.code == 401 || r.code == 403)
                && (msg.contains("INVALID_REFRESH_TOKEN") || msg.contains("TOKEN_EXPIRED")
                || msg.contains("USER_DISABLED") || msg.contains("USER_NOT_FOUND")
                || msg.contains("INVALID_GRANT_TYPE") || msg.contains("PROJECT_NUMBER_MISMATCH")))
            throw new AuthBrokenException(msg);
        throw new Exception("securetoken HTTP " + r.code + " " + msg);
    }

    void patchLive(JSONObject fields) throws Exception {
        patchLive(fields, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    void patchLive(JSONObject fields, int connectTimeoutMs, int readTimeoutMs) throws Exception {
        JSONObject f = toFsFields(fields);
        // Added after conversion so it is a real timestamp and still lands in the merge mask built
        // from the field keys.
        f.put("updatedAt", fsTime(System.currentTimeMillis()));
        JSONArray writes = new JSONArray().put(mergeWrite(C_LIVE, cfg.uid(), f));
        commit(writes, connectTimeoutMs, readTimeoutMs);
    }

    void commit(JSONArray writes) throws Exception {
        // Default commits allow 30 s to read, double the 15 s used for live patches and token
        // refreshes.
        commit(writes, CONNECT_TIMEOUT, 30_000);
    }

    void commit(JSONArray writes, int connectTimeoutMs, int readTimeoutMs) throws Exception {
        // An empty batch returns without fetching a token or touching the network.
        if (writes.length() == 0) return;
        JSONObject body = new JSONObject().put("writes", writes);
        String url = diaChi("https://firestore.googleapis.com/v1/projects/" + cfg.projectId()
                + "/databases/(default)/documents:commit");
        // At most two attempts. A 401 on the first attempt drops the cached token so token()
        // refreshes it; a second 401 or any other non-200 response throws.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpResult r = http("POST", url, "application/json", body.toString(),
                    connectTimeoutMs, readTimeoutMs, "Bearer " + token());
            if (r.code == 200) return;
            if (r.code == 401 && attempt == 0) {
                invalidateToken();
                continue;
            }
            throw new Exception("Firestore HTTP " + r.code + " " + errorMessage(r.body));
        }
    }

    String docName(String col, String docId) {
        return "projects/" + cfg.projectId() + "/databases/(default)/documents/" + col + "/" + docId;
    }

    /**
     * Mutates the caller's fields: track and event documents without expireAt get one set to now +
     * 90 days. The exists=false precondition makes the commit fail if the random ID is already
     * taken.
     */
    JSONObject createWrite(String col, JSONObject fields) throws JSONException {
        if ((C_TRACKS.equals(col) || C_EVENTS.equals(col)) && !fields.has("expireAt"))
            fields.put("expireAt", fsTime(System.currentTimeMillis() + GPS_TTL_MS));
        return new JSONObject()
                .put("update", new JSONObject().put("name", docName(col, autoId()))
                        .put("fields", fields))
                .put("currentDocument", new JSONObject().put("exists", false));
    }

    /**
     * The update mask lists exactly the keys of fields, so only those fields are overwritten and
     * other fields of the document stay as they are.
     */
    JSONObject mergeWrite(String col, String docId, JSONObject fields) throws JSONException {
        JSONArray mask = new JSONArray();
        Iterator<String> it = fields.keys();
        while (it.hasNext()) mask.put(it.next());
        return new JSONObject()
                .put("update", new JSONObject().put("name", docName(col, docId)).put("fields", fields))
                .put("updateMask", new JSONObject().put("fieldPaths", mask));
    }

    /**
     * 20 characters, each drawn uniformly from the 62-symbol alphabet with SecureRandom.
     */
    static String autoId() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) sb.append(ID_CHARS.charAt(RNG.nextInt(ID_CHARS.length())));
        return sb.toString();
    }

    static JSONObject fsString(String v) throws JSONException {
        return new JSONObject().put("stringValue", v == null ? "" : v);
    }

    static JSONObject fsDouble(double v) throws JSONException {
        return new JSONObject().put("doubleValue", v);
    }

    static JSONObject fsInt(long v) throws JSONException {
        // Firestore's JSON form carries 64-bit integers as strings, so the value is written as
        // "42" rather than 42.
        return new JSONObject().put("integerValue", String.valueOf(v));
    }

    static JSONObject fsBool(boolean v) throws JSONException {
        return new JSONObject().put("booleanValue", v);
    }

    static JSONObject fsTime(long epochMs) throws JSONException {
        return new JSONObject().put("timestampValue", iso(epochMs));
    }

    /**
     * Checks Integer and Long before the generic Number, so whole numbers become integerValue and
     * other numbers become doubleValue. JSONObject.NULL maps to nullValue, and everything else,
     * including nested objects and arrays, is stored as its string form.
     */
    static JSONObject toFsFields(JSONObject o) throws JSONException {
        JSONObject out = new JSONObject();
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object v = o.get(k);
            if (v instanceof Boolean) out.put(k, fsBool((Boolean) v));
            else if (v instanceof Integer || v instanceof Long)
                out.put(k, fsInt(((Number) v).longValue()));
            else if (v instanceof Number) out.put(k, fsDouble(((Number) v).doubleValue()));
            else if (v == JSONObject.NULL) out.put(k, new JSONObject().put("nullValue", JSONObject.NULL));
            else out.put(k, fsString(String.valueOf(v)));
        }
        return out;
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. For
     * example, 0 gives "1970-01-01T00:00:00.000Z".
     */
    static String iso(long epochMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMs));
    }

    /**
     * Calendar date in Vietnam time (UTC+7); 61,200,000 ms (17:00 UTC on 1970-01-01) already
     * yields "1970-01-02".
     */
    static String vnDate(long epochMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return f.format(new Date(epochMs));
    }

    static final class AuthBrokenException extends Exception {
        AuthBrokenException(String m) { super(m); }
    }

    static final class HttpResult {
        int code;
        String body;
    }

    /**
     * Sends one request and returns its status and body text for any status code; only I/O
     * problems throw. The connection is always released in the finally block.
     */
    private HttpResult http(String method, String url, String contentType, String body,
                            int connectTimeoutMs, int readTimeoutMs, String bearer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(connectTimeoutMs);
            c.setReadTimeout(readTimeoutMs);
            c.setUseCaches(false);
            String referer = cfg.referer();
            if (referer != null && !referer.isEmpty()) c.setRequestProperty("Referer", referer);
            if (bearer != null) c.setRequestProperty("Authorization", bearer);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                // Declares the exact byte length in advance, so the body is streamed without
                // buffering and Content-Length matches the UTF-8 size.
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(bytes);
                }
            }
            HttpResult r = new HttpResult();
            r.code = c.getResponseCode();
            // Responses with status 400 or above must be read from the error stream, which can be
            // null; the body is then "".
            InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            r.body = in == null ? "" : readAll(in);
            return r;
        } finally {
            c.disconnect();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Prefers error.message, then error as a plain string. A non-JSON body, or one without either
     * form, is returned as-is, cut to 300 characters.
     */
    private static String errorMessage(String body) {
        if (body == null) return "";
        try {
            Object err = new JSONObject(body).opt("error");
            if (err instanceof JSONObject) return ((JSONObject) err).optString("message", body);
            if (err instanceof String) return (String) err;
        } catch (Exception ignored) {
        }
        return body.length() > 300 ? body.substring(0, 300) : body;
    }
}
