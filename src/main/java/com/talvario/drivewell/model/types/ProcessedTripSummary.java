package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.datamodel.types.Vehicle;

import java.util.TimeZone;

/**
 * A trip with the server's results: star ratings (overall and per category), scores, the
 * classification and how the trip stopped.
 */
public class ProcessedTripSummary extends TripSummary implements Parcelable {
    public float starRating;
    public float starRatingAccel;
    public float starRatingBrake;
    public float starRatingTurn;
    public float starRatingSpeeding;
    public float starRatingPhoneMotion;
    public float starRatingNight;
    public float starRatingSmoothness;
    public float starRatingAwareness;
    public float starRatingRoads;
    public boolean night;
    public boolean primaryDriver;
    public float passengerStarRating;
    public boolean tagOnly;
    public UserTransportationMode classificationLabel;
    public float score;
    public float passengerScore;
    public DriveStartStopMethod stopReason;
    public Vehicle vehicle;

    /**
     * An empty summary: no drive id, no state.
     */
    public ProcessedTripSummary() {
        super(null, 0, false, null, null, null, 0, null, false, null);
    }

    public ProcessedTripSummary(String driveId, int processingSequence, boolean pendingTrip, TimeZone tz,
                                DateTimePosition start, DateTimePosition end, float distanceMapmatchedKm,
                                TripState tripState, float starRating, float starRatingAccel,
                                float starRatingBrake, float starRatingTurn, float starRatingSpeeding,
                                float starRatingPhoneMotion, float starRatingNight,
                                float starRatingSmoothness, float starRatingAwareness,
                                float starRatingRoads, boolean night, String tagMacAddress,
                                boolean primaryDriver, float passengerStarRating, boolean tagOnly,
                                UserTransportationMode classificationLabel, float score,
                                float passengerScore, DriveStartStopMethod stopReason, Vehicle vehicle) {
        super(driveId, processingSequence, pendingTrip, tz, start, end, distanceMapmatchedKm, tripState,
                false, tagMacAddress);
        this.starRating = starRating;
        this.starRatingAccel = starRatingAccel;
        this.starRatingBrake = starRatingBrake;
        this.starRatingTurn = starRatingTurn;
        this.starRatingSpeeding = starRatingSpeeding;
        this.starRatingPhoneMotion = starRatingPhoneMotion;
        this.starRatingNight = starRatingNight;
        this.starRatingSmoothness = starRatingSmoothness;
        this.starRatingAwareness = starRatingAwareness;
        this.starRatingRoads = starRatingRoads;
        this.night = night;
        this.primaryDriver = primaryDriver;
        this.passengerStarRating = passengerStarRating;
        this.tagOnly = tagOnly;
        this.classificationLabel = classificationLabel;
        this.score = score;
        this.passengerScore = passengerScore;
        this.stopReason = stopReason;
        this.vehicle = vehicle;
    }

    protected ProcessedTripSummary(Parcel in) {
        this();
        driveId = in.readString();
        processingSequence = in.readInt();
        pendingTrip = in.readInt() == 1;
        String tzId = in.readString();
        tz = tzId == null ? null : TimeZone.getTimeZone(tzId);
        start = in.readParcelable(DateTimePosition.class.getClassLoader());
        end = in.readParcelable(DateTimePosition.class.getClassLoader());
        distanceMapmatchedKm = in.readFloat();
        int state = in.readInt();
        tripState = state < 0 ? null : TripState.getDriveState(state);
        hide = in.readInt() == 1;
        tagMacAddress = in.readString();
        starRating = in.readFloat();
        starRatingAccel = in.readFloat();
        starRatingBrake = in.readFloat();
        starRatingTurn = in.readFloat();
        starRatingSpeeding = in.readFloat();
        starRatingPhoneMotion = in.readFloat();
        starRatingNight = in.readFloat();
        starRatingSmoothness = in.readFloat();
        starRatingAwareness = in.readFloat();
        starRatingRoads = in.readFloat();
        night = in.readInt() == 1;
        primaryDriver = in.readInt() == 1;
        passengerStarRating = in.readFloat();
        tagOnly = in.readInt() == 1;
        int label = in.readInt();
        classificationLabel = label < 0 ? null : UserTransportationMode.getUserTransportationMode(label);
        score = in.readFloat();
        passengerScore = in.readFloat();
        int stop = in.readInt();
        stopReason = stop == Integer.MIN_VALUE ? null : DriveStartStopMethod.getDriveStartStopMethod(stop);
        vehicle = in.readParcelable(Vehicle.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driveId);
        dest.writeInt(processingSequence);
        dest.writeInt(pendingTrip ? 1 : 0);
        dest.writeString(tz == null ? null : tz.getID());
        dest.writeParcelable(start, flags);
        dest.writeParcelable(end, flags);
        dest.writeFloat(distanceMapmatchedKm);
        dest.writeInt(tripState == null ? -1 : TripState.getCode(tripState));
        dest.writeInt(hide ? 1 : 0);
        dest.writeString(tagMacAddress);
        dest.writeFloat(starRating);
        dest.writeFloat(starRatingAccel);
        dest.writeFloat(starRatingBrake);
        dest.writeFloat(starRatingTurn);
        dest.writeFloat(starRatingSpeeding);
        dest.writeFloat(starRatingPhoneMotion);
        dest.writeFloat(starRatingNight);
        dest.writeFloat(starRatingSmoothness);
        dest.writeFloat(starRatingAwareness);
        dest.writeFloat(starRatingRoads);
        dest.writeInt(night ? 1 : 0);
        dest.writeInt(primaryDriver ? 1 : 0);
        dest.writeFloat(passengerStarRating);
        dest.writeInt(tagOnly ? 1 : 0);
        dest.writeInt(classificationLabel == null ? -1 : UserTransportationMode.getUserTransportationModeCode(classificationLabel));
        dest.writeFloat(score);
        dest.writeFloat(passengerScore);
        dest.writeInt(stopReason == null ? Integer.MIN_VALUE : DriveStartStopMethod.getDriveStartStopMethodCode(stopReason));
        dest.writeParcelable(vehicle, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessedTripSummary> CREATOR = new Creator<ProcessedTripSummary>() {
        @Override
        public ProcessedTripSummary createFromParcel(Parcel in) {
            return new ProcessedTripSummary(in);
        }

        @Override
        public ProcessedTripSummary[] newArray(int size) {
            return new ProcessedTripSummary[size];
        }
    };

    @Override
    public String toString() {
        return "ProcessedTripSummary [driveId=" + driveId + ", tripState=" + tripState
                + ", starRating=" + starRating + ", score=" + score + ", tagOnly=" + tagOnly
                + ", classificationLabel=" + classificationLabel + ", stopReason=" + stopReason + "]";
    }
}
