package com.talvario.drivewell.common;

/**
 * Server answer to a tag's company id request.
 */
public class TagCompanyIdResponse {
    public short tagCompanyId;
}
