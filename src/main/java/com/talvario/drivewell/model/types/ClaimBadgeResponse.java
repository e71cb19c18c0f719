package com.talvario.drivewell.model.types;

/**
 * The badges after a claim; stored in place of the badges list.
 */
public class ClaimBadgeResponse extends BadgesResponse {
}
