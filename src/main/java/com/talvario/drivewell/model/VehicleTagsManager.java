package com.talvario.drivewell.model;

import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.SetVehicleTagRequest;
import com.talvario.drivewell.model.types.VehicleLocations;
import com.talvario.drivewell.model.types.VehicleTagLinkingError;
import com.talvario.drivewell.model.types.VehicleTagLinkingListener;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.tag.TagStatusManager;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;

/**
 * The user's vehicles and their Bluetooth tags: the vehicle list from the server (kept in
 * VehicleDb for the service), tag locations, and linking the connected tag to a vehicle.
 */
public class VehicleTagsManager extends AbstractManager {
    private static final String TAG = "VehicleTagsManager";

    /**
     * Answer to a tag link; success or the server's error is all that is read.
     */
    public static class SetVehicleTagResponse extends AppServerResponse {
    }

    private VehicleTagLinkingListener mLinkingListener;
    private long mLinkingVehicleId;
    private String mLinkingTag;

    VehicleTagsManager(Model model) {
        super(model);
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        if (change == AuthStateChange.DEREGISTERED) {
            VehicleDb.get(mContext).clear();
        }
    }

    /**
     * Posts the vehicles stored from the last pull on the bus.
     */
    public void loadLinkedVehicles() {
        checkState();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Vehicles vehicles = new Vehicles(VehicleDb.get(mContext).getVehicles());
                vehicles.isSuccess = true;
                BusProvider.getInstance().post(vehicles);
            }
        }).start();
    }

    public void pullVehicles(Delay delay, QueuedNetworkCallback<Vehicles> callback) {
        checkState();
        AppServerAsyncTask<Void, Vehicles> task = new AppServerAsyncTask<Void, Vehicles>(AppServerAsyncTask.HttpMethod.GET,
                AppServerAsyncTask.PATH_GET_VEHICLES_V2, null, null, new TypeToken<Vehicles>() {}.getType(), callback,
                "GetVehiclesTask", mModel) {
            @Override
            protected void doInBackgroundEndCallback(Vehicles result) {
                if (result.isSuccess && result.vehicles != null) {
                    VehicleDb.get(mContext).setVehicles(result.vehicles);
                }
            }
        };
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    public void pullVehicleLocations(Delay delay, QueuedNetworkCallback<VehicleLocations> callback) {
        checkState();
        AppServerAsyncTask<Void, VehicleLocations> task = new AppServerAsyncTask<Void, VehicleLocations>(AppServerAsyncTask.HttpMethod.GET,
                AppServerAsyncTask.PATH_GET_TAG_LOCATIONS, null, null, new TypeToken<VehicleLocations>() {}.getType(), callback,
                "GetTagLocationsTask", mModel) {
        };
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Starts linking: the tag the service is connected to is offered to the listener for
     * confirmation; with none connected the listener hears that no tag was found.
     */
    public void beginLinkingTag(VehicleTagLinkingListener listener, long vehicleId) {
        checkState();
        mLinkingListener = listener;
        mLinkingVehicleId = vehicleId;
        mLinkingTag = TagStatusManager.get(mContext).getConnectedTagMacAddress();
        if (mLinkingTag == null) {
            listener.onTagLinkingFailed(vehicleId, null, VehicleTagLinkingError.SCANNING_ERROR_NO_TAGS_FOUND);
        } else {
            listener.onTagLinkingConfirm(mLinkingTag, false, false);
        }
    }

    public void indicateLinkingTag(boolean vibrating, boolean blinking) {
        CLog.i(TAG, "indicateLinkingTag vibrate=" + vibrating + " blink=" + blinking + " tag=" + mLinkingTag);
    }

    /**
     * Links the confirmed tag to the vehicle on the server; success or failure goes to the listener.
     */
    public void confirmLinkingTag() {
        checkState();
        final VehicleTagLinkingListener listener = mLinkingListener;
        final long vehicleId = mLinkingVehicleId;
        final String tag = mLinkingTag;
        if (listener == null || tag == null) {
            return;
        }
        if (!mModel.isNetworkAvailable()) {
            listener.onTagLinkingFailed(vehicleId, tag, VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
            return;
        }
        AppServerAsyncTask<SetVehicleTagRequest, SetVehicleTagResponse> task =
                new AppServerAsyncTask<SetVehicleTagRequest, SetVehicleTagResponse>(AppServerAsyncTask.HttpMethod.POST,
                AppServerAsyncTask.PATH_SET_VEHICLE_TAG_V2, new SetVehicleTagRequest(vehicleId, tag),
                new TypeToken<SetVehicleTagRequest>() {}.getType(), new TypeToken<SetVehicleTagResponse>() {}.getType(),
                null, "SetVehicleTagTask", mModel) {
            @Override
            protected void onPostExecuteCallback(SetVehicleTagResponse result) {
                if (result.isSuccess) {
                    pullVehicles(Delay.NONE, null);
                    listener.onTagLinkingComplete(vehicleId, tag);
                } else if (result.httpCode == AppServerAsyncTask.NETWORK_ERROR) {
                    listener.onTagLinkingFailed(vehicleId, tag, VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
                } else if (result.httpCode == HttpURLConnection.HTTP_BAD_REQUEST && result.errorResult != null
                        && result.errorResult.errorCode != null) {
                    switch (result.errorResult.errorCode) {
                        case NOT_YOUR_TAG:
                            listener.onTagLinkingFailed(vehicleId, tag, VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
                            break;
                        case UNIQUENESS_FAILURE:
                            listener.onTagLinkingFailed(vehicleId, tag, VehicleTagLinkingError.SERVER_ERROR_VEHICLE_ALREADY_LINKED);
                            break;
                        default:
                            listener.onTagLinkingFailed(vehicleId, tag, VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
                            break;
                    }
                } else {
                    listener.onTagLinkingFailed(vehicleId, tag, VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
                }
            }
        };
        mModel.getTaskScheduler().runTask(task, Delay.NONE, null);
    }

    public void finishLinkingTag() {
        mLinkingListener = null;
        mLinkingTag = null;
    }
}
