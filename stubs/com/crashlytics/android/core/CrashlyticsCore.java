// Stand-in for Crashlytics' core kit (com.crashlytics.android.core), a crash-reporting service: plain.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    private final boolean mDisabled;

    CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
