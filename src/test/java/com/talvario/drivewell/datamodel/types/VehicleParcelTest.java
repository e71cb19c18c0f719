package com.talvario.drivewell.datamodel.types;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VehicleParcelTest {
    @Test
    public void vehicleWithSetAndMissingDatesSurvivesAParcel() {
        Vehicle vehicle = new Vehicle(7, "v7", "AB-123", null, "Make", "Model", "Car", 1.5f, VehicleType.CAR,
                true, 42, 3, "P-1", "G-1", "aa:bb:cc:dd:ee:ff", new Date(1000), false,
                null, new Date(3000), null);
        Parcel parcel = Parcel.obtain();
        vehicle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Vehicle copy = new Vehicle(parcel);
        parcel.recycle();
        assertEquals(vehicle, copy);
        assertEquals(null, copy.effectiveDate);
        assertEquals(new Date(3000), copy.expirationDate);
    }
}
