/*
 * Models one drive record as exchanged in JSON: each field maps to a JSON key, and the nested
 * Waypoint and Event types model the waypoints and events arrays. As a SerializableToJSON it
 * supplies Gson the Types to read a single Drive or a ResultSegment of drives, and writes itself
 * with the app's standard Gson. updateGeoLocation posts a background task that passes start and
 * end through getGeoPosition and then sets a done flag. That flag and the task share the mGeoSynch
 * lock, and hasGeoSynched reads the flag under the same lock.
 */
package com.talvario.drivewell.types.groups;

import android.location.Geocoder;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.types.LatLng;
import com.talvario.drivewell.model.types.MapWaypoint;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Drive  implements SerializableToJSON {
    public static final String TAG = "Drive";
    /**
     * The anonymous TypeToken subclasses keep the generic type arguments, such as
     * ResultSegment<Drive>, which a plain Class object would lose to erasure.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<Drive>(){}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Drive>>(){}.getType();

    @SerializedName("id")
    public String id;

    @SerializedName("version")
    public Integer version;

    @SerializedName("dataset_id")
    public Integer dataset_id;

    @SerializedName("user_id")
    public Integer user_id;

    @SerializedName("vehicle_id")
    public String vehicle_id;

    @SerializedName("hide")
    public Boolean hide;

    @SerializedName("utc_offset")
    public String utc_offset;

    @SerializedName("start")
    public DateTimePosition start;

    @SerializedName("end")
    public DateTimePosition end;

    @SerializedName("distance_mapmatched_km")
    public Float distanceMapmatchedKm;

    @SerializedName("score")
    public Float score;

    @SerializedName("star_rating")
    public Float starRating;

    @SerializedName("star_rating_accel")
    public Float starRatingAccel;

    @SerializedName("star_rating_brake")
    public Float starRatingBrake;

    @SerializedName("star_rating_turn")
    public Float starRatingTurn;

    @SerializedName("star_rating_speeding")
    public Float starRatingSpeeding;

    @SerializedName("star_rating_phone_motion")
    public Float starRatingPhoneMotion;

    @SerializedName("star_rating_awareness")
    public Float starRatingAwareness;

    @SerializedName("star_rating_smoothness")
    public Float starRatingSmoothness;

    @SerializedName("star_rating_roads")
    public Float starRatingRoads;

    @SerializedName("star_rating_night")
    public Float starRatingNight;

    @SerializedName("night")
    public String night;

    @SerializedName("passenger_score")
    public Float passengerScore;

    @SerializedName("passenger_star_rating")
    public Float passenger_star_rating;

    @SerializedName("stop_reason")
    public String stopReason;

    @SerializedName("classification_label")
    public String classificationLabel;

    @SerializedName("waypoints")
    public List<Waypoint> waypoints;

    @SerializedName("events")
    public List<Event> events;

    @SerializedName("tag_mac_address")
    public String tag_mac_address;

    @SerializedName("tag_only")
    public Boolean tagOnly;

    /**
     * Transient fields are skipped by Gson, so the lock and the flag are never written to or read
     * from JSON.
     */
    private transient Object mGeoSynch = new Object();
    /**
     * Set to true only after a geo pass completes without an exception; a failed pass leaves it
     * false, so a later updateGeoLocation call tries again.
     */
    private transient boolean mHasGeoDataP = false;


    /**
     * An entry of the "waypoints" array of a drive.
     */
    public static class Waypoint {
        /**
         * Fields are boxed, so keys missing from the JSON stay null, while the constructor takes
         * primitives and so always fills them.
         */
        public Float lat;
        public Float lon;
        public Date ts;
        public Double avg_moving_speed_kmh;
        public Double max_speed_kmh;
        public Double speed_limit_kmh;
        public Integer phone_motion;
        public Integer display_code[];
        public Boolean prepended;

        @Override
        public String toString() {
            return "Waypoint [lat=" + lat + ", lon=" + lon + ", ts=" + ts
                    + ", avg_moving_speed_kmh=" + avg_moving_speed_kmh
                    + ", max_speed_kmh=" + max_speed_kmh + ", speed_limit_kmh="
                    + speed_limit_kmh + ", phone_motion=" + phone_motion
                    + ", display_code=" + Arrays.toString(display_code)
                    + ", prepended=" + prepended + "]";
        }

        public Waypoint(float lat, float lon, Date ts,
                        double avg_moving_speed_kmh, double max_speed_kmh,
                        double speed_limit_kmh, Integer phoneMotion, Integer displayCode[], boolean prepended) {
            this.lat = lat;
            this.lon = lon;
            this.ts = ts;
            this.avg_moving_speed_kmh = avg_moving_speed_kmh;
            this.max_speed_kmh = max_speed_kmh;
            this.speed_limit_kmh = speed_limit_kmh;
            this.phone_motion = phoneMotion;
            this.display_code = displayCode;
            this.prepended = prepended;
        }


        /**
         * Converts to a MapWaypoint: display_code is unboxed element by element into a new int
         * array, or stays null when absent. A null phone_motion becomes 0 and a null prepended
         * becomes true. lat, lon and every display_code element are unboxed, so they must be
         * non-null.
         */
        public MapWaypoint toLegacy()
        {
            int presumedCodes[]=null;
            if (display_code!=null)
            {
                presumedCodes=new int[display_code.length];
                for (int i=0;i<display_code.length;i++)
                {
                    presumedCodes[i]=display_code[i];
                }
            }
            MapWaypoint wpt=new MapWaypoint(lat.floatValue(),lon.floatValue(),ts,avg_moving_speed_kmh,max_speed_kmh,
                    speed_limit_kmh,phone_motion==null?0:phone_motion.intValue(),presumedCodes,prepended==null?true:prepended.booleanValue());
            return wpt;

        }

    }

    /**
     * An entry of the "events" array of a drive.
     */
    public static class Event {
        public Integer event_type;
        public Date ts;
        public Float lat;
        public Float lon;
        public Double value;
        @SerializedName("severe")
        public Boolean isSevere;
        public Boolean minor;
        @SerializedName("speed_kmh")
        public Double speedKmh = -1d;
        @SerializedName("turn_dps")
        public Float turnDps;
        @SerializedName("speed_delta_kmh")
        public Float speedDeltaKmh = -1f;
        @SerializedName("duration_sec")
        public Float durationSec = -1f;
        @SerializedName("duration_for_speed_delta_sec")
        public Float durationForSpeedDeltaSec = -1f;
        @SerializedName("speed_limit_kmh")
        public Double  speedLimitKmh = -1d;

        // lets deserialization start from the defaults above
        public Event() {
        }

        @Override
        public String toString() {
            // Prints only the core fields; the duration, delta, turn and speed-limit values are
            // left out.
            return "Event [event_type=" + event_type + ", ts=" + ts + ", lat="
                    + lat + ", lon=" + lon + ", value=" + value + ", severe="
                    + isSevere + ", minor=" + minor + ", speed_kmh=" + speedKmh
                    + "]";
        }

        /**
         * Sets every field from its arguments, so none keeps the -1 default unless -1 is passed.
         */
        public Event(int eventType, Date ts, float lat, float lon, double value, boolean isSevere, boolean isMinor,
                     double speedKmh, float durationSec, float speedDeltaKmh, float durationForSpeedDeltaSec,
                     float turnDps, double speedLimitKmh) {
            this.event_type = eventType;
            this.ts = ts;
            this.lat = lat;
            this.lon = lon;
            this.value = value;
            this.isSevere = isSevere;
            this.minor = isMinor;
            this.speedKmh = speedKmh;
            this.durationSec = durationSec;
            this.speedDeltaKmh = speedDeltaKmh;
            this.durationForSpeedDeltaSec = durationForSpeedDeltaSec;
            this.turnDps = turnDps;
            this.speedLimitKmh = speedLimitKmh;
        }
    }


    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public String toJSONString() {
        // Uses the runtime class, so a subclass's own fields are written too.
        return AppModel.getStandardGson().toJson(this, this.getClass());
    }

    @Override
    public String toString() {
        // Waypoints are reduced to a count, so 42 waypoints print as "{+42}", while events are
        // printed in full.
        String waypointString = "null";
        if (waypoints!=null) {
            waypointString = "{+" + waypoints.size() + "}";
        }
        return String.format("{id = %s, version = %s, dataset_id = %s, user_id = %s, vehicle_id = '%s', hide = '%s', utc_offset = '%s', start = %s, end = %s, distance_mapmatched_km = %s, star_rating = %s, star_rating_accel = %s, star_rating_brake = %s, star_rating_turn = %s, star_rating_speeding = %s, star_rating_phone_motion = %s, night = '%s', tag_mac_address = '%s', passenger_star_rating = %s, stop_reason = %s, classification_label = %s, waypoints = %s, events = %s}", id, version, dataset_id, user_id, vehicle_id, hide, utc_offset, start, end, distanceMapmatchedKm, starRating, starRatingAccel, starRatingBrake, starRatingTurn, starRatingSpeeding, starRatingPhoneMotion, night, tag_mac_address, passenger_star_rating, stopReason, classificationLabel, waypointString, events);
    }

    /**
     * Returns a new list on each call, empty when waypoints is null.
     */
    public List<LatLng> getWaypoints() {
        List<LatLng> result = new ArrayList<>();
        if(waypoints != null){
            for (Waypoint point: waypoints) {
                result.add(new LatLng(point.lat, point.lon));
            }
        }
        return result;
    }

    /**
     * Returns null unless both endpoints are set; for example, a start at 10:00:00 and an end at
     * 10:25:00 give 1,500,000 ms. Both ts values must be non-null.
     */
    public Long getDurationMillis() {
        if(this.end!= null && this.start!=null)
            return (end.ts.getTime() - start.ts.getTime());
        return null;
    }

    public boolean hasGeoSynched() {
        synchronized(mGeoSynch) {
            return mHasGeoDataP;
        }
    }

    public void updateGeoLocation(){


            // quick check first, checked again under the lock
            if (!mHasGeoDataP && Geocoder.isPresent()) {
                Runnable geoTask = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mGeoSynch) {
                            if (!mHasGeoDataP) {
                                try {
                                    // A null endpoint is skipped, and the flag is still set
                                    // afterwards.
                                    if (end != null) {
                                        end = getGeoPosition(end);
                                    }

                                    if (start == null) {
                                    } else {
                                        start = getGeoPosition(start);
                                    }

                                    mHasGeoDataP = true;

                                } catch (Exception ex) {
                                    // The flag stays false here, so the drive can be retried.
                                    CLog.e(TAG, "Errors getting geo result for: " + Drive.this.toString(), ex);
                                }
                            }
                        }
                    }
                };

                // The work runs on GroupManager's worker, so this call returns before the
                // positions are updated.
                GroupManager.get().postWork(geoTask);

            }

    }

    /**
     * Returns the position it is given unchanged, so a geo pass leaves start and end as they are
     * and only sets the flag.
     */
    DateTimePosition getGeoPosition(DateTimePosition dtp) {

        return dtp;
    }


}
