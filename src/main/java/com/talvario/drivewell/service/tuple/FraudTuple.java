package com.talvario.drivewell.service.tuple;

/**
 * An event plus optional generic payload fields. Payload fields a constructor does not take are
 * null.
 */
public class FraudTuple extends Tuple {
    public enum FraudEvent {
        GPS_FAILURE,
        ACCEL_FAILURE,

        GYRO_FAILURE,
        
        MOCK_LOCATION_PROVIDER,

        /** user disabled location services at the Android level */
        LOCATION_SERVICES_OFF,
        /** user re-enabled location services at the Android level */
        LOCATION_SERVICES_ON,
        
        /** a new app was installed */
        APP_INSTALLED,
        /** app was launched */
        APP_LAUNCHED,
        /** user terminated the app from system task manager */
        FORCE_QUIT,
        
        /** trip stopped when some other signal should have kept it going */
        TRIP_INTERRUPTED,

        LOW_BATTERY,

        /** user has requested a quote */
        QUOTE_REQUESTED,
        
        /** while app is recording, the user has labeled the phone */
        USER_LABEL_WHILE_RECORDING,

        /** 1st location event in a new country */
        VALID_COUNTRY,

        BLUETOOTH_ON,
        BLUETOOTH_OFF,

        STANDBY_ON,
        STANDBY_OFF,

        POWER_SAVE_MODE_ON,
        POWER_SAVE_MODE_OFF,

        SVR_FOUND,

        UPLOAD_WIFI_ONLY_ON,
        UPLOAD_WIFI_ONLY_OFF,

        GOOGLE_PLAY_SERVICES_UNAVAILABLE,

        BTLE_CONNECT_FAILURE,
        BTLE_CONNECT_SUCCESS,
        PANIC_ALERT_ON,
        PANIC_ALERT_OFF,

        /**  A jail breaking app was detected in this device*/
        DEVICE_IS_JAILBROKEN,

        /**
         * Service entered foreground state (was already running in background state)
         */
        FOREGROUND_SERVICE_START,
        /**
         * Service exited foreground state and become background (after Service was running in foreground state)
         */
        FOREGROUND_SERVICE_STOP,

        /**
         * Device is interactively used - screen unlocked, user present
         */
        USER_PRESENT,

        /**
         * Phone battery is low
         */
        PHONE_BATTERY_LOW,

        /**
         * Phone battery is not low
         */
        PHONE_BATTERY_OKAY
    }
    
    public final FraudEvent event;

    public final String str1;
    public final String str2;
    public final Boolean b1;
    public final Boolean b2;
    /**
     * int1 and int2 are nullable Longs despite their names.
     */
    public final Long int1;
    public final Long int2;

    @Override
    public String toString() {
        return "FraudTuple{" +
                "ts=" + ts + 
                ", event=" + event +
                ", str1='" + str1 + '\'' +
                ", str2='" + str2 + '\'' +
                ", b1=" + b1 +
                ", b2=" + b2 +
                ", int1=" + int1 +
                ", int2=" + int2 +
                "} ";
    }

    /**
     * Event only. Every payload field is null.
     */
    public FraudTuple(FraudEvent event) {
        this.event = event;
        str1 = str2 = null;
        b1 = b2 = null;
        int1 = int2 = null;
    }
    
    /**
     * The boolean is boxed into b1. b2, the strings and the numbers stay null.
     */
    public FraudTuple(FraudEvent event, boolean b1) {
        this.event = event;
        this.str1 = this.str2 = null;
        this.b1 = b1;
        this.b2 = null;
        this.int1 = this.int2 = null;
    }

    /**
     * Only str1 is set. Every other payload field is null.
     */
    public FraudTuple(FraudEvent event, String str1) {
        this.event = event;
        this.str1 = str1;
        this.str2 = null;
        this.b1 = this.b2 = null;
        this.int1 = this.int2 = null;
    }

    /**
     * Every payload argument may be null and is stored as given.
     */
    public FraudTuple(FraudEvent event, String str1, String str2, Boolean b1, Boolean b2,
            Long int1,Long int2) {
        
        this.event = event;
        this.str1 = str1;
        this.str2 = str2;
        this.b1 = b1;
        this.b2 = b2;
        this.int1 = int1;
        this.int2 = int2;
    }
}
