package vn.rendatix.caosukontum.baove;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.AppServerStub;

/**
 * The start example (mvn -Pstart test -Dsteps=FILE): the stand-in server with the file's accounts,
 * MainActivity launched as the launcher does, then each step played as the phone would and what
 * comes back printed. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class StartApp {
    private final Map<Integer, String> shown = new HashMap<>();
    private int pageSeen;

    @Test
    public void run() throws Exception {
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("steps"))),
                StandardCharsets.UTF_8));
        Map<String, String> accounts = new HashMap<>();
        JSONObject acc = input.getJSONObject("accounts");
        for (Iterator<String> it = acc.keys(); it.hasNext(); ) {
            String k = it.next();
            accounts.put(k, acc.getString(k));
        }
        AppServerStub server = new AppServerStub(0, accounts, null);
        AppHost host = new AppHost();
        String listener = host.post("Tracking.addListener", new JSONObject().put("eventName", "location"));
        play(host, listener, new JSONObject().put("call", "Tracking.setServer")
                .put("options", new JSONObject().put("url", server.url())));
        for (int i = 0; i < input.getJSONArray("steps").length(); i++)
            play(host, listener, input.getJSONArray("steps").getJSONObject(i));

        for (String col : new String[] { "gs_live", "gs_tracks", "gs_events" }) {
            System.out.println("== " + col + " on the stand-in server");
            for (Map.Entry<String, JSONObject> d : server.docs(col).entrySet())
                System.out.println(d.getKey() + " " + d.getValue());
        }
        host.destroy();
        server.stop();
    }

    private void play(AppHost host, String listener, JSONObject step) throws Exception {
        System.out.println("> " + step);
        if (step.has("call")) {
            JSONObject r = host.call(step.getString("call"), step.optJSONObject("options"));
            System.out.println("  " + (r.getBoolean("success") ? "resolved " + r.opt("data")
                    : "rejected " + r.getJSONObject("error").optString("message")));
        } else if (step.has("fix")) {
            JSONObject f = step.getJSONObject("fix");
            host.fix(f.getDouble("lat"), f.getDouble("lng"), (float) f.optDouble("acc", 5),
                    (float) f.optDouble("speed", -1));
        } else if (step.has("broadcast")) {
            host.broadcast(new Intent(step.getString("broadcast")));
        } else if (step.has("alarm")) {
            System.out.println("  " + (host.fireAlarm() ? "watchdog alarm fired" : "no alarm set"));
        } else if (step.has("wait")) {
            host.advance(step.getLong("wait"));
        }
        for (; pageSeen < host.toPage.size(); pageSeen++) {
            JSONObject m = host.toPage.get(pageSeen);
            if (listener.equals(m.optString("callbackId"))) System.out.println("  location event " + m.opt("data"));
        }
        for (StatusBarNotification n : host.notifications().getActiveNotifications()) {
            Notification no = n.getNotification();
            String text = no.extras.getString(Notification.EXTRA_TITLE) + " | " + no.extras.getString(Notification.EXTRA_TEXT);
            if (!text.equals(shown.put(n.getId(), text))) System.out.println("  notification " + n.getId() + ": " + text);
        }
    }
}
