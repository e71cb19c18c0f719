package com.talvario.drivewell.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.talvario.drivewell.api.ServiceConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectionManagerTest {

    @Test
    public void onlyTheConfiguredCountriesAreValid() throws Exception {
        ServiceHost host = new ServiceHost();
        final Context app = RuntimeEnvironment.getApplication();
        ConnectionManager cm = ConnectionManager.get(app);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("fr");
        assertTrue(cm.isValidCountry());   // no list: every country

        host.config.customizeService(new ServiceConfiguration() {
            public String getEndpoint() { return "https://localhost"; }
            public String getCmtApiKey() { return null; }
            public boolean isReleaseMode() { return false; }
            public ComponentName getTripRecordingService() { return null; }
            public ComponentName getAnomalyReceiver() { return null; }
            @Override
            public Set<String> getValidCountries() { return Collections.singleton("US"); }
        });
        cm.readConfiguration();
        assertFalse(cm.isValidCountry());
        shadowOf(tm).setNetworkCountryIso("us");
        assertTrue(cm.isValidCountry());
        shadowOf(tm).setNetworkCountryIso("");
        assertTrue(cm.isValidCountry());   // unknown: presumed valid
    }
}
