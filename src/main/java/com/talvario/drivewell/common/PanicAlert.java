/*
 * Records one panic alert: the phone timestamp, tag address, connection number and trip number it
 * was raised for, a list of reduced location samples, and the user's response. addLocations
 * converts incoming Location tuples into PanicLocation entries. toString prints the whole alert
 * and hides coordinates unless telematics logging is enabled.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.tuple.Location;

import java.util.ArrayList;
import java.util.List;

public class PanicAlert {

    public static final int SEND_ERROR = -1;
    public static final int SEND_OK = 1;

    private static final String TAG = "PanicAlert";
    public static final int START = 0;
    public static final int TEST_ACTIVATE = 2;
    public static final int END = 3;
    public static final int START_DELAYED = 4;

    private final long phoneTs;

    public void setUserAction(UserAction userAction) {
        // Logs and assigns only when the action changes, so repeated calls with the same value
        // stay silent.
        if (userAction!=this.userAction) {
            CLog.i(TAG, "set user action "+userAction);
            this.userAction = userAction;
        }
    }

    private final String tagMacAddress;

    private final int tagConnectionNumber;

    private final int tripNumber;

    /**
     * Locations encountered during the alert.
     */
    private List<PanicLocation> locations;

    public PanicAlert(long phoneTs, String tagMacAddress, int tagConnectionNumber, int tripNumber) {
        this.phoneTs = phoneTs;
        this.tagMacAddress = tagMacAddress;
        this.tagConnectionNumber = tagConnectionNumber;
        this.tripNumber = tripNumber;
    }

    public void addLocations(List<Location> newLocations) {
        // The list is created on first use, so it stays null, and toString prints null, until
        // locations are added.
        if (locations==null) {
            locations = new ArrayList<>();
        }

        // only track a reduced subset of information for the alert
        for (Location location: newLocations) {
            locations.add(new PanicLocation(location));
        }
    }

    @Override
    public String toString() {
        return "PanicAlert{" +
                "phoneTs=" + phoneTs +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", tripNumber=" + tripNumber +
                ", locations=" + locations +
                '}';
    }

    class PanicLocation {
        PanicLocation(Location location) {
            // Integer division by 1000 drops the remainder, so an epoch of 1500 becomes 1;
            // latitude and longitude are narrowed to float.
            ts = location.epoch / 1000;
            lat = (float) location.lat;
            lon = (float) location.lon;
            acc = location.acc;
            sp = location.sp;
        }

        final long ts;
        final float lat;
        final float lon;

        final float sp;
        final float acc;

        @Override
        public String toString() {
            return "PanicLocation{" +
                    "ts=" + ts +
                    ", lat=" + ((AppConfiguration.enablePhoneTelematicsLogging()) ? lat : "X") +
                    ", lon=" + ((AppConfiguration.enablePhoneTelematicsLogging()) ? lon : "X") +
                    ", sp=" + sp +
                    ", acc=" + acc +
                    '}';
        }
    }

    public enum UserAction {
        suppress,
        confirm
    }

    /**
     * Null until setUserAction is first called.
     */
    private UserAction userAction;

    public UserAction getUserAction() {
        return userAction;
    }
}
