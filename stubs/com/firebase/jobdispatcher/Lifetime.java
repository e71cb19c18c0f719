// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher, not served by a registry): how long
// a scheduled job lasts. The stand-in keeps jobs in the framework's AlarmManager, so neither lifetime
// outlives a reboot.
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
