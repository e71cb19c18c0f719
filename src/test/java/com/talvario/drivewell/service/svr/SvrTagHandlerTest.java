package com.talvario.drivewell.service.svr;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.common.Sp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SvrTagHandlerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDwApplication.reset();
        app = RuntimeEnvironment.getApplication();
        Sp.get(app);
    }

    /** The MACs of the SVR alert uploads the handler queued (without location permission: at once). */
    private List<String> queuedUploads() {
        List<String> macs = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (SvrUploadJobService.class.getName().equals(started.getComponent().getClassName())) {
                String tag = started.getData().getSchemeSpecificPart();
                macs.add(tag.substring("SvrTagHandlersvr-".length(), tag.lastIndexOf('-')));
            }
        }
        return macs;
    }

    /** Each SVR tag raises one alert per suppress period, however often it is sighted. */
    @Test
    public void sightingsWithinTheSuppressPeriodRaiseOneAlertPerTag() throws Exception {
        SvrTagHandler handler = SvrTagHandler.getInstance(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        handler.onTagFound(adapter.getRemoteDevice("00:11:22:33:44:AA"), new byte[0]);
        handler.onTagFound(adapter.getRemoteDevice("00:11:22:33:44:AA"), new byte[0]);
        Thread.sleep(5); // an alert is keyed by its time in ms
        handler.onTagFound(adapter.getRemoteDevice("00:11:22:33:44:BB"), new byte[0]);

        assertEquals(Arrays.asList("00:11:22:33:44:aa", "00:11:22:33:44:bb"), queuedUploads());
    }
}
