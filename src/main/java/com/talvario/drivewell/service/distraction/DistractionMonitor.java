package com.talvario.drivewell.service.distraction;

import android.content.Context;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.tuple.Tuple;
import com.google.gson.reflect.TypeToken;

/**
 * Records phone use during a drive: each change of the screen (on/off) and lock state goes to the
 * engine's "distraction" list while the monitor is active.
 */
public class DistractionMonitor {
    private static final String TAG = "DistractionMonitor";

    static class DistractionTuple extends Tuple {
        final boolean screenOn;
        final boolean unlocked;

        DistractionTuple(boolean screenOn, boolean unlocked) {
            this.screenOn = screenOn;
            this.unlocked = unlocked;
        }

        @Override
        public String toString() {
            return "DistractionTuple [screenOn=" + screenOn + ", unlocked=" + unlocked + ", ts=" + ts + "]";
        }
    }

    private static DistractionMonitor sInstance;

    private final Context mContext;
    private boolean mActive;
    private DistractionTuple mLast;

    private DistractionMonitor(CmtService service) {
        mContext = service.getApplicationContext();
    }

    public static synchronized DistractionMonitor getInstance(CmtService service) {
        if (sInstance == null) {
            sInstance = new DistractionMonitor(service);
        }
        return sInstance;
    }

    /**
     * Active during a drive. Starting records the state at once; stopping forgets it.
     */
    public synchronized void setActive(boolean active) {
        mActive = active;
        mLast = null;
        if (active) {
            update();
        }
    }

    public void onScreenStateChanged() {
        update();
    }

    /**
     * Reads the phone's state and records it when it differs from the last one recorded.
     */
    public synchronized void update() {
        if (!mActive) {
            return;
        }
        DistractionChecker checker = DistractionChecker.getInstance(mContext);
        boolean screenOn = checker.isScreenOn();
        boolean unlocked = screenOn && checker.isUnlocked();
        if (mLast != null && mLast.screenOn == screenOn && mLast.unlocked == unlocked) {
            return;
        }
        mLast = new DistractionTuple(screenOn, unlocked);
        CLog.i(TAG, "phone use " + mLast);
        if (AppConfiguration.enablePhoneTelematicsLogging()) {
            String json = CmtService.getGson().toJson(mLast, new TypeToken<DistractionTuple>() {}.getType());
            FilterEngineHolder.getEngine(mContext).pushJSONListEntry("distraction", json);
        }
    }
}
