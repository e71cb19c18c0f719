package com.talvario.drivewell.service;

import android.content.Context;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.Tuple;
import com.talvario.drivewell.service.tuple.UserActivity;
import com.talvario.drivewell.service.tuple.UserActivityTransition;
import com.google.gson.JsonObject;

/**
 * Records telemetry and anti-fraud tuples into the filter engine's data stream, which goes out
 * with the tick files. Each tuple is one JSON entry of the list named for its class, as the
 * service does with "ui" for UITuple: FraudTuple to "fraud", BatteryTuple to "battery",
 * StartStopTuple to "start_stop", Location to "location", and so on.
 */
public class FraudReporter {
    private static final String TAG = "FraudReporter";

    /**
     * The battery tuple last written during the current drive; null until the first one.
     */
    private static BatteryTuple sLastBattery;

    public static void report(Tuple tuple) {
        push(tuple);
    }

    public static void report(FraudTuple.FraudEvent event) {
        push(new FraudTuple(event));
    }

    public static void record(Tuple tuple) {
        push(tuple);
    }

    public static void reportTransition(UserActivityTransition transition) {
        push(transition);
    }

    public static void reportUserActivity(UserActivity activity) {
        push(activity);
    }

    public static void reportLocation(Location location) {
        push(location);
    }

    /**
     * A named event of the service, such as "heartbeat", into the "event" list.
     */
    public static void recordEvent(Context context, String event) {
        JsonObject json = new JsonObject();
        json.addProperty("ts", Clock.now());
        json.addProperty("event", event);
        pushJson(context, "event", json.toString());
    }

    /**
     * Starts a drive's battery record: the next battery reading is written whatever it holds.
     */
    public static synchronized void beginRecording() {
        sLastBattery = null;
    }

    /**
     * A new battery reading. During a drive it is written when the level, the charger or power
     * save differ from the reading last written; outside drives nothing is written.
     */
    public static void update(BatteryTuple battery) {
        synchronized (FraudReporter.class) {
            if (!TelematicsManager.isInDrive()) {
                return;
            }
            if (sLastBattery != null && sLastBattery.level == battery.level && sLastBattery.plugged == battery.plugged
                    && (sLastBattery.powerSave == null ? battery.powerSave == null : sLastBattery.powerSave.equals(battery.powerSave))) {
                return;
            }
            sLastBattery = battery;
        }
        report(battery);
    }

    private static void push(Object tuple) {
        if (tuple == null) {
            return;
        }
        String name = tuple.getClass().getSimpleName().replaceAll("Tuple$", "")
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
        pushJson(null, name, CmtService.getGson().toJson(tuple));
    }

    private static void pushJson(Context context, String list, String json) {
        if (!AppConfiguration.enablePhoneTelematicsLogging()) {
            return;
        }
        FilterEngineIF engine = context != null ? FilterEngineHolder.getEngine(context)
                : FilterEngineHolder.getEngineIfInitialized();
        if (engine == null) {
            CLog.w(TAG, "no engine for " + list + " " + json);
            return;
        }
        engine.pushJSONListEntry(list, json);
    }
}
