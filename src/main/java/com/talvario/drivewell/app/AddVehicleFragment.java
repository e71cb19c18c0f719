package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvario.drivewell.R;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.datamodel.types.VehicleType;
import com.talvario.drivewell.service.CLog;

/**
 * Adds a vehicle: an app module fills in the form (configureUI, isFormValid, getVehicle); the
 * button, enabled while the form is valid, adds the vehicle on the server and goes back to the
 * list, which the vehicles pulled after the add refresh.
 */
public class AddVehicleFragment extends DwFragment {
    public static String TAG = "AddVehicleFragment";

    protected Button mButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_add_vehicle;
        mTitleResId = R.string.menu_add_vehicle;
        mAnalyticsTitle = getString(R.string.menu_add_vehicle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mButton = (Button) mFragmentView.findViewById(R.id.add_vehicle_button);
        configureUI();
        mButton.setEnabled(isFormValid());
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormValid()) {
                    saveVehicle(getVehicle());
                    mActivity.popBackStack(false);
                }
            }
        });
    }

    /**
     * Sets up the form's fields; this one has the name and licence fields of the layout.
     */
    public void configureUI() {
    }

    public boolean isFormValid() {
        return !text(R.id.name).isEmpty() && !text(R.id.license).isEmpty();
    }

    public Vehicle getVehicle() {
        return new Vehicle(0, null, text(R.id.license), null, null, null, text(R.id.name), 0.0f, VehicleType.CAR,
                true, 0, 0, null, null, null, null, false, null, null, null);
    }

    private String text(int id) {
        return ((EditText) mFragmentView.findViewById(id)).getText().toString().trim();
    }

    void saveVehicle(Vehicle vehicle) {
        CLog.v(TAG, "saveVehicle " + vehicle.nickname);
        mModel.getVehicleTagsManager().addVehicle(vehicle);
    }
}
