package com.talvario.drivewell.model;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.datamodel.types.Vehicle;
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
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.btscan.BtLinkScanner;
import com.talvario.drivewell.service.btscan.BtScanManager;
import com.talvario.drivewell.service.btscan.RegistrationCallback;
import com.talvario.drivewell.service.tag.TagScanCallback;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

/**
 * The user's vehicles and their Bluetooth tags: the vehicle list from the server (kept in
 * VehicleDb for the service), adding a vehicle, tag locations, and linking a tag in range to a
 * vehicle. The service detects drives by tag while a vehicle of the user has one.
 */
public class VehicleTagsManager extends AbstractManager {
    private static final String TAG = "VehicleTagsManager";

    /**
     * Answer to a new vehicle or a tag link; success or the server's error is all that is read.
     */
    public static class SetVehicleTagResponse extends AppServerResponse {
    }

    private VehicleTagLinkingListener mLinkingListener;
    private long mLinkingVehicleId;
    private String mLinkingTag;
    private BtLinkScanner mLinkScanner;
    /** How long linking scans for a tag in range before it tells that none was found. */
    private static final long LINK_SCAN_MS = 30 * 1000;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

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
                    setDriveDetector(result.vehicles);
                }
            }
        };
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Tags detect drives while a vehicle of the user has one linked; otherwise the phone does.
     */
    private void setDriveDetector(List<Vehicle> vehicles) {
        boolean linked = false;
        for (Vehicle vehicle : vehicles) {
            linked |= vehicle.tagMacAddress != null;
        }
        AppConfiguration config = AppConfiguration.getConfiguration(mContext);
        DriveDetectorType detector = linked ? DriveDetectorType.TAG : DriveDetectorType.PHONE_ONLY;
        if (detector != config.getActiveDriveDetector() && config.setActiveDriveDetector(detector)) {
            // the tag scan starts or ends with the detector, whether or not the service runs
            BtScanManager.getInstance(mContext).update();
        }
    }

    /**
     * Adds a vehicle on the server, which gives it its id, and pulls the vehicles again.
     */
    public void addVehicle(Vehicle vehicle) {
        checkState();
        AppServerAsyncTask<Vehicle, SetVehicleTagResponse> task = new AppServerAsyncTask<Vehicle, SetVehicleTagResponse>(AppServerAsyncTask.HttpMethod.POST,
                AppServerAsyncTask.PATH_ADD_VEHICLE_V2, vehicle, new TypeToken<Vehicle>() {}.getType(),
                new TypeToken<SetVehicleTagResponse>() {}.getType(), null, "AddVehicleTask", mModel) {
            @Override
            protected void onPostExecuteCallback(SetVehicleTagResponse result) {
                if (result.isSuccess) {
                    pullVehicles(Delay.NONE, null);
                }
            }
        };
        mModel.getTaskScheduler().runTask(task, Delay.NONE, null);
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
     * Starts linking: scans for a tag in range and offers the first one found to the listener for
     * confirmation; with none found in LINK_SCAN_MS the listener hears that no tag was found.
     */
    public void beginLinkingTag(final VehicleTagLinkingListener listener, final long vehicleId) {
        checkState();
        mLinkingListener = listener;
        mLinkingVehicleId = vehicleId;
        mLinkingTag = null;
        final BtLinkScanner scanner = new BtLinkScanner(mContext, new TagScanCallback() {
            @Override
            public boolean acceptsTag(BluetoothDevice device, byte[] scanRecord, int rssi) {
                return true;
            }

            @Override
            public void onTagFound(final BluetoothDevice device, byte[] scanRecord) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLinkScanner != null && mLinkingListener == listener && mLinkingTag == null) {
                            stopLinkScan();
                            mLinkingTag = device.getAddress().toLowerCase(Locale.US);
                            listener.onTagLinkingConfirm(mLinkingTag, false, false);
                        }
                    }
                });
            }
        });
        mLinkScanner = scanner;
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLinkScanner == scanner) {
                    stopLinkScan();
                    listener.onTagLinkingFailed(vehicleId, null, VehicleTagLinkingError.SCANNING_ERROR_NO_TAGS_FOUND);
                }
            }
        }, LINK_SCAN_MS);
        scanner.start(new RegistrationCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception exp) {
                CLog.w(TAG, "beginLinkingTag: no scan, " + exp.getMessage());
                if (mLinkScanner == scanner) {
                    stopLinkScan();
                    listener.onTagLinkingFailed(vehicleId, null, VehicleTagLinkingError.SCANNING_ERROR_NO_TAGS_FOUND);
                }
            }
        });
    }

    private void stopLinkScan() {
        if (mLinkScanner != null) {
            mLinkScanner.stop(new RegistrationCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Exception exp) {
                }
            });
            mLinkScanner = null;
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
        stopLinkScan();
        mLinkingListener = null;
        mLinkingTag = null;
    }
}
