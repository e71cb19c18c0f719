package com.talvario.drivewell.model.types;

/**
 * What the app tells the model at start: its recording service class, feature switches and an
 * optional listener for service events. The setters return this so calls can be chained.
 */
public class ModelConfiguration {
    private Class mServiceClass;
    private boolean mSendUsersInitialLocation;
    private boolean mEnableAddFriends;
    private TelematicsServiceListener mListener;

    public ModelConfiguration setServiceClass(Class serviceClass) {
        mServiceClass = serviceClass;
        return this;
    }

    public Class getServiceClass() {
        return mServiceClass;
    }

    public ModelConfiguration setSendUsersInitialLocation(boolean sendUsersInitialLocation) {
        mSendUsersInitialLocation = sendUsersInitialLocation;
        return this;
    }

    public boolean isSendUsersInitialLocation() {
        return mSendUsersInitialLocation;
    }

    public ModelConfiguration setEnableAddFriends(boolean enableAddFriends) {
        mEnableAddFriends = enableAddFriends;
        return this;
    }

    public boolean isEnableAddFriends() {
        return mEnableAddFriends;
    }

    public ModelConfiguration setListener(TelematicsServiceListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Null when the app set no listener.
     */
    public TelematicsServiceListener getListener() {
        return mListener;
    }
}
