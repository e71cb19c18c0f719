package com.talvario.drivewell.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.common.BatteryReader;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.events.DriveLocationEvent;
import com.talvario.drivewell.service.events.LocalEventBus;
import com.talvario.drivewell.service.livetracking.LiveTracker;
import com.talvario.drivewell.service.ticks.TickUploader;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.StartStopTuple;

import java.util.TimeZone;

/**
 * Manages Drive metadata during recording.
 */
class DriveManager extends BaseServiceNotifier {

    private final DriveDb driveDb;

    /**
     * Non-null only while recording is HIGH: the HIGH branch of setRecordingLevel sets it and
     * leaving HIGH clears it.
     */
    private DriveRecord currentDrive;
    /**
     * Read and written only inside synchronized(this). setRecordingLevel changes currentDrive
     * before it publishes the new level.
     */
    private RecordingLevel recordingLevel = RecordingLevel.LOW; // by default we aren't recording

    /**
     * Both thresholds come from loadPreferences. The minimum speed defaults to 6.7 and is clamped
     * to at least 0. The sample count defaults to 2 and is read as a positive integer.
     */
    private float minSpeedToShowUnscored;
    private int minSpeedSamplesToShowUnscored;

    DriveManager(Context context, Handler handler) {
        super(context, handler);
        driveDb = DriveDb.get(context);
        loadPreferences();
    }

    DriveRecord getCurrentDrive() {
        return currentDrive;
    }

    /**
     * Change the current recording level, which may result in the need to start a new drive in the
     * database.
     * @return the driveId created, or null
     */
    String setRecordingLevel(RecordingLevel newRecordingLevel, DriveStartStopMethod startStopMethod,
                           String tagMacAddress, int tagTripNumber, int tagConnectionCount) {
        // Snapshot the level under the lock, so the comparison below uses one consistent value.
        RecordingLevel localRecordingLevel;
        synchronized (this) {
            localRecordingLevel = recordingLevel;
        }
        // Asking for the current level again changes nothing. It returns the current drive id, or
        // null when no drive is open.
        if (localRecordingLevel == newRecordingLevel) {
            CLog.w("DriveManager", "setRecordingLevel already at current level=" + newRecordingLevel);
            return currentDrive != null? currentDrive.driveId : null;
        }

        String prevDriveId = null;

        // Any level other than HIGH takes the closing path below.
        if (newRecordingLevel == RecordingLevel.HIGH) {
            if (currentDrive != null) {
                CLog.e("DriveManager", "setRecordingLevel currentDrive=" + currentDrive);
            }
            // A drive still open at this point is logged as an error and dropped without being
            // closed.
            currentDrive = null;
            // A drive left over from an interrupted recording is either restarted or closed here.
            DriveRecord pendingTrip = driveDb.getInterruptedDrive();
            if(pendingTrip != null) {
                // Cancel the scheduled end job first, so it cannot close the drive that is
                // restarted or closed here.
                EndInterruptedTripJobService.cancel(this.context, pendingTrip.driveId);

                // Restart only with the same start method. For TAG starts, the tag MAC address and
                // tag trip number must also match. Any mismatch closes the old drive and opens a
                // new one.
                if(pendingTrip.isRestartable() && startStopMethod == pendingTrip.startStopMethod &&
                        (startStopMethod != DriveStartStopMethod.TAG || (tagMacAddress.equals(pendingTrip.tagMacAddress) && tagTripNumber == pendingTrip.tagTripNumber))) {
                    // Continue the interrupted drive; it already exists in the pending table.
                    currentDrive = pendingTrip;
                    CLog.i("DriveManager", "restarting " + currentDrive);
                } else {
                    // Close the interrupted drive with a stop event.
                    FraudReporter.report(StartStopTuple.getInterruptedStop(pendingTrip.driveId));
                }
            }

            // start_ts and last_update_ts both take the new record's lastUpdateTs. That value also
            // starts the 10 second location rate limit.
            if (currentDrive == null) {
                ContentValues values = new ContentValues();
                currentDrive = new DriveRecord(startStopMethod, tagMacAddress, tagTripNumber, tagConnectionCount,
                        minSpeedSamplesToShowUnscored);
                CLog.i("DriveManager", "starting " + currentDrive);
                values.put("drive_id", currentDrive.driveId);
                values.put("start_ts", currentDrive.lastUpdateTs);
                values.put("last_update_ts", currentDrive.lastUpdateTs);
                values.put("tz", TimeZone.getDefault().getID());
                // is_manual_start stores the method code, not a flag.
                values.put("is_manual_start", DriveStartStopMethod.getDriveStartStopMethodCode(startStopMethod));
                values.put("tag_mac_address", tagMacAddress);
                values.put("tag_trip_number", tagTripNumber);
                values.put("tag_connection_count", tagConnectionCount);
                // Manual starts are visible in the trip list right away.
                if(startStopMethod == DriveStartStopMethod.MANUAL) {
                    // Other start methods don't set is_hidden here. They become visible through
                    // the speed-sample check in updateCurrentDriveLocation.
                    values.put("is_hidden", 0);
                }
                getDb().insert("pending_drives", null, values);
            }
            // When entering HIGH, the returned id is the drive now being recorded, whether
            // restarted or new.
            prevDriveId = currentDrive.driveId;
        } else {   // leaving HIGH recording
            LocalEventBus.get(this.context).post(new DriveLocationEvent(currentDrive.driveId, null));
            // Must run before currentDrive is cleared, because setDriveEndTime reads it.
            setDriveEndTime();
            if(currentDrive.tagMacAddress != null
                    && AppConfiguration.getConfiguration(context).isTagLiveTrackingEnabled() ||
               AppConfiguration.getConfiguration(context).isPhoneOnlyLiveTrackingEnabled()) {
                LiveTracker.get(context).onTripEnd(currentDrive.tagMacAddress);
            }
            // When leaving HIGH, the returned id is the drive that just ended.
            prevDriveId = currentDrive.driveId;
            currentDrive = null;
        }
        // The level is published only after currentDrive has been updated.
        synchronized (this) {
            recordingLevel = newRecordingLevel;
        }
        return prevDriveId;
    }

