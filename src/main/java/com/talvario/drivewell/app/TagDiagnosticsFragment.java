package com.talvario.drivewell.app;

import android.os.Bundle;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.datamodel.types.Vehicle;

/**
 * The state of the user's tags on this phone: whether it can scan for them, and each linked
 * vehicle's tag and whether the tag is active.
 */
public class TagDiagnosticsFragment extends DwFragment {
    public static final String TAG = "TagDiagnosticsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicle_detail;
        mTitleResId = R.string.menu_tag_diagnostics;
        mAnalyticsTitle = getString(R.string.menu_tag_diagnostics);
    }

    @Override
    public void onResume() {
        super.onResume();
        StringBuilder sb = new StringBuilder(getString(TagConstants.canBtScan(mActivity)
                ? R.string.tag_diagnostics_can_scan : R.string.tag_diagnostics_cannot_scan));
        for (Vehicle vehicle : VehicleDb.get(mActivity).getVehicles()) {
            if (vehicle.tagMacAddress != null) {
                sb.append('\n').append(getString(vehicle.tagIsActive ? R.string.tag_diagnostics_active
                        : R.string.tag_diagnostics_inactive, vehicle.nickname, vehicle.tagMacAddress));
            }
        }
        ((TextView) mFragmentView.findViewById(R.id.vehicle_detail)).setText(sb.toString());
    }
}
