package com.talvario.drivewell.service.sampler;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.tuple.AudioTuple;
import com.talvario.drivewell.service.tuple.TelephoneTuple;
import com.google.gson.reflect.TypeToken;

/**
 * Samples the phone's audio and call state during a drive, once every period heartbeats, into the
 * engine's "audio" and "telephone" lists. The call state is read only where the configuration
 * allows call-state monitoring.
 */
public class Sampler {
    private static final String TAG = "Sampler";

    private final Context mContext;
    private final int mPeriod;
    private int mTicks;
    private boolean mRunning;

    public Sampler(Context context, int period) {
        mContext = context;
        mPeriod = Math.max(1, period);
    }

    /** Starts sampling with a first sample at once. */
    public synchronized void start() {
        mRunning = true;
        mTicks = 0;
        sample();
    }

    public synchronized void stop() {
        mRunning = false;
    }

    /** One heartbeat: every period-th one takes a sample. */
    public synchronized void tick() {
        if (!mRunning) {
            return;
        }
        mTicks++;
        if (mTicks % mPeriod == 0) {
            sample();
        }
    }

    private void sample() {
        if (!AppConfiguration.enablePhoneTelematicsLogging()) {
            return;
        }
        AudioTuple audio = readAudio();
        if (audio != null) {
            push("audio", CmtService.getGson().toJson(audio, new TypeToken<AudioTuple>() {}.getType()));
        }
        if (AppConfiguration.getConfiguration(mContext).isAllowCallStateMonitoring()) {
            TelephoneTuple phone = readCallState();
            if (phone != null) {
                push("telephone", CmtService.getGson().toJson(phone, new TypeToken<TelephoneTuple>() {}.getType()));
            }
        }
    }

    private void push(String list, String json) {
        FilterEngineHolder.getEngine(mContext).pushJSONListEntry(list, json);
    }

    private AudioTuple readAudio() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return null;
        }
        AudioTuple.AudioRoute route;
        if (am.isBluetoothA2dpOn()) {
            route = AudioTuple.AudioRoute.BLUETOOTHA_2DP;
        } else if (am.isBluetoothScoOn()) {
            route = AudioTuple.AudioRoute.BLUETOOTH_HEADSET;
        } else if (am.isSpeakerphoneOn()) {
            route = AudioTuple.AudioRoute.SPEAKERPHONE;
        } else if (am.isWiredHeadsetOn()) {
            route = AudioTuple.AudioRoute.HEADPHONES;
        } else {
            route = AudioTuple.AudioRoute.DEFAULT;
        }
        return new AudioTuple(route, am.getStreamVolume(AudioManager.STREAM_MUSIC), am.isMusicActive());
    }

    private TelephoneTuple readCallState() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        try {
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    return new TelephoneTuple(TelephoneTuple.TelephoneEvent.CALL_STATE_RINGING);
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    return new TelephoneTuple(TelephoneTuple.TelephoneEvent.CALL_STATE_OFFHOOK);
                default:
                    return new TelephoneTuple(TelephoneTuple.TelephoneEvent.CALL_STATE_IDLE);
            }
        } catch (SecurityException e) {
            CLog.w(TAG, "call state not permitted");
            return null;
        }
    }
}
