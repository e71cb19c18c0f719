package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.EmailSupportRequest;
import com.talvario.drivewell.model.types.EmailSupportResponse;
import com.talvario.drivewell.model.types.MapFeedbackRequest;
import com.talvario.drivewell.model.types.MapFeedbackResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.google.gson.reflect.TypeToken;

/**
 * Sends the user's messages to support: a free e-mail text, or feedback on a trip's map.
 */
public class SupportManager extends AbstractManager {

    static final String PATH_MAP_FEEDBACK = "/mobile/v3/map_feedback";

    SupportManager(Model model) {
        super(model);
    }

    public void emailSupportRequest(EmailSupportRequest request, QueuedNetworkCallback<EmailSupportResponse> callback) {
        checkState();
        AppServerAsyncTask<EmailSupportRequest, EmailSupportResponse> task =
                new AppServerAsyncTask<EmailSupportRequest, EmailSupportResponse>(AppServerAsyncTask.HttpMethod.POST,
                AppServerAsyncTask.PATH_EMAIL_SUPPORT, request, new TypeToken<EmailSupportRequest>() {}.getType(),
                new TypeToken<EmailSupportResponse>() {}.getType(), callback, "EmailSupportTask", mModel) {
        };
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    public void mapFeedbackRequest(MapFeedbackRequest request, QueuedNetworkCallback<MapFeedbackResponse> callback) {
        checkState();
        AppServerAsyncTask<MapFeedbackRequest, MapFeedbackResponse> task =
                new AppServerAsyncTask<MapFeedbackRequest, MapFeedbackResponse>(AppServerAsyncTask.HttpMethod.POST,
                PATH_MAP_FEEDBACK, request, new TypeToken<MapFeedbackRequest>() {}.getType(),
                new TypeToken<MapFeedbackResponse>() {}.getType(), callback, "MapFeedbackTask", mModel) {
        };
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }
}
