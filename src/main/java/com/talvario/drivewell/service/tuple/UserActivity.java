/*
 * Turns an activity-recognition result into a Tuple that keeps the recognized activities and five
 * summary figures. create filters and summarises a real result, while createInVehicle forces fixed
 * in-vehicle figures. isDuplicate compares the figures and timestamps, and toString prints the
 * vehicle and still entries plus the top one.
 */
package com.talvario.drivewell.service.tuple;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends Tuple {
    private static final String TAG = "UserActivity";

    public final List<DetectedUserActivity> activities = new ArrayList<>();
    public final int maxConfidence;
    public final DetectedActivityType maxType;
    public final int nonStillConfidence;
    public final int isStillConfidence;
    public final int inVehicleConfidence;

    private UserActivity(int maxConfidence,
                         DetectedActivityType maxType,
                         int nonStillConfidence,
                         int isStillConfidence,
                         int inVehicleConfidence,
                         List<DetectedActivity> activities) {
        this.maxConfidence = maxConfidence;
        this.maxType = maxType;
        this.nonStillConfidence = nonStillConfidence;
        this.isStillConfidence = isStillConfidence;
        this.inVehicleConfidence = inVehicleConfidence;
        // The summary figures are stored as given and not recomputed from this list.
        for (DetectedActivity da : activities) {
            this.activities.add(DetectedUserActivity.create(da));
        }
    }

    /**
     * are they practically the same event?
     */
    public boolean isDuplicate(UserActivity that) {
        if (that==null) {
            return false;
        }
        else if ((this.maxConfidence == that.maxConfidence) &&
            (this.maxType == that.maxType) &&
            (this.nonStillConfidence == that.nonStillConfidence) &&
            (this.isStillConfidence == that.isStillConfidence) &&
            (this.inVehicleConfidence == that.inVehicleConfidence)) {

            // Activity lists are not compared. Example: with equal figures, ts 10000 and 24000
            // give a gap of 14000 and count as a duplicate, while 26000 gives 16000 and does not.
            long dts = Math.abs(this.ts - that.ts);

            // this is the 15 sec
            return (dts <= (15*1000L));
        }
        return false;
    }

    public static UserActivity createInVehicle(ActivityRecognitionResult activityRecognitionResult) {
        // The top and in-vehicle figures are fixed at 80 and the others at 0, and every probable
        // activity is kept without the UNMATCHED filter that create applies.
        return new UserActivity(80, DetectedActivityType.IN_VEHICLE, 0, 0,
                80, activityRecognitionResult.getProbableActivities());
    }

    public static UserActivity create(ActivityRecognitionResult activityRecognitionResult) {
        // filter activityRecognitionResult

        List<DetectedActivity> activities = new ArrayList<>();
        for (DetectedActivity da : activityRecognitionResult.getProbableActivities()) {
            DetectedActivityType activityType = DetectedUserActivity.getActivityType(da.getType());
            if (activityType != DetectedActivityType.UNMATCHED) {
                activities.add(da);
            }
        }

        DetectedActivityType maxType = DetectedActivityType.UNMATCHED;
        int maxConfidence = 0;

        int nonStillConfidence = 0;
        int isStillConfidence = 0;
        int inVehicleConfidence = 0;

        boolean recordBicycle = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);

        for (DetectedActivity da : activities) {
            // The UNMATCHED test holds only on the first pass, so the first activity seeds the
            // maximum. Later ones replace it only on strictly higher confidence, so a tie keeps
            // the earlier type. An empty list leaves UNMATCHED at 0.
            if ((maxType== DetectedActivityType.UNMATCHED) || (da.getConfidence()>maxConfidence)) {
                maxConfidence = da.getConfidence();
                maxType = DetectedUserActivity.getActivityType(da.getType());
            }
            if (da.getType()== DetectedActivity.IN_VEHICLE || (recordBicycle && da.getType()== DetectedActivity.ON_BICYCLE)) {
                inVehicleConfidence = Math.max(inVehicleConfidence, da.getConfidence());
            }
            if (da.getType()==DetectedActivity.STILL) {
                // Assigned rather than maximised, so a later STILL entry overwrites an earlier
                // one.
                isStillConfidence = da.getConfidence();
            }
            else {
                // Vehicle types feed this maximum too. Example, for entries that pass the filter:
                // IN_VEHICLE 60 and STILL 30 give a top of IN_VEHICLE 60, in-vehicle 60, still 30
                // and non-still 60.
                nonStillConfidence = Math.max(nonStillConfidence, da.getConfidence());
            }
        }

        return new UserActivity(
                maxConfidence, maxType, nonStillConfidence, isStillConfidence,
                inVehicleConfidence, activities);
    }

    @Override
    public String toString() {
        final StringBuilder a = new StringBuilder();

        a.append("[");
        // print the vehicle and still activities first, then the other activity with the max confidence
        DetectedUserActivity maxActivity = null;
        for (DetectedUserActivity da : activities) {
            if (da.type == DetectedActivityType.IN_VEHICLE) {
                a.append("[");
                a.append("veh=");
                a.append(da.confidence);
                // The star compares confidence, not type, so every entry tied with the maximum is
                // starred.
                if (da.confidence == maxConfidence) {
                    a.append("*");
                }
                a.append("]");
            }
            else if (da.type == DetectedActivityType.STILL) {
                a.append("[");
                a.append("st=");
                a.append(da.confidence);
                if (da.confidence == maxConfidence) {
                    a.append("*");
                }
                a.append("]");
            }
            else if (da.confidence == maxConfidence) {
                maxActivity = da;
            }
        }
        if (maxActivity!=null) {
            a.append("[");
            a.append(maxActivity.type);
            a.append("=");
            a.append(maxConfidence);
            a.append("]");
        }
        a.append("]");


        return a.toString();
    }

}
