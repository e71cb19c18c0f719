package com.talvario.drivewell.model.types;

import android.content.Context;

import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.types.groups.Drive;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the map data of a trip. A scored trip is the drive JSON stored at getDriveFile (written
 * when the trip's results are downloaded); a trip not scored yet is drawn from the start and end
 * positions the recording service keeps for it. Both return null when there is no data.
 */
public class MapDataReader {
    private static final String TAG = "MapDataReader";
    private static final String DRIVES_DIR = "drives";

    private final Context mContext;
    private final Gson mGson;

    public MapDataReader(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mGson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
    }

    /**
     * Where the drive JSON of a scored trip is stored.
     */
    public static File getDriveFile(Context context, String driveId) {
        return new File(new File(context.getFilesDir(), DRIVES_DIR), driveId + ".json");
    }

    public MapScoredTrip getScoredDrive(String driveId) {
        File file = getDriveFile(mContext, driveId);
        if (!file.exists()) {
            return null;
        }
        Drive drive;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            drive = mGson.fromJson(reader, Drive.class);
        } catch (IOException | JsonParseException e) {
            CLog.e(TAG, "getScoredDrive " + driveId, e);
            return null;
        }
        if (drive == null || drive.waypoints == null) {
            return null;
        }

        List<MapWaypoint> waypoints = new ArrayList<>();
        for (Drive.Waypoint w : drive.waypoints) {
            if (w.lat != null && w.lon != null) {
                waypoints.add(w.toLegacy());
            }
        }
        List<MapEvent> events = new ArrayList<>();
        if (drive.events != null) {
            for (Drive.Event e : drive.events) {
                MapEventType type = e.event_type == null ? null : MapEventType.fromCode(e.event_type);
                if (type == null || e.lat == null || e.lon == null || e.ts == null) {
                    continue;
                }
                events.add(new MapEvent(type, e.ts, e.lat, e.lon,
                        e.value == null ? 0 : e.value,
                        e.isSevere != null && e.isSevere,
                        e.speedKmh == null ? -1 : e.speedKmh,
                        e.speedLimitKmh == null ? -1 : e.speedLimitKmh,
                        e.speedDeltaKmh == null ? -1 : e.speedDeltaKmh,
                        e.durationSec == null ? -1 : e.durationSec,
                        e.durationForSpeedDeltaSec == null ? -1 : e.durationForSpeedDeltaSec,
                        e.turnDps == null ? 0 : e.turnDps));
            }
        }
        return new MapScoredTrip(waypoints, events);
    }

    public MapUnscoredTrip getPendingDrive(String driveId) {
        for (TripSummary summary : DriveDb.get(mContext).getPendingDriveSummaries()) {
            if (!summary.driveId.equals(driveId)) {
                continue;
            }
            List<SimpleLocation> locations = new ArrayList<>();
            if (summary.start != null) {
                locations.add(toLocation(summary.start.ts, summary.start.lat, summary.start.lon));
            }
            if (summary.end != null) {
                locations.add(toLocation(summary.end.ts, summary.end.lat, summary.end.lon));
            }
            return new MapUnscoredTrip(locations);
        }
        return null;
    }

    private static SimpleLocation toLocation(Date ts, float lat, float lon) {
        return new SimpleLocation(ts == null ? 0 : ts.getTime(), lat, lon, 0, LocationSource.GPS);
    }
}
