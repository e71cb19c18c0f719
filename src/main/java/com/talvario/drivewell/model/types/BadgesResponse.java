/*
 * Server response wrapping a badge list, with equality defined element by element, in order, using
 * Badge.equals.
 */
package com.talvario.drivewell.model.types;

import java.util.Iterator;
import java.util.List;

public class BadgesResponse extends AppServerResponse {
    public static String TAG = "BadgesResponse";
    public List<Badge> badges;

    @Override
    public String toString() {
        return "BadgesResponse{" +
                "badges=" + badges +
                "} " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BadgesResponse anotherResponse = (BadgesResponse) o;
        // Two null lists are equal, and a null list never equals a non-null one.
        if (anotherResponse.badges == null && this.badges == null)//if both are null, they are equal
            return true;
        if (anotherResponse.badges == null || this.badges == null)//only one is null
            return false;
        if (anotherResponse.badges.size() != this.badges.size())
            return false;
        // After the size check both iterators advance in step, so theirsBadges cannot run out
        // first. Order matters: [A, B] and [B, A] are unequal.
        Iterator ourBadges = this.badges.iterator();
        Iterator theirsBadges = anotherResponse.badges.iterator();
        while (ourBadges.hasNext()) {//we claim both lists are the same size
            Badge ours = (Badge) ourBadges.next();
            Badge theirs = (Badge) theirsBadges.next();
            if (!ours.equals(theirs))
                return false;
        }
        return true;
    }
}
