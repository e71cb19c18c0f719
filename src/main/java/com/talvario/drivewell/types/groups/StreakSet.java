/*
 * Holds the current and best streaks for five driving categories as Gson parses them. It also
 * turns them into the Streak list form. getDataMap builds a handle-keyed map once and caches it,
 * and toLegacyStreakList walks that map to make one Streak per category.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.model.types.ScoreHistory;
import com.talvario.drivewell.model.types.Streak;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StreakSet {

    public static Type SERIALIZABLE_TYPE = new TypeToken<StreakSet>() {}.getType();

    public static class StreakValue {
        public Streak.CurrentStreak current;
        public Streak.BestStreak best;

        @Override
        public String toString() {
            return String.format("{current = %s, best = %s}", current, best);
        }
    }

    public StreakValue distraction;
    public StreakValue speeding;
    public StreakValue brake;
    public StreakValue accel;
    public StreakValue turn;



    /**
     * transient keeps this cache out of Gson parsing and output; it fills on the first getDataMap
     * call.
     */
    transient HashMap<ScoreHistory.Handle, StreakValue> mDataMap = null;

    /**
     * The map is built once, so values set later are not seen; exactly the five categories are
     * mapped, and a category absent from the JSON maps to null.
     */
    public HashMap<ScoreHistory.Handle, StreakValue> getDataMap() {
        if (mDataMap == null) {
            mDataMap = new HashMap<>();
            mDataMap.put(ScoreHistory.Handle.ACCELERATION,   accel);
            mDataMap.put(ScoreHistory.Handle.BRAKING,        brake);
            mDataMap.put(ScoreHistory.Handle.CORNERING,      turn);
            mDataMap.put(ScoreHistory.Handle.DISTRACTION,    distraction);
            mDataMap.put(ScoreHistory.Handle.SPEEDING,       speeding);
        }

        return mDataMap;
    }

    @Override
    public String toString() {
        return String.format("{distraction = %s, speeding = %s, brake = %s, accel = %s, turn = %s}", distraction, speeding, brake, accel, turn);
    }

    /**
     * One Streak comes out per map entry, so the list has five items in HashMap iteration order,
     * not in any fixed order. A null StreakValue makes value.best throw NullPointerException.
     */
    public List<Streak> toLegacyStreakList() {
        List<Streak> list = new ArrayList<Streak>();
        Set<ScoreHistory.Handle> keys= getDataMap().keySet();
        Iterator<ScoreHistory.Handle> iter = keys.iterator();

        while(iter.hasNext()) {
            ScoreHistory.Handle handle = iter.next();
            // Reads mDataMap directly because the getDataMap call above has already filled it.
            StreakValue value = mDataMap.get(handle);

            Streak streak = new Streak();
            streak.handle = handle;
            streak.best = value.best;
            streak.current = value.current;

            list.add(streak);
        }
        return list;
    }

}
