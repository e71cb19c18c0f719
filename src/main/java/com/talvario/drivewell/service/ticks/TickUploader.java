/*
 * Runs tick syncs on a single background worker: sync queues a callback and starts the worker
 * thread the first time, and the worker takes callbacks one by one and runs syncNow for each. A
 * sync runs TickCompressor over the raw datasets and uploads directories, uploads the waiting
 * files in sorted order through AWS when available and then through the proxy, notifies the
 * backend, and prunes dataset rows once nothing is pending. Whether notifications are still
 * pending is kept in shared preferences between runs. Each callback is finally told whether
 * another run should be scheduled.
 */
package com.talvario.drivewell.service.ticks;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.FraudReporter;
import com.talvario.drivewell.service.FileUploadStrategy;
import com.talvario.drivewell.service.clog.ClogUploadCallback;
import com.talvario.drivewell.service.clog.ClogUploader;
import com.talvario.drivewell.service.appserver.AppServerAwsTokensTask;
import com.talvario.drivewell.service.aws.AwsFileUploader;
import com.talvario.drivewell.service.aws.TickFile;
import com.talvario.drivewell.service.aws.UploadHttpConnector;
import com.talvario.drivewell.service.aws.UploaderException;
import com.talvario.drivewell.service.tag.TagDb;
import com.talvario.drivewell.service.tuple.NetworkActivityTuple;
import com.talvario.drivewell.service.types.UploadResult;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** Compresses tick data & uploads the fods files.
 *
 */
public class TickUploader {
    private static final String TAG = "TickUploader";

    /**
     * Preferences key recording whether the backend still has to be told about datasets; it is
     * read with a default of true, so a first sync on a fresh install notifies.
     */
    private static final String HAS_PENDING_NOTIFICATIONS = "HAS_PENDING_NOTIFICATIONS";

    /**
     * Process-wide instance, created lazily by get.
     */
    private static TickUploader sTickUploader;

    private final Context mContext;

    private final TickBackendNotifier mNotifier;

    private final TagDb mTagDb;
    private final AppConfiguration mConfig;

    // uploading & supporting files/dirs
    private final File mRawDatasetsDir;
    private final File mUploadsDir;

    private final AppServerAwsTokensTask mAwsTokenRefresher;

    /**
     * Set once in the constructor by probing for an AWS SDK class; when false, useAwsUpload is
     * false and uploads go only through the proxy.
     */
    private final boolean HAS_AWS_LIBRARY;

    /**
     * Pending sync requests; each callback is handled by one syncNow call on the worker thread, in
     * the order added.
     */
    private final LinkedBlockingQueue<TickUploadCallback> mQueue = new LinkedBlockingQueue<TickUploadCallback>();
    /**
     * Worker thread, created on the first sync and guarded by the lock of the synchronized sync
     * method.
     */
    private Thread mUploadThread;

    /**
     * Bytes uploaded during the current uploadWaitingFiles pass; only touched by the worker thread.
     */
    private long mUploadedBytes;

    private TickUploader(Context context) {
        mContext = context.getApplicationContext();

        mNotifier = TickBackendNotifier.getInstance(mContext);
        mTagDb = TagDb.get(mContext);
        mConfig = AppConfiguration.getConfiguration(mContext);
        mAwsTokenRefresher = new AppServerAwsTokensTask(context);

        mRawDatasetsDir = mContext.getDir("fil", Context.MODE_PRIVATE);
        mUploadsDir = mContext.getDir("uploads", Context.MODE_PRIVATE);

        FileUtils.dumpDirList(TAG, mRawDatasetsDir, "ctor_rawFiles");
        FileUtils.dumpDirList(TAG, mUploadsDir, "ctor_waitingFiles");

        // the things we want to prefer but do not want to make dependencies on
        boolean HAS_AWS_LIBRARY = false;
        // Class.forName throws ClassNotFoundException when the AWS SDK is absent, leaving the
        // local flag false; the local shadows the final field so the field is assigned exactly
        // once after the probe.
        try {
            Class.forName ("com.amazonaws.AmazonClientException");
            HAS_AWS_LIBRARY = true;
        }
        catch (ClassNotFoundException e) {
            CLog.i(TAG, "Not using Aws");
        }
        this.HAS_AWS_LIBRARY = HAS_AWS_LIBRARY;
    }

