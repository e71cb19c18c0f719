package com.talvario.drivewell;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcePipelineTest {

    @Test
    public void handWrittenIdReadsThePinnedString() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0x7f100479, R.string.sdk_version_tag);
        assertEquals(context.getString(R.string.sdk_version_tag),
                context.getString(com.talvario.drivewell.service.R.string.sdk_version_tag));
        assertEquals("com.cynoza.visualdrive", context.getPackageName());
    }
}
