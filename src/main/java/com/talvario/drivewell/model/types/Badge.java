/*
 * Describes one badge by its handle, progress, text, claim date and achievement date, where a
 * non-null date alone marks it as achieved. equals and hashCode treat the date only as set or
 * unset, so two achieved badges with different dates are equal. compareTo, by contrast, orders
 * badges by the actual date.
 */
package com.talvario.drivewell.model.types;

import android.support.annotation.NonNull;

import java.util.Date;

public class Badge implements Comparable {
    public static String TAG = "Badge";

    public final String handle;
    public final int progress;
    public final Date date;   //indicates achievement
    public final String text;
    public final String claimDate;
    /**
     * Gson and Java serialization skip transient fields. They are also not copied by the copy
     * constructor and not compared in equals.
     */
    public transient String summary;
    public transient String achievedUrl;
    public transient String title;

    public Badge(String handle, int progress, Date date, String text, String claims_date) {
        this.handle = handle;
        this.progress = progress;
        this.date = date;
        this.text = text;
        this.claimDate = claims_date;
    }

    /**
     * Copies the date into a new Date so the copy does not share a mutable instance with the
     * original, while summary, achievedUrl and title start as null.
     */
    public Badge(Badge badge) {
        this.handle = badge.handle;
        this.progress = badge.progress;
        this.date = badge.date != null ? new Date(badge.date.getTime()) : null;
        this.text = badge.text;
        this.claimDate = badge.claimDate;
    }

    @Override
    public String toString() {
        return "Badge{" +
                "handle='" + handle + '\'' +
                ", progress=" + progress +
                ", date=" + date +
                ", text='" + text + '\'' +
                ", summary='" + summary + '\'' +
                ", achievedUrl='" + achievedUrl + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    public boolean isAchieved() {
        return date != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Badge badge = (Badge) o;

        if (progress != badge.progress) return false;
        if (handle != null ? !handle.equals(badge.handle) : badge.handle != null)
            return false;
        // Only whether each date is null is compared, matching hashCode, which hashes the date as
        // 1 or 0; claimDate is never compared.
        if (date != null && badge.date == null)
            return false;
        if (date == null && badge.date != null)
            return false;
        return !(text != null ? !text.equals(badge.text) : badge.text != null);
    }

    @Override
    public int hashCode() {
        int result = handle != null ? handle.hashCode() : 0;
        result = 31 * result + progress;
        result = 31 * result + (date != null ? 1 : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        Badge b2 = (Badge) o;
        if (this.date == null && b2.date == null)
            return 0;
        if (this.date == null)
            return -1;
        if (b2.date == null)
            return 1;
        return this.date.compareTo(b2.date);
    }
}
