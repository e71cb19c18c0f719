package com.talvario.drivewell.groups;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.react.PassThruRequester;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.Relationship;

import java.util.concurrent.Callable;

import io.reactivex.Observer;

/**
 * An invitation to join a family group: the user's pending relationship with that group, and the
 * profile of the group's administrator who invited them.
 */
public class Invitation implements Parcelable {
    private final Relationship mRelationship;
    private final Group mGroup;
    private final MemberProfile mInviter;

    Invitation(Relationship relationship, Group group, MemberProfile inviter) {
        mRelationship = relationship;
        mGroup = group;
        mInviter = inviter;
    }

    public Group getGroupToJoin() {
        return mGroup;
    }

    public String getNameOfGroup() {
        Group group = getGroupToJoin();
        return group == null ? null : group.name;
    }

    public MemberProfile getInviterProfile() {
        return mInviter;
    }

    public String getInviterName() {
        return mInviter == null ? null : mInviter.username;
    }

    public String getPhotoUrl() {
        return mInviter == null ? null : mInviter.getPhotoUrl();
    }

    /**
     * Joins the group: the pending relationship becomes a membership.
     */
    public void accept(Observer<Relationship> observer) {
        GroupManager.get().run(new Callable<Relationship>() {
            @Override
            public Relationship call() throws Exception {
                String body = GroupManager.get().fetch(PassThruRequester.REQUEST_METHOD.PUT,
                        mRelationship.getSelfUrl(), "{\"membership_status\":\"MEMBER\"}");
                Relationship joined = AppModel.getStandardGson().fromJson(body, Relationship.SERIALIZABLE_TYPE);
                return joined.synch();
            }
        }, observer);
    }

    /**
     * Declines the invitation; the observer gets the server's status code.
     */
    public void reject(Observer<Integer> observer) {
        GroupManager.get().run(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                GroupManager.get().fetch(PassThruRequester.REQUEST_METHOD.DELETE, mRelationship.getSelfUrl(), null);
                return PassThruRequester.REQUEST_METHOD.DELETE.getSuccessHttpResponseCode();
            }
        }, observer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mRelationship, flags);
        dest.writeString(mGroup == null ? null : mGroup.toJSONString());
        dest.writeString(mInviter == null ? null : mInviter.toJSONString());
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel in) {
            Relationship relationship = in.readParcelable(Relationship.class.getClassLoader());
            String group = in.readString();
            String inviter = in.readString();
            return new Invitation(relationship, group == null ? null
                    : (Group) AppModel.getStandardGson().fromJson(group, Group.SERIALIZABLE_TYPE), inviter == null ? null
                    : (MemberProfile) AppModel.getStandardGson().fromJson(inviter, MemberProfile.SERIALIZABLE_TYPE));
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
