package com.talvario.drivewell.adapters;

import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.RewardSettings;
import com.google.gson.JsonParseException;

/**
 * The user's rewards programme. The server describes it in the user's target view contents under
 * REWARD_SETTINGS, as a RewardSettings in JSON; a user without that entry has no programme and
 * settings() is null.
 */
public class RewardsHelper {
    private static final String TAG = "RewardsHelper";
    static final String REWARD_SETTINGS_KEY = "REWARD_SETTINGS";

    private static RewardSettings sSettings;

    private RewardsHelper() {
    }

    /**
     * Reads the programme again from the stored target view contents. A programme without levels
     * or without its start and end dates counts as none.
     */
    public static synchronized void init(Model model) {
        sSettings = null;
        String json = model.getMarketing().getTargetViewContent(REWARD_SETTINGS_KEY);
        if (json == null) {
            return;
        }
        try {
            RewardSettings settings = model.getGson().fromJson(json, RewardSettings.class);
            if (settings != null && settings.rewardLevels != null
                    && settings.programStartDateTime != null && settings.programEndDateTime != null) {
                sSettings = settings;
            } else {
                CLog.w(TAG, "incomplete reward settings " + settings);
            }
        } catch (JsonParseException e) {
            CLog.e(TAG, "init: " + e.getMessage());
        }
    }

    public static synchronized RewardSettings settings() {
        return sSettings;
    }
}
