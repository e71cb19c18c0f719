package com.talvario.drivewell.service.types;

/**
 * Why a phone-only drive start is suppressed: no network location, or a likely phantom trip.
 */
public enum PhoneOnlySuppressReason {
    NET, PHANTOM
}
