package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's vehicles and their tags, from the program's start, against the app-server stand-in
 * and the tag stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {
    static final String EMAIL = "cars@example.com";
    final FirstScreensHost host = new FirstScreensHost();

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        host.h.start();
    }

    @After
    public void tearDown() {
        host.h.close();
        AppServer.stop();
    }

    /** The vehicles screen, once it lists n vehicles. */
    private ListView vehicles(int n) throws Exception {
        host.shows(VehiclesFragment.class);
        final ListView list = host.view(R.id.vehiclesList);
        AppHarness.await(n + " vehicles", () -> list.getAdapter().getCount() == n);
        return list;
    }

    private void addCar(String name, String license) throws Exception {
        host.shows(VehiclesFragment.class);
        host.click(R.id.addVehicleButton);
        host.shows(com.cynoza.visualdrive.AddCarFragment.class);
        host.type(R.id.license, license);
        host.type(R.id.name, "   ");
        assertFalse(host.view(R.id.add_vehicle_button).isEnabled());
        host.type(R.id.name, name);
        host.click(R.id.add_vehicle_button);
    }

    @Test
    public void carsAddedAreKeptByTheServerAndListedAfterALoginOnAnotherPhone() throws Exception {
        host.register(EMAIL, null);
        host.h.activity.showFragment("VehiclesFragment");
        addCar("Red", "AB-123");
        vehicles(1);
        addCar("Blue", "CD-456");
        ListView list = vehicles(2);
        assertEquals("Red ", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());

        // another phone: nothing kept here, the user logs in with the mailed PIN
        BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
        AppHarness.idle();
        host.h.model().getAccountManager().requestPin(RequestPinRequest.withEmail(EMAIL), null);
        AppHarness.await("the PIN mail", () -> AppServer.mailTo(EMAIL).size() > 0);
        host.h.model().getAccountManager().authenticatePin(new AuthPinRequest(FirstScreensHost.pinFromMail(EMAIL)).withEmail(EMAIL), null);
        AppHarness.await("the login", () -> host.h.model().isAuthenticated());
        host.h.activity.showFragment("VehiclesFragment");
        list = vehicles(2);
        assertEquals("Blue ", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
        assertTrue(AppServer.requestCount("add_vehicle_v2") == 2);
    }
}
