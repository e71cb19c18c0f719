package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.SimpleLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a trip not scored yet: the locations recorded on the phone.
 */
public class MapUnscoredTrip extends MapTrip {
    public final List<SimpleLocation> locations;

    public MapUnscoredTrip(List<SimpleLocation> locations) {
        super(toPoints(locations));
        this.locations = locations;
    }

    private static List<LatLng> toPoints(List<SimpleLocation> locations) {
        List<LatLng> points = new ArrayList<>();
        for (SimpleLocation l : locations) {
            points.add(new LatLng(l.getLatitude(), l.getLongitude()));
        }
        return points;
    }
}
