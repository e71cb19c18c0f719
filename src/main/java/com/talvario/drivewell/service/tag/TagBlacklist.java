package com.talvario.drivewell.service.tag;

import android.content.Context;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;

/**
 * Tags not to connect to for a while, after a failed or refused authorization. The time a tag
 * stays out is kept in TagDb's connect_blacklist_time, so it outlives the connection.
 */
public class TagBlacklist {
    private static final String TAG = "TagBlacklist";
    private static TagBlacklist sInstance;

    private final TagDb mTagDb;

    private TagBlacklist(Context context) {
        mTagDb = TagDb.get(context.getApplicationContext());
    }

    public static synchronized TagBlacklist get(Context context) {
        if (sInstance == null) {
            sInstance = new TagBlacklist(context);
        }
        return sInstance;
    }

    /**
     * Keeps the tag out for the given number of seconds from now.
     */
    public void add(String mac, int seconds) {
        CLog.i(TAG, "add " + mac + " for " + seconds + " s");
        mTagDb.setTagConnectionBlacklistTime(mac, Clock.now() + seconds * 1000L);
    }

    public boolean isBlacklisted(String mac) {
        return Clock.now() < mTagDb.getTagConnectionBlacklistTime(mac);
    }
}
