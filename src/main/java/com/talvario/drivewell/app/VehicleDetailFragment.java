package com.talvario.drivewell.app;

import android.os.Bundle;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.datamodel.types.Vehicle;

/**
 * One of the user's vehicles: its name, make and model, registration, VIN and tag.
 */
public class VehicleDetailFragment extends DwFragment {
    public static final String TAG = "VehicleDetailFragment";
    static final String ARG_VEHICLE = "vehicle";

    public static VehicleDetailFragment newInstance(Vehicle vehicle) {
        VehicleDetailFragment f = new VehicleDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VEHICLE, vehicle);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicle_detail;
        mTitleResId = R.string.menu_vehicles;
        mAnalyticsTitle = getString(R.string.menu_vehicles);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Vehicle vehicle = getArguments().getParcelable(ARG_VEHICLE);
        StringBuilder sb = new StringBuilder();
        line(sb, vehicle.nickname);
        line(sb, join(vehicle.make, vehicle.model));
        line(sb, vehicle.registration);
        line(sb, vehicle.vin);
        line(sb, vehicle.tagMacAddress);
        ((TextView) mFragmentView.findViewById(R.id.vehicle_detail)).setText(sb.toString().trim());
    }

    private static String join(String a, String b) {
        return a == null ? b : b == null ? a : a + " " + b;
    }

    private static void line(StringBuilder sb, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(value).append('\n');
        }
    }
}
