/*
 * Stores the user's start-recording date and profile expiration as epoch-millisecond longs in
 * shared preferences, and derives from them whether the user is currently active. set writes only
 * the values that differ from what is stored, either into an editor supplied by the caller or into
 * one it creates and applies itself. The readers query the preferences on every call, so values
 * written into a caller's editor show up only after the caller applies it.
 */
package com.talvario.drivewell.datamodel;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.types.Profile;
import com.talvario.drivewell.service.CLog;

import java.util.Date;

public class UserProfileManager {
    private static final String TAG = "UserProfileManager";

    private final SharedPreferences mPrefs;
    private final String EXPIRATION_KEY = "com.talvario.drivewell.PROFILE_EXPIRATION_TS";
    private final String START_RECORDING_DATE_KEY = "START_RECORDING_DATE_KEY";

    private static UserProfileManager sUserProfileManager;
    public synchronized static UserProfileManager get(Context context) {
        if (sUserProfileManager == null) {
            sUserProfileManager = new UserProfileManager(context);
        }
        return sUserProfileManager;
    }

    private UserProfileManager(Context context) {
        mPrefs = Sp.get(context);
    }

    public synchronized void set(Profile profile, SharedPreferences.Editor editor) {
        // A null profile leaves the stored dates untouched.
        if(profile == null) return;

        set(profile.startRecordingDate,profile.expirationDate,editor);
    }

    public boolean isUserActive() {
        // Active means the expiration day has not been passed and the start-recording date has
        // been reached.
        return (getDaysRemainingInTrial() >= 0) && isAfterStartRecordingDate();
    }
    public boolean isAfterStartRecordingDate() {
        long ts = mPrefs.getLong(START_RECORDING_DATE_KEY, 0);
        // No stored start date, or a non-positive one, puts no restriction on the user.
        if (ts <= 0) {
            return true;
        }
        return ts < System.currentTimeMillis();
    }

    public int getDaysRemainingInTrial() {
        long endTs = mPrefs.getLong(EXPIRATION_KEY, 0);

        // if no info is available, set DaysRemainingInTrial to infinity.
        if (endTs != 0) {
            long diff = endTs - new Date().getTime();
            // The division yields a double and the int cast truncates toward zero. For example, 36
            // hours left gives 1, and 12 hours past expiration gives 0, which isUserActive still
            // accepts.
            return (int)(Math.ceil(diff)/(1000*60*60*24));
        } else {
            // With no stored expiration, Integer.MAX_VALUE makes the trial check in isUserActive
            // always pass.
            return Integer.MAX_VALUE;
        }
    }

    public void set(Date startRecordingDate, Date expirationDate, SharedPreferences.Editor editor) {
        SharedPreferences.Editor prefsEditor = editor;
        if(prefsEditor == null) {
            prefsEditor = mPrefs.edit();
        }

        boolean changed = false;
        if(startRecordingDate != null) {
            long ts = startRecordingDate.getTime();
            // The -1 default makes any non-negative timestamp count as a change when no value is
            // stored yet.
            if(ts != mPrefs.getLong(START_RECORDING_DATE_KEY, -1)) {
                changed = true;
                prefsEditor.putLong(START_RECORDING_DATE_KEY, ts);
            }
        }
        if(expirationDate != null) {
            long ts = expirationDate.getTime();
            if(ts != mPrefs.getLong(EXPIRATION_KEY, -1)) {
                changed = true;
                prefsEditor.putLong(EXPIRATION_KEY, ts);
            }
        }

        // only commit an editor created here; a caller's editor is applied by the caller
        if(editor == null && changed) {
            prefsEditor.apply();
        }
        if(changed) {
            // Logs only when at least one of the two values actually changed.
            CLog.i(TAG, "startRecordingDate="+startRecordingDate+" expirationDate="+expirationDate);
        }
    }

}
