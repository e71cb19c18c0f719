package com.talvario.drivewell.types.v2;

import com.talvario.drivewell.model.types.ScoreHistory;

import java.util.ArrayList;

/**
 * The history of each score category.
 */
public class GetScoreHistoryResponse {
    public ArrayList<ScoreHistory> scores = new ArrayList<>();

    @Override
    public String toString() {
        return "GetScoreHistoryResponse{scores=" + scores + "}";
    }
}
