package com.talvario.drivewell.service.tag;

import android.support.annotation.NonNull;

import com.talvario.drivewell.service.types.TagImpactData;
import com.talvario.drivewell.service.types.TagStatus;

/**
 * What a TagConnectionThread reports to its owner. Disconnects are reported on the owner's handler.
 */
interface TagConnectionListener {
    void onTagConnected(@NonNull TagConnectionThread who, @NonNull TagStatus status);

    void onTagDisconnected(@NonNull TagConnectionThread who);

    /**
     * @return true when the impact is handled, so the tag's log around it is pulled
     */
    boolean onImpact(TagImpactData impact);
}
