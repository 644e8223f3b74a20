/*
 * Stand-in for the app's server (TrackingConfig.mayChu), which cannot be had here. It does the real
 * work of the two kinds of call the app makes through Uploader.diaChi:
 *   POST /st/v1/token?key=K                                  refresh-token grant (secure token)
 *   POST /fs/v1/projects/P/databases/(default)/documents:commit   Firestore commit
 * Accounts (refresh token -> uid) are given when it starts. Documents are kept in memory, and
 * printed one line a write when started from the command line:
 *   java -cp ... server.AppServerStub PORT REFRESH_TOKEN=UID [...]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServerStub {
    private static final long TOKEN_LIFE_MS = 3600_000L;
    private static final SecureRandom RNG = new SecureRandom();

    /** refresh token -> uid; remove one to revoke it. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** "collection/docId" -> Firestore fields. */
    private final Map<String, JSONObject> docs = new TreeMap<>();
    private final Map<String, Long> idTokens = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final PrintStream log;

    public AppServerStub(int port, Map<String, String> accounts, PrintStream log) throws Exception {
        this.accounts.putAll(accounts);
        this.log = log;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/st/v1/token", guard(this::token));
        http.createContext("/fs/v1/projects/", guard(this::commit));
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The documents of one collection, id -> fields, in id order. */
    public synchronized Map<String, JSONObject> docs(String collection) {
        Map<String, JSONObject> out = new TreeMap<>();
        for (Map.Entry<String, JSONObject> e : docs.entrySet())
            if (e.getKey().startsWith(collection + "/")) out.put(e.getKey().substring(collection.length() + 1), e.getValue());
        return out;
    }

    /**
     * The query string is never read, so any key or none is accepted; the real secure token API
     * rejects a request without a valid key.
     */
    private void token(HttpExchange ex) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String kv : read(ex).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) form.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        if (!"refresh_token".equals(form.get("grant_type"))) {
            error(ex, 400, "INVALID_GRANT_TYPE");
            return;
        }
        String refresh = form.getOrDefault("refresh_token", "");
        String uid = accounts.get(refresh);
        if (uid == null) {
            error(ex, 400, "INVALID_REFRESH_TOKEN");
            return;
        }
        String idToken = randomId(40);
        idTokens.put(idToken, System.currentTimeMillis() + TOKEN_LIFE_MS);
        send(ex, 200, new JSONObject().put("id_token", idToken).put("user_id", uid)
                .put("expires_in", String.valueOf(TOKEN_LIFE_MS / 1000)).put("refresh_token", refresh)
                .put("token_type", "Bearer"));
    }

    private void commit(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        // Only the path suffix is checked, so any project id is accepted, unlike Firestore, which
        // has to find the named project.
        if (!path.endsWith("/databases/(default)/documents:commit")) {
            error(ex, 404, "NOT_FOUND");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long expiry = auth == null || !auth.startsWith("Bearer ") ? null : idTokens.get(auth.substring(7));
        // Any unexpired id token issued here may write any document; Firestore would also apply
        // its security rules, which can refuse a write for another user's uid.
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            error(ex, 401, "UNAUTHENTICATED");
            return;
        }
        String now = iso(System.currentTimeMillis());
        JSONArray writes = new JSONObject(read(ex)).optJSONArray("writes");
        JSONArray results = new JSONArray();
        List<String> written = new ArrayList<>();
        synchronized (this) {
            // Applied to a copy first: the commit is all or nothing.
            Map<String, JSONObject> next = new TreeMap<>(docs);
            for (int i = 0; writes != null && i < writes.length(); i++) {
                JSONObject w = writes.getJSONObject(i);
                // Each write must be an update: a delete or transform write throws here and gets
                // 400, where Firestore applies it.
                JSONObject update = w.getJSONObject("update");
                String name = update.getString("name");
                String key = name.substring(name.indexOf("/documents/") + "/documents/".length());
                JSONObject fields = update.optJSONObject("fields");
                if (fields == null) fields = new JSONObject();
                JSONObject current = w.optJSONObject("currentDocument");
                if (current != null && current.has("exists") && current.getBoolean("exists") != next.containsKey(key)) {
                    error(ex, current.getBoolean("exists") ? 404 : 409,
                            current.getBoolean("exists") ? "NOT_FOUND" : "ALREADY_EXISTS");
                    return;
                }
                JSONObject mask = w.optJSONObject("updateMask");
                if (mask == null) {
                    next.put(key, fields);
                } else {
                    JSONObject merged = next.containsKey(key) ? new JSONObject(next.get(key).toString()) : new JSONObject();
                    JSONArray paths = mask.optJSONArray("fieldPaths");
                    for (int p = 0; paths != null && p < paths.length(); p++) {
                        String f = paths.getString(p);
                        if (fields.has(f)) merged.put(f, fields.get(f));
                        else merged.remove(f);
                    }
                    next.put(key, merged);
                }
                written.add(key);
            }
            docs.clear();
            docs.putAll(next);
            for (String key : written) {
                results.put(new JSONObject().put("updateTime", now));
                if (log != null) log.println(key + " " + docs.get(key));
            }
        }
        send(ex, 200, new JSONObject().put("writeResults", results).put("commitTime", now));
    }

    private interface Route { void handle(HttpExchange ex) throws Exception; }

    /** A request it cannot read gets 400. */
    private static HttpHandler guard(Route route) {
        return ex -> {
            try {
                route.handle(ex);
            } catch (Exception e) {
                // Failures get a bare 400 with no body, whereas Firestore answers errors with a
                // JSON error object.
                ex.sendResponseHeaders(400, -1);
                ex.close();
            }
        };
    }

    private static void error(HttpExchange ex, int code, String message) throws Exception {
        send(ex, code, new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", message)));
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String read(HttpExchange ex) throws Exception {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String randomId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RNG.nextInt(chars.length())));
        return sb.toString();
    }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            accounts.put(kv[0], kv[1]);
        }
        AppServerStub s = new AppServerStub(Integer.parseInt(args[0]), accounts, System.out);
        System.out.println("Stand-in server on " + s.url() + " with " + accounts.size() + " account(s)");
    }
}
