package com.talvario.drivewell.service.tag;

import android.content.Context;

/**
 * The company a tag belongs to, as far as the phone knows it: the company id from the server's
 * lookup, cached in TagDb.
 */
public class TagCompanyLookup {
    private static TagCompanyLookup sInstance;

    private final TagDb mTagDb;

    private TagCompanyLookup(Context context) {
        mTagDb = TagDb.get(context.getApplicationContext());
    }

    public static synchronized TagCompanyLookup get(Context context) {
        if (sInstance == null) {
            sInstance = new TagCompanyLookup(context);
        }
        return sInstance;
    }

    /**
     * The company id as text, or null when it is not known (never looked up, or the lookup
     * failed, which TagStatusManager stores as 0).
     */
    public String getCompany(String mac) {
        short companyId = mTagDb.getCompanyId(mac);
        return companyId > 0 ? String.valueOf(companyId) : null;
    }
}
