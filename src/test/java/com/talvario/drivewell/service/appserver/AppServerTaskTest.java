package com.talvario.drivewell.service.appserver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.talvario.drivewell.app.TestDwApplication;
import com.talvario.drivewell.common.NetworkResultStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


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
        TestDwApplication.reset();
    }

    @Test
    public void queryParametersAreJoinedWithAmpersands() {
        assertEquals("?a=1&b=2", new Query(RuntimeEnvironment.getApplication()).getParameterString());
    }
}