    /**
     * update the current drive with the latest reported location,
     * as rate-limited by the min rate limit.
     */
    void updateLocation(Location location) {
        // Every location is written to the tuple store. Only the drive row below is rate limited.
        FraudReporter.reportLocation(location);
        updateCurrentDriveLocation(location);
    }

    /**
     * When recording drops to LOW, close the tick file and queue it for upload.
     */
    void handleStartStop(StartStopTuple startStopTuple) {
        // Only a transition to LOW closes the tick file. Other levels are ignored here.
        if (startStopTuple.level == RecordingLevel.LOW) {
            // First flush the filter engine so all ticks get recorded, then gather the last
            // battery reading, and finally upload the collected data.
            String fileCollected = FilterEngineHolder.getEngine(context).closeFile();
            // A phantom drive keeps its closed tick file but does not queue it for upload.
            if (startStopTuple.phantom) {
                // save the tick files, don't upload them
                CLog.i("DriveManager", "Postponing upload of phantom " + startStopTuple);
            } else {
                // record a final battery reading
                BatteryTuple batteryTuple = BatteryReader.read(this.context);
                // BatteryReader may return null. In that case no final battery reading is written.
                if(batteryTuple != null) {
                    FraudReporter.report(batteryTuple);
                }
                // queue the tick file for upload
                TickUploader.get(this.context).addDataset(this.context, fileCollected,
                                                          startStopTuple.driveId);
            }
        }
    }


    /**
     * An endTs that is already set is kept, so repeated calls don't move the end time. The row is
     * rewritten either way.
     */
    private void setDriveEndTime() {
        if(currentDrive.endTs == 0L) {
            currentDrive.endTs = Clock.now();
        }

        ContentValues values = new ContentValues();
        values.put("end_ts", currentDrive.endTs);
        getDb().update("pending_drives", values, "drive_id = ?", new String[]{currentDrive.driveId});
    }

