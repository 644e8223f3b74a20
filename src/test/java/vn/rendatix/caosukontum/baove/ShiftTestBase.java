/*
 * Base for the tracking tests. Each test gets a fresh in-memory server on a loopback port and a
 * fresh AppHost whose tracking server is set to that server's URL, and both are torn down
 * afterwards. Subclasses drive the app through host.call with plugin method names. They then check
 * what reached the server's collections, what is still queued in TrackingStore, and which
 * notifications are showing.
 */
package vn.rendatix.caosukontum.baove;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.AppServerStub;

/** The app launched and pointed at the stand-in server, which knows the account rt-1 → u1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public abstract class ShiftTestBase {
    AppServerStub server;
    AppHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a null log keeps the server's writes from
        // being printed.
        server = new AppServerStub(0, Map.of("rt-1", "u1"), null);
        host = new AppHost();
        host.call("Tracking.setServer", new JSONObject().put("url", server.url()));
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop();
    }

    JSONObject startShift() throws Exception {
        return host.call("Tracking.startShift", AppHost.session("rt-1"));
    }

    JSONObject status() throws Exception {
        return host.call("Tracking.getStatus", null).getJSONObject("data");
    }

    /** One field of a stored Firestore document, as text. */
    static String value(JSONObject doc, String field) throws Exception {
        JSONObject v = doc.getJSONObject(field);
        // Firestore wraps each field in a one-key object named for its type, so
        // {"doubleValue":14.35} gives "14.35"; a missing field throws.
        return v.get(v.keys().next()).toString();
    }

    List<String> serverEvents() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject e : server.docs("gs_events").values()) out.add(value(e, "eventType"));
        return out;
    }

    /** Event types, uploaded and still queued. */
    List<String> events() throws Exception {
        List<String> out = serverEvents();
        // Queued events come after the uploaded ones, and only the first 100 in the queue are
        // read.
        for (TrackingStore.Ev e : TrackingStore.get(host.app).events(100)) out.add(e.type);
        return out;
    }

    /**
     * Null means no active notification has this id, which the tests read as the alert having been
     * cleared.
     */
    Notification alert(int id) {
        for (StatusBarNotification n : host.notifications().getActiveNotifications())
            if (n.getId() == id) return n.getNotification();
        return null;
    }
}
