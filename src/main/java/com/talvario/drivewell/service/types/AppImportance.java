/*
 * Converts Android `RunningAppProcessInfo` importance codes into a smaller set of states. The
 * static lookup maps known codes to their matching constants and any other code to `OTHER`.
 */
package com.talvario.drivewell.service.types;

import android.app.ActivityManager;

public enum AppImportance {
    FOREGROUND,

    FOREGROUND_SERVICE,

    CACHED,

    TOP_SLEEPING,

    SERVICE,

    OTHER,

    NOT_FOUND;

    /**
     * Both the current and the pre-28 top-sleeping codes collapse to `TOP_SLEEPING`. Codes with no
     * case, such as a visible or gone process, fall through to `OTHER`.
     */
    public static AppImportance getAppImportance(int importance) {
        switch (importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED:
                return CACHED;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                return FOREGROUND;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                return FOREGROUND_SERVICE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                return SERVICE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING_PRE_28:
                return TOP_SLEEPING;
            default:
                return OTHER;
        }
    }
}