    /**
     * 10 * 1000 = 10,000 ms. With lastUpdateTs at 1,000, a fix at 9,999 is skipped and a fix at
     * 11,000 is applied.
     */
    private static final long CMT_LOCATION_UPDATE_MIN_INTERVAL_MILLIS = 10 * 1000;
    private void updateCurrentDriveLocation(Location loc) {
        if (currentDrive == null) return;
        long now = Clock.now();
        if (now - currentDrive.lastUpdateTs < CMT_LOCATION_UPDATE_MIN_INTERVAL_MILLIS) {
            return;
        }

        // Advanced before the try block, so a failed update still waits a full interval before the
        // next attempt.
        currentDrive.lastUpdateTs = now;

        try {
            SimpleLocation lastSimpleLocation = Location.getSimpleLocation(loc);
            boolean showOnTripList = false;

            ContentValues values = new ContentValues();
            // Only GPS fixes change the start, end, distance and visibility. Other sources only
            // bump last_update_ts.
            if (lastSimpleLocation.getSource() == LocationSource.GPS) {
                // publish the latest GPS location of the current drive
                LocalEventBus.get(this.context).post(new DriveLocationEvent(currentDrive.driveId,
                                                                        lastSimpleLocation));

                // startLocationRecorded is true after saving the user's first location to db
                if (!currentDrive.startLocationRecorded) {
                    // The first GPS fix becomes the start point. Every later fix overwrites the
                    // end point.
                    values.put("start_lat", lastSimpleLocation.getLatitude());
                    values.put("start_lon", lastSimpleLocation.getLongitude());
                    currentDrive.startLocationRecorded = true;
                }
                else {
                    // overwrite with the last valid location
                    values.put("end_lat", lastSimpleLocation.getLatitude());
                    values.put("end_lon", lastSimpleLocation.getLongitude());
                }
                if (currentDrive.lastLocation != null) {
                    // The distance is divided by 1000, so a distanceTo of 2500 adds 2.5 to
                    // tripDistance. Fixes are at least 10 s apart, so this is the straight-line
                    // distance between sampled fixes.
                    float delta = currentDrive.lastLocation.distanceTo(loc) / 1000.0f;
                    // A zero delta leaves trip_distance unwritten.
                    if (delta > 0) {
                        currentDrive.tripDistance += delta;
                        values.put("trip_distance", currentDrive.tripDistance);
                    }
                }

                // A hidden drive becomes visible in the trip list once enough GPS speed samples
                // reach the minimum speed.
                if (currentDrive.hidden) {
                    int speedSamplesAboveMinSpeed;
                    if (loc.sp >= minSpeedToShowUnscored) {
                        // Find the first empty slot; a 0.0 slot counts as empty.
                        for (speedSamplesAboveMinSpeed = 0; speedSamplesAboveMinSpeed < minSpeedSamplesToShowUnscored; ++speedSamplesAboveMinSpeed) {
                            if (currentDrive.speedSamples[speedSamplesAboveMinSpeed] == 0.0f) {
                                // store this sample speed, use zero for empty to allow tracking samples above min speed.
                                currentDrive.speedSamples[speedSamplesAboveMinSpeed] = loc.sp;
                                break;
                            }
                        }

                        // The loop reached the end without a break, so every slot was already
                        // filled. With 2 samples, the first two fast fixes fill slots 0 and 1, and
                        // the third makes the drive visible.
                        if (speedSamplesAboveMinSpeed == minSpeedSamplesToShowUnscored) {
                            currentDrive.hidden = false;
                            values.put("is_hidden", 0);
                            CLog.i("DriveManager", "set trip visible in app due to speed " + loc.sp);
                            showOnTripList = true;
                        }
                    } else if( loc.sp < 1.0f ) {
                        // Only reset the samples when nearly stopped, so that short dips below
                        // the minimum speed don't restart the count.
                        for (speedSamplesAboveMinSpeed = 0; speedSamplesAboveMinSpeed < minSpeedSamplesToShowUnscored; ++speedSamplesAboveMinSpeed) {
                            currentDrive.speedSamples[speedSamplesAboveMinSpeed] = 0.0f;
                        }
                    }
                }
                // lastLocation only ever holds GPS fixes, so distance is measured between GPS
                // fixes.
                currentDrive.lastLocation = loc;
            }

            values.put("last_update_ts", now);
            // One update carries whichever columns were set above, plus last_update_ts.
            getDb().update("pending_drives", values, "drive_id = ?", new String[]{currentDrive.driveId});

            // Need to notify if the trip list should be made visible.
            if(showOnTripList) {
                // Sent after the row update, so receivers already see is_hidden = 0.
                Intent intent = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                intent.putExtra("com.talvario.extra.LOCAL_TRIP_LIST_IS_VISIBLE", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        } catch (Exception e) {
            // Errors are only logged. The drive stays open and the next fix tries again.
            CLog.e("DriveManager", "updateCurrentDriveLocation", e);
            // this is a non-fatal error
        }
    }

    private SQLiteDatabase getDb() {
        return driveDb.getDb();
    }

    /**
     * Re-reading replaces both thresholds. A drive already open keeps the sample count it was
     * created with.
     */
    public void loadPreferences() {
        SharedPreferences sp = Sp.get(context);
        minSpeedToShowUnscored = AppConfiguration.getPreferenceAsFloat(sp, 6.7f,
                                                                           "min_speed_to_show_unscored_trip", "6.7");
        if (minSpeedToShowUnscored < 0.0f) minSpeedToShowUnscored = 0.0f;   // limit to a legal range.
        minSpeedSamplesToShowUnscored = AppConfiguration.getPreferenceAsPositiveInteger(sp, 2,
                                                                                        "min_speed_samples_to_show_unscored_trip", "2");
    }
}
