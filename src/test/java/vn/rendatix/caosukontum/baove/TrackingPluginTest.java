package vn.rendatix.caosukontum.baove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.AppServerStub;

public class TrackingPluginTest extends ShiftTestBase {

    @Test
    public void startShiftOpensTheShiftAndStartsTheService() throws Exception {
        JSONObject r = host.call("Tracking.startShift", AppHost.session("rt-1"));
        System.out.println(r);
        assertTrue(r.getBoolean("success"));
        assertTrue(TrackingService.running);
        host.fix(14.35, 108.0, 5f, 3f);
        host.advance(20_000);
        System.out.println(server.docs("gs_live"));
        System.out.println(host.call("Tracking.getStatus", null));
        System.out.println(host.toPage);
        System.out.println("now=" + System.currentTimeMillis());
    }
}
