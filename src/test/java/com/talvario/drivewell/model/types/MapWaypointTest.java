package com.talvario.drivewell.model.types;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;

public class MapWaypointTest {

    @Test
    public void lineTypesComeFromDisplayCodesAndPhoneMotion() {
        MapWaypoint plain = new MapWaypoint(1f, 2f, new Date(0), 40, 50, 50, 0, null, false);
        MapWaypoint speedingDistracted = new MapWaypoint(1f, 2f, new Date(0), 40, 80, 50, 0, new int[]{5, 4}, false);
        MapWaypoint phoneMoved = new MapWaypoint(1f, 2f, new Date(0), 40, 50, 50, 1, new int[]{1}, false);

        assertEquals(MapPrimaryLineType.NORMAL, plain.primaryLineType);
        assertEquals(MapSecondaryLineType.NONE, plain.secondaryLineType);
        assertEquals(MapPrimaryLineType.SPEEDING_HIGH, speedingDistracted.primaryLineType);
        assertEquals(MapSecondaryLineType.DISTRACTED, speedingDistracted.secondaryLineType);
        assertEquals(MapPrimaryLineType.ESTIMATED, phoneMoved.primaryLineType);
        assertEquals(MapSecondaryLineType.DISTRACTED, phoneMoved.secondaryLineType);

        MapScoredTrip trip = new MapScoredTrip(Arrays.asList(plain,
                new MapWaypoint(3f, -1f, new Date(1), 0, 0, 0, 0, null, false)), null);
        assertEquals(1.0, trip.boundingBox.minLat, 1e-6);
        assertEquals(3.0, trip.boundingBox.maxLat, 1e-6);
        assertEquals(-1.0, trip.boundingBox.minLon, 1e-6);
        assertEquals(2.0, trip.boundingBox.maxLon, 1e-6);
    }
}
