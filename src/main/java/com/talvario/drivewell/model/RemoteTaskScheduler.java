package com.talvario.drivewell.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Runs the app-server tasks. A task that may wait (Delay.OK) is skipped while another with the
 * same caller tag is queued or running, and is queued while the network is down; the queue is
 * sent when the network returns. Delay.NONE runs at once. A write (runUniqueTask) is never
 * skipped: the newest one with a caller tag is kept.
 */
public class RemoteTaskScheduler {
    private static final String TAG = "RemoteTaskScheduler";

    private static RemoteTaskScheduler sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mRunning = new HashSet<>();
    private final List<QueuedTask> mQueue = new ArrayList<>();

    private static class QueuedTask {
        final AppServerAsyncTask<?, ?> task;
        final QueuedNetworkCallback<?> callback;

        QueuedTask(AppServerAsyncTask<?, ?> task, QueuedNetworkCallback<?> callback) {
            this.task = task;
            this.callback = callback;
        }
    }

    public static synchronized RemoteTaskScheduler get(Context context) {
        // One per application: a new application (a new process, or a test) starts afresh.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new RemoteTaskScheduler(context.getApplicationContext());
        }
        return sInstance;
    }

    private RemoteTaskScheduler(Context context) {
        mContext = context;
    }

    public void runTask(AppServerAsyncTask<?, ?> task, Delay delay, QueuedNetworkCallback<?> callback) {
        if (delay == Delay.NONE) {
            execute(task);
        } else {
            schedule(task, callback);
        }
    }

    /**
     * Runs a write: it replaces a queued one with the same caller tag, and waits for one that is
     * running, or for the network.
     */
    public void runUniqueTask(AppServerAsyncTask<?, ?> task, QueuedNetworkCallback<?> callback) {
        synchronized (this) {
            for (Iterator<QueuedTask> it = mQueue.iterator(); it.hasNext(); ) {
                QueuedTask q = it.next();
                if (q.task.mCallerTag.equals(task.mCallerTag)) {
                    CLog.v(TAG, "replaced " + task.mCallerTag);
                    it.remove();
                    if (q.callback != null) {
                        q.callback.skipped();
                    }
                }
            }
            if (mRunning.contains(task.mCallerTag) || !isNetworkAvailable()) {
                mQueue.add(new QueuedTask(task, callback));
                if (callback != null) {
                    callback.enqueued();
                }
                return;
            }
        }
        execute(task);
    }

    private void schedule(AppServerAsyncTask<?, ?> task, QueuedNetworkCallback<?> callback) {
        synchronized (this) {
            if (isPending(task.mCallerTag)) {
                CLog.v(TAG, "skipped " + task.mCallerTag);
                if (callback != null) {
                    callback.skipped();
                }
                return;
            }
            if (!isNetworkAvailable()) {
                CLog.i(TAG, "no network, queued " + task.mCallerTag);
                mQueue.add(new QueuedTask(task, callback));
                if (callback != null) {
                    callback.enqueued();
                }
                return;
            }
        }
        execute(task);
    }

    private boolean isPending(String tag) {
        if (mRunning.contains(tag)) {
            return true;
        }
        for (QueuedTask q : mQueue) {
            if (q.task.mCallerTag.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private void execute(final AppServerAsyncTask<?, ?> task) {
        synchronized (this) {
            mRunning.add(task.mCallerTag);
        }
        // AsyncTask reports to the main thread; starting it there keeps the order of calls.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * Called by each task when it has ended. A network error leaves the queue waiting for the
     * network; otherwise anything queued meanwhile is sent.
     */
    public void taskEnded(String callerTag, boolean networkError) {
        synchronized (this) {
            mRunning.remove(callerTag);
        }
        if (!networkError) {
            onNetworkAvailable();
        }
    }

    /**
     * Sends the queued tasks whose caller tag is not running, in the order they were queued, if
     * the network is up.
     */
    public void onNetworkAvailable() {
        List<QueuedTask> toRun;
        synchronized (this) {
            if (mQueue.isEmpty() || !isNetworkAvailable()) {
                return;
            }
            toRun = new ArrayList<>();
            for (Iterator<QueuedTask> it = mQueue.iterator(); it.hasNext(); ) {
                QueuedTask q = it.next();
                if (!mRunning.contains(q.task.mCallerTag)) {
                    it.remove();
                    toRun.add(q);
                    mRunning.add(q.task.mCallerTag);
                }
            }
        }
        CLog.i(TAG, "network available, sending " + toRun.size() + " queued tasks");
        for (QueuedTask q : toRun) {
            execute(q.task);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
