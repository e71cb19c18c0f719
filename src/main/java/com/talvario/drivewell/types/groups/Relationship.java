/*
 * Represents one user's membership in one group, read from JSON by Gson and passed between Android
 * components as a Parcelable. synch() fetches the linked MemberProfile and Group through
 * GroupManager, using the user and group URLs in "_links". It caches them in transient fields and
 * records the time, and skips the fetch while the last synch is still inside the stale window
 * taken from MemberProfile's PROFILE_FIELDS setting. The Observer overload runs the same blocking
 * work on an io thread and delivers the result on the main thread. equals and hashCode compare
 * toString output, so the cached objects and the synch time play no part in equality.
 */
package com.talvario.drivewell.types.groups;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Models a group membership relationship.  This is used by Groups feature.
 */
public class Relationship implements Parcelable, Selectable {

    public static Type SERIALIZABLE_TYPE = new TypeToken<Relationship>() {}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Relationship>>() {}.getType();
    
    /**
     * Gson maps these by constant name, and the parcel code stores name() and restores with
     * valueOf, so renaming a constant breaks both paths.
     */
    public static enum MembershipStatus {
        ADMIN,
        MEMBER,
        INVITE_PENDING,
        JOIN_PENDING
    }

    @SerializedName("id")
    public Integer id;

    @SerializedName("user_id")
    public Integer userId;

    @SerializedName("group_id")
    public Integer groupId;

    @SerializedName("membership_status")
    public MembershipStatus membershipStatus;

    @SerializedName("created_date")
    public Date createdDate;

    @SerializedName("last_modified_date")
    public Date lastModifiedDate;

    @SerializedName("invitation_code")
    public String invitationCode;

    @SerializedName("_links")
    public Link links;

    // related objects loaded by synch() from _links
    transient MemberProfile mRelatedProfile;
    /**
     * Zero means never synched; hasSynched() and the first shouldSynch() check rely on this
     * starting value.
     */
    transient long mLastSynchMilli = 0;
    transient Group mRelatedGroup = null;

    /**
     * This unit comes from MemberProfile and is applied to mMaxStaleSeconds in shouldSynch, so the
     * number is read in whatever unit that is.
     */
    final TimeUnit mMaxStaleUnit = MemberProfile.mStaleUnit;
    /**
     * A field initializer runs for every constructor, including the private Parcel one. Gson uses
     * the public no-arg constructor when one exists, so parsed objects get this value too.
     */
    transient long mMaxStaleSeconds = getMaxStateTime();

    private long getMaxStateTime() {
        return MemberProfile.getDefaultMaxStaleMap().get(MemberProfile.SynchType.PROFILE_FIELDS);
    }

    /**
     * gets group object related to this.  It is only set after a synch; if it is not
     * known, null is returned.
     * @return associated Group of this Relationship, or null if not known.
     */
    public Group getRelatedGroup() {
        return mRelatedGroup;
    }

    /**
     * return profile object related to this.  It is only set after a synch; if it is not
     * known, null is returned.
     * @return associated MemberProfile related to this, or null if not found.
     */
    public MemberProfile getRelatedProfile() {
        return mRelatedProfile;
    }

    public static class Link {
        @SerializedName("self")
        public String self;

        @SerializedName("detail")
        public String detail;

        @SerializedName("group")
        public String group;

        @SerializedName("user")
        public String user;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s', group = '%s', user = '%s'}", detail, self, group, user);
        }

        /**
         * Each key is read with get and cast to String; a missing key leaves that link null.
         */
        public static Link fromBundle(Bundle bundle) {
            Link link = new Link();
            link.self = (String) bundle.get("self");
            link.detail = (String) bundle.get("detail");
            link.group = (String) bundle.get("group");
            link.user = (String) bundle.get("user");
            return link;
        }

