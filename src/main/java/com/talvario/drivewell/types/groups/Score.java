/*
 * Holds one user's score values for a date as Gson parses them, and exposes most of them through a
 * map keyed by ScoreHistory.Handle for code that looks scores up by category. The map is built on
 * first use and then reused, and toJSONString writes the fields out with the app's standard Gson.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.types.ScoreHistory;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

/**
 * Models a user's scores for a date, as used by the Groups feature.
 */
public class Score implements SerializableToJSON {
    public static Type SERIALIZABLE_TYPE = new TypeToken<Score>() {}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Score>>() {}.getType();

    /**
     * Boxed types let any value missing from the JSON stay null instead of zero.
     */
    public Integer user_id;
    public Date date;
    public Float overall;
    public Float night;
    public Float distraction;
    public Float accel;
    public Float turn;
    public Float brake;
    public Float trips;
    public Float coverage;
    public Float km;
    public Float roads;
    public Float smoothness;
    public Float speeding;
    public Float timeofday;
    public Float distance;

    /**
     * transient keeps this cache out of Gson output and out of parsing.
     */
    transient HashMap<ScoreHistory.Handle, Float> mDataMap = null;

    public HashMap<ScoreHistory.Handle, Float> getDataMap() {
        // The map is built only once, so field changes made after the first call are not
        // reflected. Entries can hold null. trips and km are not placed in it.
        if (mDataMap == null) {
            mDataMap = new HashMap<>();
            // JSON names and handles differ here: accel maps to ACCELERATION, turn to CORNERING
            // and brake to BRAKING.
            mDataMap.put(ScoreHistory.Handle.ACCELERATION, accel);
            mDataMap.put(ScoreHistory.Handle.BRAKING, brake);
            mDataMap.put(ScoreHistory.Handle.CORNERING, turn);
            mDataMap.put(ScoreHistory.Handle.COVERAGE, coverage);
            mDataMap.put(ScoreHistory.Handle.DISTANCE, distance);
            mDataMap.put(ScoreHistory.Handle.DISTRACTION, distraction);
            mDataMap.put(ScoreHistory.Handle.SMOOTHNESS, smoothness);
            mDataMap.put(ScoreHistory.Handle.SPEEDING, speeding);
            mDataMap.put(ScoreHistory.Handle.ROADS, roads);
            mDataMap.put(ScoreHistory.Handle.NIGHT, night);
            mDataMap.put(ScoreHistory.Handle.TIME_OF_DAY, timeofday);
            mDataMap.put(ScoreHistory.Handle.OVERALL, overall);
        }

        return mDataMap;
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    /**
     * Serializes this object with the standard gson.
     * @return serialized of this object as JSON string.
     */
    @Override
    public String toJSONString() {
        // Because mDataMap is transient, only the score fields appear in the JSON.
        return AppModel.getStandardGson().toJson(this, this.getClass());
    }
}
