/*
 * Extends the base fragment with RxJava helpers: backgroundResult runs a producer on the I/O
 * scheduler and delivers its result or error on the main thread, and synchFamily subscribes to a
 * family sync from GroupManager. Every subscription's Disposable is collected in one set, and
 * onDestroyView disposes them all so no callback reaches a torn-down view. Error handling funnels
 * into dialogs, where group error codes map to specific titles and messages and anything else gets
 * generic text. configureUI is a hook run once the activity fields are ready.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupException;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.util.RX;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.HashSet;

public class DwRxFragment extends DwFragment {
    /**
     * Fallback error handler used by synchFamily when no handler is passed; null means errors are
     * only logged.
     */
    protected RX.Consumer<Throwable> mSynchErrorHandler;
    /**
     * Filled by each observer's onSubscribe; entries stay until onDestroyView disposes and clears
     * them.
     */
    protected HashSet<Disposable> mDisposableSet;

    public DwRxFragment() {
        mDisposableSet = new HashSet<>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the base setup, so mActivity, mModel and mConfig are usable inside
        // configureUI.
        configureUI();
    }

    protected void configureUI()
    {}

    public Pair<String, String> tryGetGroupExceptionDescription(Throwable throwable) {
        if (throwable instanceof GroupException) {
            GroupException ge = (GroupException) throwable;
            // Both invalid-code and validation errors share one title and message; any other code
            // or a non-group throwable yields null.
            switch (ge.getError().getCode()) {
                case INVALID_INVITATION_CODE:
                case VALIDATION_ERROR:
                    return Pair.create(getString(R.string.family_error_title_INVALID_INVITATION_CODE), getString(R.string.family_error_desc_INVALID_INVITATION_CODE));
                case INVITATION_CODE_EXPIRED:
                    return Pair.create(getString(R.string.family_error_title_INVITATION_CODE_EXPIRED), getString(R.string.family_error_desc_INVITATION_CODE_EXPIRED));
                case INVITATION_CODE_LIMIT_EXCEEDED:
                    return Pair.create(getString(R.string.family_error_title_INVITATION_CODE_LIMIT_EXCEEDED), getString(R.string.family_error_desc_INVITATION_CODE_LIMIT_EXCEEDED));
                default: {
                }
            }
        }
        return null;
    }


    protected void shortToast(String tag, String txt) {
        // Goes through the activity's toast rather than the base fragment's, so it has no isAdded
        // check.
        mActivity.toast(tag, txt, Toast.LENGTH_SHORT);
    }

    protected void longToast(String tag, String txt) {
        mActivity.toast(tag, txt, Toast.LENGTH_LONG);
    }

    protected void acknowledgeDialog(int titleId, int msgId, int okButtonId) {
        acknowledgeDialog(getString(titleId), getString(msgId), getString(okButtonId));
    }

    protected void acknowledgeDialog(int titleId, int msgId) {
        acknowledgeDialog(titleId, msgId, R.string.OK);
    }

    protected void acknowledgeDialog(String title, String msg, String okButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton(okButton, (dialog, i) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void groupErrorAcknowledgeDialog(Throwable throwable) {
        Pair<String, String> titleAndMessage = tryGetGroupExceptionDescription(throwable);
        if (titleAndMessage != null) {
            // Known group errors get their specific text; null from the lookup falls back to the
            // generic family error title and body.
            errorAcknowledgeDialog(titleAndMessage.first, titleAndMessage.second, getString(R.string.family_dialog_error_acknowledge_button));
        } else {
            errorAcknowledgeDialog(getString(R.string.family_generic_error_dialog_title),
                                   getString(R.string.family_generic_error_dialog_body),
                                   getString(R.string.family_dialog_error_acknowledge_button));
        }
    }

    protected void errorAcknowledgeDialog(String title, String msg, String okButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton(okButton, (dialog, i) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void errorAcknowledgeDialog(Throwable throwable, int msgId, int okButtonId) {
        int titleId;

        // A failed host lookup is shown as having no network; every other throwable gets the
        // generic title, while the message always comes from msgId.
        if (throwable instanceof UnknownHostException) {
            titleId = R.string.family_error_no_network;
        } else {
            // everything else gets generic error title
            titleId = R.string.family_generic_error_dialog_title;
        }
        errorAcknowledgeDialog(getString(titleId), getString(msgId), getString(okButtonId));
    }

    protected void errorAcknowledgeDialog(Throwable throwable, int msgId) {
        errorAcknowledgeDialog(throwable, msgId, R.string.OK);
    }

    protected void setDefaultSynchErrorHandler(RX.Consumer<Throwable> onError) {
        mSynchErrorHandler = onError;
    }

    /**
     * call 'worker' on a background thread, and call 'handler' on the main UI thread
     * @param worker - function returning T type, done on background thread
     * @param handler - consuming handler of the result, called on main UI thread
     * @param errorHandler - handle any exception produced during fetching result, or during handling result, called on main UI thread
     */
    protected <T> void backgroundResult(RX.Producer<T> worker, RX.Consumer<T> handler, RX.Consumer<Throwable> errorHandler) {
        Observer<T> observer = new Observer<T>() {
            Disposable _innerDisposable = null;
            @Override
            public void onSubscribe(Disposable disposable) {
                // Registered before any value arrives, so onDestroyView can cancel work still in
                // flight.
                mDisposableSet.add(disposable);
                _innerDisposable = disposable;
            }

            @Override
            public void onNext(T t) {
                // Drops a value that arrives after disposal.
                if (_innerDisposable.isDisposed()) {
                    return;
                }
                try {
                    handler.accept(t);
                    // Disposed only after the handler returns; if the handler throws, the
                    // subscription is still live, so onError below passes the exception to
                    // errorHandler.
                    _innerDisposable.dispose();
                } catch (Exception err) {
                    onError(err);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // After disposal the error is only logged, never handed to errorHandler.
                if (_innerDisposable.isDisposed()) {
                    CLog.e(getClass().getName(), throwable.toString(), throwable);
                    return;
                }
                try {
                    if (errorHandler != null) {
                        errorHandler.accept(throwable);
                    }
                    else {
                        // Without an error handler, or if the handler itself throws, the error is
                        // only logged.
                        CLog.e(getClass().getName(), throwable.toString(), throwable);
                    }
                }
                catch (Exception err) {
                    CLog.e(getClass().getName(), throwable.toString(), throwable);
                }
            }

            @Override
            public void onComplete() {
                // no-op
            }
        };

        Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {
                try {
                    // Runs on an I/O thread; at most one onNext or onError is emitted and
                    // onComplete never is.
                    T t = worker.get();
                    // Skips emitting if the fragment disposed the subscription while the worker
                    // ran.
                    if (! emitter.isDisposed()) {
                        emitter.onNext(t);
                    }
                }
                catch (Exception err) {
                    if (! emitter.isDisposed()) {
                        emitter.onError(err);
                    }
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(observer);
    }


    protected void synchFamily(RX.Consumer<GroupManager> onNext)
    {
        // Uses the default handler set by setDefaultSynchErrorHandler.
        synchFamily(onNext, mSynchErrorHandler);
    }

    protected void synchFamily(RX.Consumer<GroupManager> onNext, RX.Consumer<Throwable> onError)
    {
        Observer<GroupManager> observer= new Observer<GroupManager>() {
            Disposable _innerDisposable = null;
            @Override
            public void onSubscribe(Disposable disposable) {
                mDisposableSet.add(disposable);
                _innerDisposable = disposable;
            }

            @Override
            public void onNext(GroupManager value) {
                if (_innerDisposable.isDisposed()) {
                    return;
                }
                try {
                    // Unlike backgroundResult, the subscription is not disposed after a value, so
                    // it stays live until onDestroyView.
                    onNext.accept(value);
                }
                catch (Exception err) {
                    onError(err);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (_innerDisposable.isDisposed()) {
                    CLog.e(getClass().getName(), throwable.toString(), throwable);
                    return;
                }
                try {
                    // Error handler order: the passed one, then mSynchErrorHandler, then logging.
                    if (onError != null) {
                        onError.accept(throwable);
                    }
                    else if (mSynchErrorHandler != null) {
                        mSynchErrorHandler.accept(throwable);
                    }
                    else {
                        CLog.e(getClass().getName(), throwable.toString(), throwable);
                    }
                }
                catch (Exception err) {
                    CLog.e(getClass().getName(), throwable.toString(), throwable);
                }
            }

            @Override
            public void onComplete() {
                // no-op
            }
        };

        GroupManager.get().synch(GroupManager.SynchType.FAMILY, observer);
    }

    @Override
    public void onDestroyView() {
        // Disposed before super so pending callbacks stop before the view goes away.
        for( Disposable d : mDisposableSet ) {
            d.dispose();
        }
        mDisposableSet.clear();
        super.onDestroyView();
    }
}
