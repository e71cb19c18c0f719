/*
 * Customizes the base app by naming DwService as its service class, supplying
 * AppNotificationHelper for notifications, and substituting local fragment subclasses.
 * getNewOverrideFragment maps a log tag to a replacement fragment: AddCarFragment.TAG yields
 * AddCarFragment, "EditProfileFragment" yields EditProfileItemsFragment, and "ProfileFragment"
 * yields ProfileDescriptionFragment.
 */
package com.cynoza.visualdrive;

import android.content.Context;
import android.os.Bundle;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.model.push.NotificationHelper;

public class DwApp extends com.talvario.drivewell.app.DwApp {
    @Override
    public Class getServiceClass() {
        return DwService.class;
    }

    @Override
    protected void onCreate(Bundle under) {
        super.onCreate(under);
    }

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new AppNotificationHelper(context);
    }

    @Override
    public DwFragment getNewOverrideFragment(String logTag) {
        if (logTag.equals(AddCarFragment.TAG)) {
            return AddCarFragment.create();
        }

        if (logTag.equals("EditProfileFragment")) {
            return EditProfileItemsFragment.create();
        }

        if (logTag.equals("ProfileFragment")) {
            return ProfileDescriptionFragment.create();
        }

        // Any other tag gets null; a null logTag throws a NullPointerException at the first equals
        // call instead.
        return null;
    }
}
