package vn.rendatix.caosukontum.baove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class ApkInstallerPluginTest {
    private static final byte[] APK = "PK\u0003\u0004 not really an apk".getBytes();
    private HttpServer files;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, APK.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(APK);
            }
        });
        files.start();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.destroy();
        files.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }

    @Test
    public void installDownloadsTheApkAndHandsItToTheSystemInstaller() throws Exception {
        JSONObject r = host.call("ApkInstaller.install", new JSONObject().put("url", url("/app.apk")));
        assertTrue(r.getBoolean("success"));
        Intent i = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content", i.getData().getScheme());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = host.app.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void aMissingFileOrAnEmptyUrlIsRejectedAndStartsNothing() throws Exception {
        assertFalse(host.call("ApkInstaller.install", new JSONObject().put("url", url("/none.apk"))).getBoolean("success"));
        assertFalse(host.call("ApkInstaller.install", new JSONObject().put("url", "")).getBoolean("success"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
