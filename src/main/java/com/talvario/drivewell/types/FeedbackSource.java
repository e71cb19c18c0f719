package com.talvario.drivewell.types;

/**
 * The screen a support e-mail was started from; it is added to the message.
 */
public enum FeedbackSource {
    HELP,
    TRIAL_EXPIRED,
    TAG_INSTALL
}
