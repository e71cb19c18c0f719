// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher, not served by a registry): what a
// JobService is told about the job it runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getTag();

    Bundle getExtras();

    boolean isRecurring();

    JobTrigger getTrigger();
}
