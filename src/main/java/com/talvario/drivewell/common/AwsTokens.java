/*
 * Holds one set of temporary AWS credentials and persists it as JSON under the AWS_TOKENS key
 * through Sp. set stamps the creation time before serializing, so the stored copy carries
 * createTs. get deserializes the stored copy and deletes it when isExpired reports true. The
 * static read and write methods are synchronized on the class, and invalidate goes through set.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

public class AwsTokens {
    private static final String TAG = "AwsTokens";

    public final String accessKey;
    public final Date expiration;
    public final String secretKey;
    public final String sessionToken;

    private static String AWS_TOKENS = "AWS_TOKENS";
    private long createTs;

    public AwsTokens(String accessKey, Date expiration, String secretKey, String sessionToken) {
        this.accessKey = accessKey;
        this.expiration = expiration;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }

    @Override
    public String toString() {
        return "AwsTokens [accessKey=" + StringUtils.getShortenedString(accessKey)
                + ", expiration=" + expiration
                + ", secretKey=" + StringUtils.getShortenedString(secretKey)
                + ", sessionToken=" + StringUtils.getShortenedString(sessionToken)
                + ", createTs=" + createTs + "]";
    }

    public void created() {
        this.createTs = System.currentTimeMillis();
    }

    public boolean isExpired() {
        long currentTime = System.currentTimeMillis();

        // tokens are kept for at most 6 hours after creation
        if (Math.abs(createTs - currentTime) > 21600000L) {
            return true;
        }

        // The age cap above uses Math.abs, so a createTs more than six hours in the future also
        // expires. Past that check, a null expiration leaves expTime at 0 and counts as expired;
        // otherwise the tokens expire once the expiration instant has passed.
        long expTime = 0;
        if (expiration != null) {
            expTime = expiration.getTime();
        }

        return expTime == 0 || expTime < currentTime;
    }

    public static synchronized void set(AwsTokens tokens) {
        if (tokens == null) {
            Sp.get().edit().remove(AWS_TOKENS).apply();
        } else {
            // Stamping here means every stored copy records when it was saved, and isExpired's
            // six-hour check reads that value.
            tokens.created();
            String json = CmtService.getGson().toJson(tokens, new TypeToken<AwsTokens>() { }.getType());
            Sp.get().edit().putString(AWS_TOKENS, json).apply();
        }
    }

    public static synchronized AwsTokens get() {
        try {
            String json = Sp.get().getString(AWS_TOKENS, null);
            if (json == null) return null;
            AwsTokens tokens = CmtService.getGson().fromJson(json, new TypeToken<AwsTokens>() { }.getType());
            if (tokens.isExpired()) {
                // The expired entry is removed, so later calls return null at the first check
                // without parsing.
                Sp.get().edit().remove(AWS_TOKENS).apply();
                return null;
            } else {
                return tokens;
            }
        } catch (Exception e) {
            // Any failure, including malformed JSON, is logged and treated as having no tokens.
            CLog.e(TAG, "getAwsTokens", e);
            return null;
        }
    }

    public static void invalidate() {
        set(null);
    }
}
