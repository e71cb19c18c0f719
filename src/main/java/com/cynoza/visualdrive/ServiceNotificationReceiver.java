package com.cynoza.visualdrive;

/**
 * Adds nothing to its base; it only provides a class in this package.
 */
public class ServiceNotificationReceiver extends com.talvario.drivewell.app.ServiceNotificationReceiver {
}
