package com.talvario.drivewell.model.types;

/**
 * The body is a flat map of target view to content, read back from rawBody by the
 * MarketingManager.
 */
public class TargetViewContentsResponse extends AppServerResponse {
}
