package com.talvario.drivewell.app;

import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.react.PassThruRequester;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;
import com.talvario.drivewell.types.v2.GetStreaksResponse;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Typed calls of the app server's endpoints that PassThruRequester sends. get(Model) must be
 * called once (DwApp does) before get().
 */
public class PassThroughManager {
    private static final String TAG = "PassThroughManager";

    /**
     * Each endpoint's path and the type its JSON answer is read into.
     */
    public enum EndpointSpec {
        PERSONALINSIGHTS("/mobile/v3/get_personal_insights", GetPersonalInsightsResponse.class),
        STREAKS("/mobile/v3/get_streaks", GetStreaksResponse.class),
        TRENDS("/mobile/v3/get_score_history", GetScoreHistoryResponse.class);

        final String path;
        final Class<?> responseType;

        EndpointSpec(String path, Class<?> responseType) {
            this.path = path;
            this.responseType = responseType;
        }
    }

    private static PassThroughManager sInstance;

    private final Model mModel;
    private final PassThruRequester mRequester;

    private PassThroughManager(Model model) {
        mModel = model;
        mRequester = new PassThruRequester(model.getContext(), model.getConfiguration());
    }

    /**
     * The manager of the given model; a new model gets a new one.
     */
    public static synchronized PassThroughManager get(Model model) {
        if (sInstance == null || sInstance.mModel != model) {
            sInstance = new PassThroughManager(model);
        }
        return sInstance;
    }

    public static synchronized PassThroughManager get() {
        if (sInstance == null) {
            throw new IllegalStateException("PassThroughManager.get(Model) has not been called");
        }
        return sInstance;
    }

    /**
     * Sends the request off the main thread and hands the observer each answer on the main thread:
     * a cached one first, when there is one, then the server's when it differs.
     */
    public <T> void requestAppServerData(final EndpointSpec spec, Observer<T> observer) {
        CLog.v(TAG, "requestAppServerData " + spec);
        final Gson gson = AppModel.getStandardGson();
        mRequester.get(spec.path, null, null)
                .map(new Function<String, T>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public T apply(String body) {
                        return (T) gson.fromJson(body, spec.responseType);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
