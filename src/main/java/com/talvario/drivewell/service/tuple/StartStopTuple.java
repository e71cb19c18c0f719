package com.talvario.drivewell.service.tuple;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.talvario.drivewell.service.types.PhoneOnlyStopReason;

/**
 * A drive start or stop request. Start factories use HIGH recording level and stop factories use
 * LOW. driveId is the only mutable field.
 */
public class StartStopTuple extends Tuple implements Parcelable {

    public String driveId; // set when the drive id is already known, e.g. for an interrupted stop
    public final RecordingLevel level;
    public final DriveStartStopMethod method; // why did we start/stop driving?
    public final String cannedTripIdentifier; // if not null, identifies a canned trip to replay
    public final String trigger; // only set for automatic start/stop: the start or stop reason
    public final boolean phantom; // set on automatic stops
    public final long systemBootTime; // elapsed realtime at creation, for ordering

    /**
     * creates a start event that replays a canned trip
     * @param method         start/stop trigger enumeration (for telemetry)
     * @param cannedTripIdentifier  a unique identifier to replay a canned trip, e.g. its relative filename
     * @return the start event
     */
    public static StartStopTuple getCannedStart(DriveStartStopMethod method, String cannedTripIdentifier) {
        // Only canned starts set cannedTripIdentifier. trigger stays null.
        return new StartStopTuple(null, RecordingLevel.HIGH, method, null,false, cannedTripIdentifier);
    }

    /**
     * creates a forced stop event for an interrupted drive
     * @param driveId id of the interrupted drive
     * @return the stop event
     */
    public static StartStopTuple getInterruptedStop(String driveId) {
        // The only factory that sets driveId. Its method is always FORCED.
        return new StartStopTuple(driveId, RecordingLevel.LOW, DriveStartStopMethod.FORCED, null, false, null);
    }

    /**
     * creates a start event
     * @param method start/stop trigger enumeration (for telemetry)
     * @return the start event
     */
    public static StartStopTuple getStart(DriveStartStopMethod method) {
        return new StartStopTuple(null, RecordingLevel.HIGH, method, null, false, null);
    }

    /**
     * creates a stop event
     * @param method start/stop trigger enumeration (for telemetry)
     * @return the stop event
     */
    public static StartStopTuple getStop(DriveStartStopMethod method) {
        return new StartStopTuple(null, RecordingLevel.LOW, method, null, false, null);
    }

    /**
     * creates an automatic start event
     * @param reason  phone only start trigger reason
     * @return the start event
     */
    public static StartStopTuple getAutomaticStart(PhoneOnlyStartReason reason) {
        // reason must be non-null because its toString() becomes trigger.
        return new StartStopTuple(null, RecordingLevel.HIGH, DriveStartStopMethod.AUTOMATIC, reason.toString(), false, null);
    }

    /**
     * creates an automatic stop event
     * @param reason  phone only stop trigger reason
     * @return the stop event
     */
    public static StartStopTuple getAutomaticStop(boolean phantom, PhoneOnlyStopReason reason) {
        // A LOW_BATTERY reason maps to the LOW_BATTERY method and every other reason maps to
        // AUTOMATIC. trigger keeps the reason text in both cases. reason must be non-null.
        return new StartStopTuple(null, RecordingLevel.LOW, reason==PhoneOnlyStopReason.LOW_BATTERY ? DriveStartStopMethod.LOW_BATTERY : DriveStartStopMethod.AUTOMATIC, reason.toString(), phantom, null);
    }

    /**
     * creates a tag start event
     * @return start tag event
     */
    public static StartStopTuple getTagStart() {
        return new StartStopTuple(null, RecordingLevel.HIGH, DriveStartStopMethod.TAG, null, false, null);
    }

    /**
     * creates a tag stop event
     * @return stop tag event
     */
    public static StartStopTuple getTagStop() {
        return new StartStopTuple(null, RecordingLevel.LOW, DriveStartStopMethod.TAG, null, false, null);
    }

    /**
     * Private, so instances come only from the factories or a Parcel.
     */
    private StartStopTuple(String driveId, RecordingLevel level, DriveStartStopMethod method, String trigger, boolean phantom, String cannedTripIdentifier) {
        this.driveId = driveId;
        this.level = level;
        this.method = method;
        this.phantom = phantom;
        this.cannedTripIdentifier = cannedTripIdentifier;
        this.trigger = trigger;
        // Time since boot, so it is unaffected by wall-clock changes but restarts after a reboot.
        this.systemBootTime = SystemClock.elapsedRealtime();
    }

    public static final Parcelable.Creator<StartStopTuple> CREATOR = new Parcelable.Creator<StartStopTuple>() {
        @Override
        public StartStopTuple createFromParcel(Parcel in) {
            return new StartStopTuple(in);
        }

        @Override
        public StartStopTuple[] newArray(int size) {
            return new StartStopTuple[size];
        }
    };

    public static final Parcelable.Creator<StartStopTuple> getCreator() {
        return CREATOR;
    }

    /**
     * Field order must match writeToParcel. systemBootTime is read back, not recomputed, so an
     * event keeps its original creation time.
     */
    private StartStopTuple(Parcel in) {
        driveId = in.readString();
        level = in.readParcelable(RecordingLevel.class.getClassLoader());
        method = in.readParcelable(DriveStartStopMethod.class.getClassLoader());
        cannedTripIdentifier = in.readString();
        trigger = in.readString();
        phantom = in.readInt() == 1;
        systemBootTime = in.readLong();
    }

    @Override
    public String toString() {
        return "StartStopTuple{" +
                "driveId='" + driveId + '\'' +
                ", level=" + level +
                ", method=" + method +
                ", trigger=" + trigger +
                ", phantom=" + phantom +
                ", cannedTripIdentifier=" + cannedTripIdentifier +
                ", systemBootTime=" + systemBootTime +
                '}';
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driveId);
        dest.writeParcelable(level, flags);
        dest.writeParcelable(method, flags);
        dest.writeString(cannedTripIdentifier);
        dest.writeString(trigger);
        dest.writeInt(phantom ? 1 : 0);
        dest.writeLong(systemBootTime);
    }

}
