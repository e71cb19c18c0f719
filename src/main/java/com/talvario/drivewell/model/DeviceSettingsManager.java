package com.talvario.drivewell.model;

import com.talvario.drivewell.datamodel.sync.SyncCallback;
import com.talvario.drivewell.datamodel.sync.Syncher;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

/**
 * Keeps the server's copy of the device settings (push token, permissions) current: a login
 * sends them at once through the sync, which runs the DeviceSettingsTask.
 */
public class DeviceSettingsManager extends AbstractManager {
    private static final String TAG = "DeviceSettingsManager";

    DeviceSettingsManager(Model model) {
        super(model);
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        if (change == AuthStateChange.AUTHENTICATED) {
            Syncher.get(mContext).sync(new SyncCallback() {
                @Override
                public void finished(boolean needsReschedule) {
                    CLog.i(TAG, "device settings sync finished needsReschedule=" + needsReschedule);
                }
            });
        }
    }
}
