package com.talvario.drivewell.types.v2;

import com.talvario.drivewell.model.types.Streak;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's streaks. streaks is an ArrayList (Gson builds one for a List field), which callers
 * rely on.
 */
public class GetStreaksResponse {
    public List<Streak> streaks = new ArrayList<>();

    @Override
    public String toString() {
        return "GetStreaksResponse{streaks=" + streaks + "}";
    }
}
