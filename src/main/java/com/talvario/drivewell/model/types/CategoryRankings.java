package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * The user's friend leaderboard, one category each.
 */
public class CategoryRankings extends AppServerResponse {
    public List<Leaderboard.Category> categories;

    @Override
    public String toString() {
        return "CategoryRankings{categories=" + categories + "} " + super.toString();
    }
}
