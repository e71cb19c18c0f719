package com.talvario.drivewell.app;

import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.CmtServiceListener;

/**
 * The app's recording service (DwApplication.getServiceClass): its foreground notification comes
 * from DwServiceListener.
 */
public class DwService extends CmtService {
    /** The channel of the service's own notification; DwServiceListener creates it. */
    public static final String NOTIFICATION_CHANNEL_SERVICE = "CMT_SERVICE_CHANNEL";

    @NonNull
    @Override
    public CmtServiceListener createListener(CmtService cmtService) {
        return new DwServiceListener(cmtService);
    }
}
