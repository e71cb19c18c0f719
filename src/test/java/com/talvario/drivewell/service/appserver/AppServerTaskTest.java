package com.talvario.drivewell.service.appserver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppServerTaskTest {

    static class Query extends AppServerTask<Object, Object> {
        Query(Context context) {
            super(context, null, null, null);
            addParameter("a", "1");
            addParameter("b", "2");
        }

        @Override
        public String getPath() {
            return "/mobile/v3/query";
        }

        @Override
        public NetworkResultStatus handleResult(Object status) {
            return NetworkResultStatus.SUCCESS;
        }

        @Override
        public void handleNetworkError(int statusCode) {
        }

        @Override
        public String getTag() {
            return "Query";
        }
    }

    @Before
    public void setUp() throws Exception {
        for (String[] f : new String[][]{{"com.talvario.drivewell.common.Sp", "sPrefs"},
                {"com.talvario.drivewell.service.AppConfiguration", "sConfiguration"},
                {"com.datatheorem.android.trustkit.TrustKit", "trustKitInstance"},
                {"com.datatheorem.android.trustkit.pinning.TrustManagerBuilder", "baselineTrustManager"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void queryParametersAreJoinedWithAmpersands() {
        assertEquals("?a=1&b=2", new Query(RuntimeEnvironment.getApplication()).getParameterString());
    }
}
