package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a scored trip: waypoints with their line types, and the scored events.
 */
public class MapScoredTrip extends MapTrip {
    public final List<MapWaypoint> waypoints;
    public final List<MapEvent> events;

    public MapScoredTrip(List<MapWaypoint> waypoints, List<MapEvent> events) {
        super(toPoints(waypoints));
        this.waypoints = waypoints;
        this.events = events;
    }

    private static List<LatLng> toPoints(List<MapWaypoint> waypoints) {
        List<LatLng> points = new ArrayList<>();
        for (MapWaypoint w : waypoints) {
            points.add(new LatLng(w.lat, w.lon));
        }
        return points;
    }
}