    /**
     * Builds the instance from the application context on the first call; later calls ignore their
     * argument and return that same instance.
     */
    public static synchronized TickUploader get(Context context) {
        if (sTickUploader == null) {
            sTickUploader = new TickUploader(context.getApplicationContext());
        }
        return sTickUploader;
    }

    /**
     * Run when the configuration is not authenticated: empties both tick directories and closes
     * the filter engine's open file, logging whether closeFile returned anything.
     */
    private void deregisterDevice() {
        FileUtils.cleanDir(TAG, mRawDatasetsDir);
        FileUtils.cleanDir(TAG, mUploadsDir);

        boolean didClose = FilterEngineHolder.getEngine(mContext).closeFile() != null;
        CLog.i(TAG, "deregisterDevice FE file "+didClose);
    }

    /**
     * AWS upload is used only when the SDK was found and the configuration does not restrict
     * uploads to the proxy.
     */
    private boolean useAwsUpload() {
        return HAS_AWS_LIBRARY && !mConfig.onlyUploadViaProxy();
    }

    /**
     * Counts every entry in the uploads directory, including files that TickFile cannot parse.
     */
    public int getPendingUploadFileCount() {
        return mUploadsDir.listFiles().length;
    }

    /**
     * Records a finished dataset and then syncs inline, or schedules the upload for later when
     * there is no network and no old tick files.
     *
     * @param dataset name of the dataset
     * @param driveId identifier of the drive
     */
    public void addDataset(final Context context, final String dataset, final String driveId) {
        mNotifier.addDataset(dataset,driveId);
        // Inline sync runs when there is network or when some raw tick file is older than the
        // configured limit; only the case of no network and no old files is deferred to the job
        // service.
        if (!hasOldTickFiles() && !ConnectionManager.get(context).isNetworkAvailable()) {
            CLog.i(TAG, "addDataset: skipping inline sync for driveId="+ StringUtils.getShortenedString(driveId));
            // no network and only recent tick files. We'll defer until network comes back
            TickUploadJobService.scheduleTripUpload(context, true);
            stopService(context);
        } else {
            // This callback runs on the upload worker thread; it reschedules the job only when the
            // tick sync asked for it, then uploads device logs.
            sync(new TickUploadCallback() {
                @Override
                public void finished(boolean needsReschedule) {
                    CLog.i(TAG, "addDataset: inline sync, tick upload needsReschedule="+needsReschedule+" driveId="+StringUtils.getShortenedString(driveId));

                    if (needsReschedule) {
                        TickUploadJobService.scheduleTripUpload(context, needsReschedule);
                    }

                    // also upload any device logs
                    ClogUploader.get(context).upload(new ClogUploadCallback() {
                        @Override
                        public void finished(boolean needsReschedule) {
                            // The service is asked to stop only when the log upload needs no
                            // retry; the tick reschedule flag does not affect this.
                            if (!needsReschedule) {
                                CLog.i(TAG, "addDataset: inline sync, device log upload, needsReschedule=" + needsReschedule);
                                // done, ask the service to stop
                                stopService(context);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Requests a non-forced stop of the service through a local broadcast.
     */
    private void stopService(Context context) {
        Intent intent = new Intent("com.talvario.action.ACTION_STOP_SERVICE");
        intent.putExtra("com.talvario.extra.FORCE_STOP_SERVICE", false); // not a forced stop

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Compares the oldest raw tick file's age with the configured limit; a limit of zero or less
     * disables the check. For example, a limit of 3600 and an oldest age of 5000 give true, while
     * an age of 3600 gives false.
     */
    public boolean hasOldTickFiles() {
        long age = FileUtils.getAgeOfOldestFile(mRawDatasetsDir);
        long maxAge = mConfig.getMaxForceTickUploadAge();

        if (maxAge <= 0) {
            return false;
        }

        if (age > maxAge) {
            CLog.w(TAG, "hasOldTickFiles true: " + age + " > " + maxAge);
            return true;
        }
        return false;
    }

    /**
     * Queueing and lazy thread creation share the instance lock, so concurrent callers start at
     * most one worker; the callback runs later on that worker, not on the caller's thread.
     */
    public synchronized void sync(@NonNull TickUploadCallback callback) {
        mQueue.add(callback);
        if (mUploadThread == null) {
            mUploadThread = new Thread(new UploadLoop(),TAG);
            mUploadThread.start();
        }
    }

    /**
     * Compresses pending tick data, uploads waiting files and notifies the backend, then
     * syncs the db's datasets table with the files on disk
     *
     */
    private void syncNow(TickUploadCallback callback) {
        // An unauthenticated configuration wipes local tick data and ends the sync with no
        // reschedule.
        if (!mConfig.isAuthenticated()) {
            deregisterDevice();

            if (callback != null) {
                callback.finished(false);
            }
            return;
        }

        mTagDb.registerTags();

        TickCompressor compressor = new TickCompressor(mNotifier, mRawDatasetsDir, mUploadsDir, mConfig.getMaxTickUploadFileSize());
        // compressPending returns false when it cannot make progress yet, logged as the FE file
        // not being ready; the sync then stops early and asks for a reschedule without uploading
        // or notifying.
        boolean makeProgress = compressor.compressPending();
        if (!makeProgress) {
            CLog.i(TAG, callback.id + " sync giving up for now because FE file is not ready");
            callback.finished(true);
            return;
        }

        boolean pendingUploads = getPendingUploadFileCount()>0;
        // Files waiting in uploads force a notification; otherwise the flag saved by the previous
        // run decides, defaulting to true.
        boolean pendingNotifications = pendingUploads || Sp.get(mContext).getBoolean(HAS_PENDING_NOTIFICATIONS, true);

        // Tokens are fetched from the app server only when AWS upload is in use and none are held;
        // if that fails, upload, notify and prune are all skipped, both pending flags keep their
        // starting values, and the reschedule below follows them.
        if (AwsTokens.get() == null && useAwsUpload() && mAwsTokenRefresher.makeRequest() != NetworkResultStatus.SUCCESS) {
            // without valid tokens we don't upload or notify this time
            CLog.w(TAG,callback.id + " Failed to refresh AWS tokens");
        } else {
            if (pendingUploads) {
                uploadWaitingFiles(callback.id);
                // Recounted after uploading, since files that did not upload stay in the directory
                // and keep the run pending.
                pendingUploads = getPendingUploadFileCount()>0;
            }
            if (pendingNotifications) {
                // The AWS route is tried only when AWS upload is in use; notifyBackend returns
                // true while the notification is still pending.
                pendingNotifications = mNotifier.notifyBackend(useAwsUpload());
            }
            // Dataset rows without matching files are pruned only once the backend has been told.
            if (!pendingNotifications) {
                mNotifier.pruneDatasets();
            }

            // Sent on every run that got past the token check, whether or not anything changed.
            Intent intent = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        NetworkActivityTuple tuple = NetworkActivityTuple.getTuple();
        if (tuple != null) {
            FraudReporter.report(tuple);
        }
        // Any row left in the datasets table also makes the run ask for a reschedule.
        String lastDataset = mNotifier.getLastDriveDataset();
        boolean hasLastDataset = lastDataset != null;

        // Saving the flag lets the next run skip notifying when it is false and no files are
        // waiting.
        Sp.get(mContext).edit().putBoolean(HAS_PENDING_NOTIFICATIONS, pendingNotifications).apply();
        // Example: all files uploaded and the notification sent, but one dataset row still
        // present, still gives true.
        boolean needsReschedule = pendingUploads || pendingNotifications || hasLastDataset;
        CLog.i(TAG, callback.id + " sync ended " +
                " needsReschedule=" + needsReschedule +
                " pendingUploads=" + pendingUploads +
                " pendingNotifications=" + pendingNotifications +
                " lastDriveExists=" + hasLastDataset);
        callback.finished(needsReschedule);
    }

    /**
     * Returns the uploaded timestamps, whether the directory held any files, and the byte count;
     * syncNow discards this result and recounts the directory instead.
     */
    private UploadResult uploadWaitingFiles(int id) {
        FileUtils.dumpDirList(TAG, mUploadsDir, id + " uploadWaitingFiles");

        // Reset for each pass; upload adds the size of each file it delivers.
        mUploadedBytes = 0L;
        File[] files = mUploadsDir.listFiles();
        int len = files.length;
        List<String> timestamps = new ArrayList<>();

        // Parse the waiting files and sort them so that we upload them in order
        List<TickFile> tickFiles = new ArrayList<>();
        for (File file : files) {
            TickFile tickFile = TickFile.fromFile(file,TAG);
            if (tickFile == null) {
                // Don't leave unrecognised files around or we will forever try to upload it
                file.delete();
            }
            else {
                tickFiles.add(tickFile);
            }
        }

        // Sorting uses TickFile's natural ordering; upload stops at the first file that fails
        // without having expired, so later files wait behind it.
        Collections.sort(tickFiles);

        if (tickFiles.size() > 0) {
            // Files the AWS pass delivers are removed from the list, so the proxy pass only sees
            // what remains.
            if (useAwsUpload()) {
                upload(id, tickFiles, timestamps, new AwsFileUploader());
            }
        }

        // The proxy pass runs whenever files remain, whether AWS was skipped or stopped early.
        if (tickFiles.size() > 0) {
            CLog.i(TAG, id + " Switching to proxy");
            upload(id, tickFiles, timestamps, new ProxyFileUploader());
        }

        // len also counts unparseable files; for example, 5 entries with 3 delivered log "uploaded
        // 3/5" and the first delivered timestamp as oldest.
        if (len > 0) {
            CLog.i(TAG, id + " uploaded " + timestamps.size() + "/" + len + " files, " +
                    " oldest=" + (timestamps.size() == 0 ? "null" : timestamps.get(0)));
        }
        return new UploadResult(timestamps, files.length != 0, mUploadedBytes);
    }

    /**
     * Walks the sorted list, deleting and removing each file that uploads; a file that does not
     * upload is deleted only if isFailed says so, otherwise the loop stops so the remaining order
     * is kept for the next run.
     */
    private void upload(int id, List<TickFile> tickFiles,
                        List<String> timestamps, FileUploadStrategy uploadStrategy) {

        Iterator<TickFile> iter = tickFiles.iterator();

        while (iter.hasNext()) {
            TickFile tickFile = iter.next(); {
                boolean uoploadedOrWontUpload = false;
                try {
                    // An UploaderException is handled the same as a false return.
                    if (uploadStrategy.uploadFile(id, tickFile.file)) {
                        timestamps.add("" + tickFile.timestamp);
                        mUploadedBytes += tickFile.file.length();
                        uoploadedOrWontUpload = true;
                        // The file is deleted only after its length has been added, since length
                        // reads the file on disk.
                        tickFile.file.delete();
                        // Removing through the iterator keeps the caller's list in step, so a
                        // later strategy sees only the files that remain.
                        iter.remove();
                    }
                } catch (UploaderException e) {
                    CLog.e(TAG, id + " UploaderException", e);
                }

                if (!uoploadedOrWontUpload) {
                    if (isFailed(id, tickFile)) {
                        tickFile.file.delete();
                        iter.remove();
                        continue;
                    } else {
                        CLog.i(TAG, id + " Stopping uploads");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both ages are in seconds: uploadAge from the file's modification time, filenameAge from the
     * timestamp carried by the TickFile. A file is dropped only when both exceed 14 days
     * (1,209,600 s) or both lie more than 72 hours (259,200 s) in the future; a file that is old
     * by one measure only is kept.
     */
    private boolean isFailed(int id, TickFile tickFile) {
        File file = tickFile.file;
        long uploadAge  = (System.currentTimeMillis() - file.lastModified()) / 1000;
        long filenameAge  = (Clock.now() / 1000L) - tickFile.timestamp;

        if ((uploadAge > (14*24*3600)) && (filenameAge > (14*24*3600))) {
            CLog.e(TAG, id + " Failed to upload " + file.getName());
            return true;
        }

        // Remove files whose timestamps are more than three days in the future
        else if ((uploadAge < -(72*3600)) && (filenameAge < -(72*3600))) {
            CLog.e(TAG, id + " Tossing file with ts too far in future " + file.getName());
            return true;
        }
        return false;
    }

    /**
     * Worker loop: blocks on the queue and runs syncs one at a time, exiting only when
     * interrupted.
     */
    private class UploadLoop implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    TickUploadCallback callback = mQueue.take();
                    syncNow(callback);
                }
                catch (InterruptedException e) {
                    CLog.w(TAG,"UploadRunnable interrupted");
                    return;
                }
            }
        }
    }

    /**
     * POSTs one file to the proxy's upload endpoint with the file name and configured token as
     * query parameters; returns true only when the proxy answers 200 or 409.
     */
    private class ProxyFileUploader implements FileUploadStrategy {
        @Override
        public boolean uploadFile(int id, File file) throws UploaderException {

            // The base URL comes from preferences, falling back to a built-in default.
            String proxyUploadBaseUrl = Sp.get().getString("proxy_server_base_url", "https://mobile-proxy.example");

            boolean conversion = false;

            // the token is left out of anything that gets logged
            String loggableSpec = proxyUploadBaseUrl + "/upload?filename=" + file.getName();
            String spec = loggableSpec + "&token=" + mConfig.getAwsToken();
            URL url = null;
            try {
                url = new URL(spec);

            }
            catch (MalformedURLException exception) {
                // Raised as UploaderException, which upload treats as a failed attempt for this
                // file.
                throw new UploaderException("bad URL " + loggableSpec);
            }

            HttpURLConnection conn = null;

            try {
                conn = new UploadHttpConnector().post(url, file, "application/json", true);

                int responseCode = conn.getResponseCode();
                if (responseCode == 200 || responseCode == 409) {
                    // server now has the file; we can delete local copy
                    conversion = true;
                } else if (responseCode == 401) {
                    CLog.e(TAG, id + " Bad api_key", null);
                    // server not accepting the api key, some auth problem. Cannot upload.
                    conversion = false;
                } else if (responseCode / 100 == 4) {
                    // upload rejected, need local copy
                    CLog.w(TAG, id + " backupUpload rejection code=" + responseCode + " for " + file.getName());
                    conversion = false;
                } else {
                    // some other problem, need local copy
                    CLog.e(TAG, id + " backupUpload code=" + responseCode + " for " + file.getName());
                    conversion = false;
                }

            } catch (IOException iox) {
                // A network IOException returns false, after which the file's ages decide whether
                // it is dropped or the loop stops; other exceptions become UploaderException
                // keeping only the message.
                CLog.i(TAG, id + " backupUpload IOException from POST to " + loggableSpec + " " + iox.getMessage()); // IOException not needing stack trace
            } catch (Exception ex) {
                throw new UploaderException(id + " backupUpload exception from POST to " + loggableSpec + " " + ex.getMessage()); // don't need the whole stack trace
            } finally {
                if (conn != null) {
                    // Runs on every path, including when an UploaderException is thrown.
                    conn.disconnect();
                }
            }

            return conversion;
        }
    }
}
