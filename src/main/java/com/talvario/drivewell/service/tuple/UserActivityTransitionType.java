package com.talvario.drivewell.service.tuple;

public enum UserActivityTransitionType {
    ENTER, EXIT
}
