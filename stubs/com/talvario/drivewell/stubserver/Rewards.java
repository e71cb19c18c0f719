/*
 * Stand-in for the app server (see AppServer): the rewards programme. Each account takes part
 * from its creation for PROGRAM_DAYS; at the end of each interval the average score of the trips
 * driven in it earns the reward of the highest level it reaches. The balance is what was earned,
 * less what was claimed.
 */
package com.talvario.drivewell.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static com.talvario.drivewell.stubserver.AppServer.*;

final class Rewards {

    // The server's settings
    /** Reward levels: score threshold, reward amount; ascending. */
    static final float[][] LEVELS = {{80, 5}, {90, 10}};
    static final String UNITS = "$";
    static final int INTERVAL_DAYS = Integer.getInteger("stubserver.reward_interval_days", 7);
    /** Length of the programme in days (-Dstubserver.reward_program_days=N); 0 runs none. */
    static final int PROGRAM_DAYS = Integer.getInteger("stubserver.reward_program_days", 365);

    Rewards(AppServer server) {
        server.route("get_rewards_balance", true, this::balance);
        server.route("claim_reward", true, this::claim);
    }

    private static long programEnd(Accounts.Account account) {
        return account.startRecordingMs + TimeUnit.DAYS.toMillis(PROGRAM_DAYS);
    }

    /** The programme as the app reads it (RewardSettings, as a JSON string), or null when none runs. */
    static String settings(Accounts.Account account) {
        if (PROGRAM_DAYS <= 0) {
            return null;
        }
        JsonArray levels = new JsonArray();
        for (float[] level : LEVELS) {
            levels.add(json("score_threshold", level[0], "reward_amount", level[1]));
        }
        return GSON.toJson(json("reward_levels", levels, "reward_units", UNITS,
                "program_start_date_time", date(account.startRecordingMs),
                "program_end_date_time", date(programEnd(account)), "reward_interval_days", INTERVAL_DAYS));
    }

    /** What the intervals of the programme that have ended earned. */
    static double earned(Accounts.Account account) {
        long interval = TimeUnit.DAYS.toMillis(INTERVAL_DAYS);
        long now = System.currentTimeMillis();
        double earned = 0;
        for (long from = account.startRecordingMs; PROGRAM_DAYS > 0 && interval > 0 && from < programEnd(account); from += interval) {
            long to = Math.min(from + interval, programEnd(account));
            if (to > now) {
                break;
            }
            float total = 0;
            int trips = 0;
            for (Trips.Trip trip : Trips.driven(account)) {
                if (trip.startMs >= from && trip.startMs < to) {
                    total += trip.score();
                    trips++;
                }
            }
            float reward = 0;
            for (float[] level : LEVELS) {
                if (trips > 0 && total / trips >= level[0]) {
                    reward = level[1];
                }
            }
            earned += reward;
        }
        return earned;
    }

    private JsonElement balance(Call c) {
        Accounts.Account account = c.session.account;
        return json("balance", earned(account) - account.rewardsClaimed);
    }

    /** Spends the amount the app names on the reward it names; no more than the balance. */
    private JsonElement claim(Call c) throws ApiError {
        Accounts.Account account = c.session.account;
        JsonElement amount = c.body.get("amount");
        if (c.string("handle") == null || amount == null || !amount.isJsonPrimitive()
                || !amount.getAsJsonPrimitive().isNumber() || amount.getAsDouble() <= 0) {
            throw new ApiError(BAD_REQUEST, "handle and a positive amount are required");
        }
        double balance = earned(account) - account.rewardsClaimed;
        if (amount.getAsDouble() > balance + 1e-9) {
            throw new ApiError(INSUFFICIENT_BALANCE, String.format(Locale.US, "Your balance is %s%.2f: claim no more than that.", UNITS, balance));
        }
        account.rewardsClaimed += amount.getAsDouble();
        log("user " + account.shortUserId + " claimed " + UNITS + amount.getAsDouble() + " for " + c.string("handle"));
        return json("balance", balance - amount.getAsDouble());
    }
}
