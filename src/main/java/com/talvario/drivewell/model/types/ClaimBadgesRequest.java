package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * The handles of the achieved badges the user claims.
 */
public class ClaimBadgesRequest {
    public List<String> handles;

    public ClaimBadgesRequest(List<String> handles) {
        this.handles = handles;
    }
}
