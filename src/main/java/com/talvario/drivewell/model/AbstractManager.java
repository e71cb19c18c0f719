package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.service.CLog;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Base of the model's managers: holds the model, follows its start and stop with a bus
 * registration, and keeps JSON copies of server answers in shared preferences.
 */
public abstract class AbstractManager {
    private static final String TAG = "AbstractManager";

    final Model mModel;
    final Context mContext;
    boolean mIsBusRegistered = false;

    AbstractManager(Model model) {
        mModel = model;
        mContext = model.getContext();
    }

    public Model getModel() {
        return mModel;
    }

    void onStart() {
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
        }
    }

    void onStop() {
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
    }

    /**
     * Public calls start tasks and threads that report back to the main thread, so they are made
     * from the main thread only.
     */
    void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(getClass().getSimpleName() + " called off the main thread");
        }
    }

    <T> T loadFromJson(String tag, String key, Type type) {
        return loadFromJson(tag, Sp.get(mContext), key, type);
    }

    @SuppressWarnings("unchecked")
    <T> T loadFromJson(String tag, SharedPreferences prefs, String key, Type type) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return (T) mModel.getGson().fromJson(json, type);
        } catch (JsonParseException e) {
            CLog.w(tag, "loadFromJson " + key + ": " + e.getMessage());
            return null;
        }
    }

    void saveToJson(String tag, String key, Object value, Type type) {
        SharedPreferences.Editor editor = Sp.get(mContext).edit();
        saveToJson(tag, editor, key, value, type);
        editor.apply();
    }

    /**
     * Writes into the given editor; the caller applies it.
     */
    void saveToJson(String tag, SharedPreferences.Editor editor, String key, Object value, Type type) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, mModel.getGson().toJson(value, type));
        }
    }

    <T> void postToUiThread(final Callback<T> callback, final T value) {
        if (callback == null) {
            return;
        }
        mModel.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.post(value);
            }
        });
    }
}
