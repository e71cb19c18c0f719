/*
 * Wraps a single alert holding a phone timestamp, a tag address and an optional location, stored
 * in a list. The constructor always adds exactly one entry. `toString` and `getAddress` read
 * element 0, which that guarantee keeps valid.
 */
package com.talvario.drivewell.service.types;

import com.talvario.drivewell.service.tuple.Location;

import java.util.ArrayList;
import java.util.List;

public class SvrAlert {
    private static final String TAG = SvrAlert.class.getSimpleName();

    private List<Alert> alerts = new ArrayList<>();

    public SvrAlert(long phoneTs, String macAddress, Location location) {
        alerts.add(new Alert(phoneTs, macAddress, location));
    }

    @Override
    public String toString() {
        Alert alert = alerts.get(0);
        return "SvrAlert{" +
                "phoneTs=" + alert.phoneTs +
                ", tagMacAddress='" + alert.tagMacAddress +
                ", locations=" + alert.locations +
                '}';
    }

    public String getAddress() {
        return alerts.get(0).tagMacAddress;
    }

    private class Alert {
        // Times in this class are in seconds
        final long phoneTs;
        final String tagMacAddress;
        List<SvrLocation> locations;

        public Alert(long phoneTs, String tagMacAddress, Location location) {
            // Converts milliseconds to seconds by integer division, so 1500999 becomes 1500.
            this.phoneTs = phoneTs / 1000;
            this.tagMacAddress = tagMacAddress;
            locations = new ArrayList<>();
            // A null location leaves the list empty rather than holding a null entry.
            if (location != null) {
                locations.add(new SvrLocation(location));
            }
        }
    }
}
