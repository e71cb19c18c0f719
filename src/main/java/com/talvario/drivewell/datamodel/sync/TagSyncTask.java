package com.talvario.drivewell.datamodel.sync;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Fetches the user's vehicles and their linked tags into VehicleDb, where the tag detector reads
 * them.
 */
public class TagSyncTask extends AppServerTask<Void, TagSyncTask.VehicleList> {

    static class VehicleList {
        List<Vehicle> vehicles;
    }

    public TagSyncTask(Context context) {
        super(context, null, null, new TypeToken<VehicleList>() {}.getType());
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_vehicles_v2";
    }

    @Override
    public NetworkResultStatus handleResult(VehicleList list) {
        if (list != null && list.vehicles != null) {
            VehicleDb.get(getContext()).setVehicles(list.vehicles);
        }
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int statusCode) {
    }

    @Override
    public String getTag() {
        return "TagSyncTask";
    }
}