        /**
         * The four key names must match fromBundle exactly, or links lose values across a parcel
         * round trip.
         */
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("self", self);
            b.putString("detail", detail);
            b.putString("group", group);
            b.putString("user", user);
            return b;
        }
    }

    public Relationship() {
    }

    public long getLastSynchTime() {
        return mLastSynchMilli;
    }

    /***
       Synchronously synch up this Relationship object and its related profile and group.
       If it is done recently, then do nothing.

       @return this Relationship.

     */
    public Relationship synch() throws InterruptedException {
        // The profile is fetched first, then the group. The time is stamped only after both calls
        // return, so an exception leaves the old stamp and the next call tries again.
        if (shouldSynch()) {
            updateRelatedProfile();
            updateRelatedGroup();
            mLastSynchMilli = System.currentTimeMillis();
        }
        return Relationship.this;
    }

    private boolean shouldSynch() {
        // Example: with a unit of SECONDS and a value of 300, staleMs is 300000, so a synch runs
        // only once the last one is more than five minutes old. With mLastSynchMilli at 0, the
        // first call always synchs.
        long staleMs = mMaxStaleUnit.toMillis(mMaxStaleSeconds);
        long now = System.currentTimeMillis();
        return now-staleMs > mLastSynchMilli;
    }

    // Runs synch() asynchronously and reports the result to the given subscriber.
    public void synch(Observer<Relationship> r) {
        // Work runs on Schedulers.io() and results reach r on the Android main thread; r receives
        // either the synched object and completion, or the exception.
        Observable.create(new ObservableOnSubscribe<Relationship>() {

            @Override
            public void subscribe(ObservableEmitter<Relationship> emitter) {
                try {
                    Relationship self = synch();
                    // A subscriber that has already disposed gets no callbacks, though the synch
                    // itself has still run.
                    if (!emitter.isDisposed()) {
                        emitter.onNext(self);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(r);
    }

    public boolean hasSynched() {
        return mLastSynchMilli > 0;
    }

    /**
     * Example: (MINUTES, 10) is true only if the last synch finished within the past ten minutes;
     * it is never true before the first synch.
     */
    public boolean hasSynched(TimeUnit unit, int duration) {
        long lastSyncThreshold = System.currentTimeMillis() - unit.toMillis(duration);
        return mLastSynchMilli > lastSyncThreshold;
    }

    private void updateRelatedProfile() throws InterruptedException {
        // Requires links to be non-null, since links.user is read directly; the returned object is
        // cast to MemberProfile.
        mRelatedProfile = (MemberProfile) GroupManager.get().safeGetLinkedGroupObject(links.user, MemberProfile.SERIALIZABLE_TYPE);
    }

    private void updateRelatedGroup() throws InterruptedException {
        // Same precondition as the profile fetch; the group URL comes from links.group and the
        // result is cast to Group.
        mRelatedGroup = (Group) GroupManager.get().safeGetLinkedGroupObject(links.group, Group.SERIALIZABLE_TYPE);
    }



    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public String toJSONString() {
        return AppModel.getStandardGson().toJson(this, this.getClass());
    }

    @Override
    public String toString() {
        // equals and hashCode are built on this string, so changing this format or its field list
        // changes equality. A null Integer prints as "null" with %d.
        return String.format("{id = %d, user_id = %d, group_id = %d, " +
                "membership_status = %s, created_date = %s, last_modified_date = %s, " +
                "invitation_code = %s, _links = %s}",
                id, userId, groupId,
                membershipStatus, createdDate, lastModifiedDate,
                invitationCode, links);
    }

    @Override
    public String getSelfUrl() {
        if (links != null) {
            if (links.detail != null) {
                return links.detail;
            } else if (links.self != null) {
                return links.self;
            }
        }
        return null;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so a subclass instance never equals a plain
        // Relationship.
        if (o != null && o.getClass() == getClass()) {
            Relationship oo = (Relationship)o;
            return toString().equals(oo.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    //Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Relationship(Parcel) one field at a time;
        // writeValue keeps nulls.
        dest.writeValue(this.id);
        dest.writeValue(this.userId);
        dest.writeValue(this.groupId);
        // The enum travels as its name and the dates as epoch milliseconds, so the reader can tell
        // null from a real value.
        dest.writeValue(this.membershipStatus != null ? this.membershipStatus.name() : null);
        dest.writeValue(this.createdDate != null ? this.createdDate.getTime() : null);
        dest.writeValue(this.lastModifiedDate != null ? this.lastModifiedDate.getTime() : null);
        dest.writeValue(this.invitationCode);
        dest.writeBundle(this.links != null ? this.links.toBundle() : null);
    }

    private Relationship(Parcel in) {
        // A boot class loader is enough because only boxed primitives and Strings are read with
        // readValue.
        ClassLoader cl = Integer.class.getClassLoader();
        this.id = (Integer)in.readValue(cl);
        this.userId = (Integer)in.readValue(cl);
        this.groupId = (Integer)in.readValue(cl);
        String status = (String)in.readValue(cl);
        // valueOf throws IllegalArgumentException if the parcel holds a name that is not a current
        // constant.
        this.membershipStatus = status == null ? null : MembershipStatus.valueOf(status);
        Long l = (Long)in.readValue(cl);
        this.createdDate = l == null ? null : new Date(l.longValue());
        l = (Long)in.readValue(cl);
        this.lastModifiedDate = l == null ? null : new Date(l.longValue());
        this.invitationCode = (String)in.readValue(cl);
        Bundle b = in.readBundle();
        // A null bundle, written when links was null, gives null links again.
        this.links =  b != null ? Link.fromBundle(b) : null;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild Relationship objects from a
     * Parcel.
     */
    public static final Creator<Relationship> CREATOR = new Creator<Relationship>() {
        @Override
        public Relationship createFromParcel(Parcel source) {
            return new Relationship(source);
        }

        @Override
        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };
}
