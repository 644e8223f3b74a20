package vn.rendatix.caosukontum.baove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void opensWithTheBridgeBothPluginsAndTheAppResources() throws Exception {
        AppHost host = new AppHost();
        assertEquals(MainActivity.class.getName(), host.activity.getIntent().getComponent().getClassName());
        assertNotNull(host.bridge.getPlugin("Tracking"));
        assertNotNull(host.bridge.getPlugin("ApkInstaller"));
        assertEquals("Bảo vệ Kon Tum", host.app.getString(R.string.app_name));
        assertEquals(host.app.getPackageName(), host.app.getString(R.string.package_name));
        assertEquals("layout", host.app.getResources().getResourceTypeName(R.layout.activity_main));
        assertEquals("file_paths", host.app.getResources().getResourceEntryName(R.xml.file_paths));
        ServiceInfo service = host.app.getPackageManager()
                .getServiceInfo(new ComponentName(host.app, TrackingService.class), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());
        host.destroy();
    }
}
