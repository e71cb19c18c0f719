/*
 * Represents a JSON link to a drive and loads that drive on demand. pullDriveData posts at most
 * one fetch at a time on GroupManager's worker and caches the result in a queue that is only
 * peeked, so the drive is fetched once and then kept. onDriveAvailable hands the cached drive to
 * an observer at once, or waits on a computation thread until the fetch ends and then delivers the
 * drive on the main thread. mInProcessP is read and written under the mDriveData monitor, and the
 * fetch calls notifyAll on that monitor when it finishes, which wakes the waiters.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.concurrent.LinkedBlockingQueue;

public class DriveLink implements SerializableToJSON {
    public static final String TAG = "DriveLink";

    public static Type SERIALIZABLE_TYPE = new TypeToken<DriveLink>() {
    }.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<DriveLink>>() {
    }.getType();


    /**
     * Package-private, yet Gson still fills it from the "id" key because Gson reads fields
     * directly.
     */
    String id;

    public static class Link {
        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}", detail, self);
        }

        @SerializedName("detail")
        public String detail;

        @SerializedName("self")
        public String self;
    }

    @SerializedName("_links")
    Link links;

    /**
     * True while a fetch is posted and not yet finished; guarded by the mDriveData monitor.
     */
    boolean mInProcessP = false;
    /**
     * Holds at most one drive: a fetch is posted only while the queue is empty and no fetch is
     * running, and readers only peek.
     */
    LinkedBlockingQueue<Drive> mDriveData = new LinkedBlockingQueue<>();
    Object mTakeSynch = new Object();

    @Override
    public String toString() {
        return String.format("{id = '%s', _links = %s}", id, links);
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public String toJSONString() {
        return AppModel.getStandardGson().toJson(this, this.getClass());
    }

    /**
     * Prefers the detail link over self, and returns null when neither link is present.
     */
    public String getLinkedDriveUrl() {
        if (links != null && links.detail != null) {
            return links.detail;
        }

        if (links != null && links.self != null) {
            return links.self;
        }

        return null;
    }

    public boolean retrievingDriveData() {
        synchronized (mDriveData) {
            return mInProcessP;
        }
    }

    /**
     * Reads the size without a lock; LinkedBlockingQueue is thread-safe, but the answer can change
     * right after it is read.
     */
    public boolean driveAvailable() {
        return mDriveData.size() > 0;
    }

    /**
     * retrievingDriveData locks the same monitor again, which Java allows because monitors are
     * reentrant.
     */
    public void pullDriveData() {

        synchronized (mDriveData) {
            if (!retrievingDriveData()) {
                if (mDriveData.size() == 0) {

                    // Set before posting, so a second call made before the task runs does not post
                    // another fetch.
                    mInProcessP = true;

                    Runnable driveTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any exception, including one raised by a null result at
                                // updateGeoLocation, is logged and leaves the queue empty.
                                Drive drive = (Drive) GroupManager.get().getLinkedGroupObject(getLinkedDriveUrl(), Drive.SERIALIZABLE_TYPE);
                                // The geo update is itself posted as separate work, so the drive
                                // is queued before its geo pass finishes.
                                drive.updateGeoLocation();
                                mDriveData.add(drive);
                            } catch (Exception ex) {
                                CLog.e(TAG, "Errors retrieving drive data for: " + getLinkedDriveUrl(), ex);
                            } finally {
                                // Runs on success and on failure, so waiters always wake up; after
                                // a failure they find the queue empty and get onError.
                                synchronized (mDriveData) {
                                    mInProcessP = false;
                                    mDriveData.notifyAll();
                                }
                            }
                        }

                    };

                    GroupManager.get().postWork(driveTask);
                }

            }
        }

    }

    /**
     * Returns null until a fetch has succeeded, and never starts a fetch itself.
     */
    public Drive getDrive() {
        if (driveAvailable()) {
            return mDriveData.peek();
        }
        return null;
    }

    public void onDriveAvailable(final Observer<Drive> pObserver) {
        // With a drive cached, the observer is called at once on the caller's thread rather than
        // on the main thread.
        if (driveAvailable()) {
            pObserver.onNext(mDriveData.peek());
            pObserver.onComplete();
        } else {
            // wait in the background until a drive has been retrieved
            Observable.create(new ObservableOnSubscribe<Drive>() {
                @Override
                public void subscribe(ObservableEmitter<Drive> e) {
                    try {
                        // mTakeSynch lets only one waiter wait for the drive at a time. The drive
                        // is only peeked, so the queue is never briefly empty.
                        synchronized (mTakeSynch) {
                            // Starts a fetch if none is running, then blocks until it ends. If
                            // interrupted, nothing is emitted and the observer never completes.
                            Drive drive;
                            synchronized (mDriveData) {
                                if (mDriveData.isEmpty() && !mInProcessP) {
                                    pullDriveData();
                                }
                                // The loop guards against spurious wakeups and exits once a drive
                                // is queued or the fetch has ended.
                                while (mDriveData.isEmpty() && mInProcessP) {
                                    mDriveData.wait();
                                }
                                drive = mDriveData.peek();
                            }
                            // A disposed subscription gets no callbacks, yet the fetched drive
                            // stays cached for later callers.
                            if (!e.isDisposed()) {
                                if (drive != null) {
                                    e.onNext(drive);
                                    e.onComplete();
                                } else {
                                    e.onError(new IllegalStateException("No drive data for: " + getLinkedDriveUrl()));
                                }
                            }
                        }
                    } catch (InterruptedException ex) {
                    }
                }
            }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(Schedulers.computation()).subscribe(pObserver);
        }

    }

}
