/*
 * Runs authentication requests one at a time on one background thread and reports each outcome on
 * the main thread. authenticate queues the callback and starts the worker on first use; the worker
 * takes callbacks in arrival order and either reuses an existing authenticated state or sends a
 * request for a new Profile. Each outcome is reduced to an HTTP-style code, and 200 means success.
 */
package com.talvario.drivewell.datamodel.selfauth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.datamodel.types.Profile;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.AuthenticationTask;

import java.util.concurrent.LinkedBlockingQueue;

public class SelfAuthenticator {

    private static final String TAG = "SelfAuthenticator";
    private static SelfAuthenticator sSelfAuthenticator;
    private final Context mContext;
    private LinkedBlockingQueue<SelfAuthCallback> mQueue;
    private Runnable mProcessor;

    public static synchronized SelfAuthenticator get(Context context) {
        if (sSelfAuthenticator == null) {
            sSelfAuthenticator = new SelfAuthenticator(context);
        }
        return sSelfAuthenticator;
    }

    private SelfAuthenticator(Context context) {
        // Holding the application context keeps the singleton from pinning whichever Activity
        // first called get.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so lazy queue creation and the one-time thread start cannot race; mProcessor is
     * never reset, so at most one worker thread is started.
     */
    synchronized public void authenticate(@NonNull SelfAuthCallback callback) {
        if (mQueue == null) {
            mQueue = new LinkedBlockingQueue<>();
        }
        mQueue.add(callback);
        if (mProcessor == null) {
            mProcessor = new Processor();
            Thread thread = new Thread(mProcessor);
            thread.setName("SelfAuthenticator");
            thread.start();
        }
    }

    private class Processor implements Runnable {
        @Override
        public void run() {
            while (true) {
                SelfAuthCallback cb = null;
                try {
                    cb = mQueue.take();
                } catch (InterruptedException x) {
                    CLog.e(TAG, "Interrupted", x);
                    continue;
                }
                process(cb);
            }
        }
    }

    private void process(@NonNull SelfAuthCallback callback) {
        CLog.i(TAG, "start");
        // Already authenticated devices skip the network call and take the same 200 success path
        // as a fresh login.
        if (AppConfiguration.getConfiguration(mContext).isAuthenticated()) {
            postToMainThread(callback, 200);
            // HTTP 200 means already authenticated
        } else {
            Profile profile = new Profile();
            AuthenticationTask authTask = new AuthenticationTask(mContext, profile);
            authTask.makeRequest();
            postToMainThread(callback, authTask.getCode());
            CLog.i(TAG, "end");
        }
    }

    private void postToMainThread(final SelfAuthCallback callback, final int httpCode) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only exactly 200 counts as success, and the configuration-changed broadcast is
                // sent before onSuccess; any other code, e.g. 401, goes to onFailure unchanged.
                if (httpCode == 200) {
                    Intent intent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    callback.onSuccess();
                } else {
                    callback.onFailure(httpCode);
                }
            }
        });
    }
}
