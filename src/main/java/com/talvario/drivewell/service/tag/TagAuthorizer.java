package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Base64;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.talvario.drivewell.service.types.TagAuthorizationResponse;
import com.talvario.drivewell.service.types.TagInstruction;
import com.talvario.drivewell.service.types.TagSessionKey;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

/**
 * Authorizes the phone with a tag over the tag's auth characteristic. Reading it gives the
 * authorization flags (TagSynchronousAccess.AuthorizationState_*) in byte 0 and the 16-byte
 * challenge after it. The phone proves a session key by writing the key's AES-CMAC of the
 * challenge (TagSynchronousAccess.authKey) and reads the flags again. Keys come from TagDb, else
 * from the app server, whose instructions install the new key on the tag.
 */
class TagAuthorizer {
    private static final String TAG = "TagAuthorizer";
    private static final int CHALLENGE_LENGTH = 16;

    enum AuthorizeResult {
        SUCCESS, FAIL_READ, FAIL_NO_KEY, FAIL_SERVER_REJECTION, FAIL_ABORTED
    }

    private final Context context;
    private final String mac;
    private final BluetoothGattCharacteristic authCharacteristic;
    private final TagSynchronousAccess access;
    private volatile boolean aborted;
    private byte[] challenge;

    TagAuthorizer(Context context, String mac, BluetoothGattCharacteristic authCharacteristic, TagSynchronousAccess access) {
        this.context = context.getApplicationContext();
        this.mac = mac;
        this.authCharacteristic = authCharacteristic;
        this.access = access;
    }

    AuthorizeResult authorizeTag() {
        if (!readAuthState()) {
            return AuthorizeResult.FAIL_READ;
        }
        if (!access.isTagAuthorizationRequired()) {
            CLog.i(TAG, "authorization not required by " + mac);
            return AuthorizeResult.SUCCESS;
        }
        List<TagSessionKey> keys = TagDb.get(context).getTagSessionKeys(mac);
        if (keys != null) {
            access.setSessionKeys(keys);
        }
        for (int index = 0; index < 2 && !aborted; index++) {
            if (tryKey(index)) {
                return AuthorizeResult.SUCCESS;
            }
        }
        if (aborted) {
            return AuthorizeResult.FAIL_ABORTED;
        }

        // No stored key opens the tag: ask the server for one.
        SessionKeyTask task = new SessionKeyTask(context, new SessionKeyRequest(mac, challenge));
        if (task.makeRequest() != NetworkResultStatus.SUCCESS) {
            CLog.w(TAG, "session key request failed, code=" + task.getCode());
            return task.getCode() >= 400 && task.getCode() < 500
                    ? AuthorizeResult.FAIL_SERVER_REJECTION : AuthorizeResult.FAIL_NO_KEY;
        }
        TagAuthorizationResponse response = task.getResponse();
        TagSessionKey key = response.getSessionKey();
        if (key == null) {
            return AuthorizeResult.FAIL_SERVER_REJECTION;
        }
        installSessionKey(key, response.instructions);
        if (aborted) {
            return AuthorizeResult.FAIL_ABORTED;
        }
        return readAuthState() && tryKey(0) ? AuthorizeResult.SUCCESS : AuthorizeResult.FAIL_NO_KEY;
    }

    /**
     * The tag's current challenge, or null when it can't be read.
     */
    byte[] readTagChallenge() {
        return readAuthState() ? challenge : null;
    }

    /**
     * Writes the server's key instructions to the auth characteristic, then keeps the key: it
     * becomes the primary key in TagDb (the old primary becomes the secondary) and in the link.
     */
    void installSessionKey(TagSessionKey key, List<TagInstruction> instructions) {
        if (instructions != null) {
            for (TagInstruction instruction : instructions) {
                if (!access.write(authCharacteristic, Base64.decode(instruction.data, Base64.DEFAULT),
                        TagSynchronousAccess.WriteMode.Unencrypted)) {
                    CLog.w(TAG, "installSessionKey: write failed, " + instruction);
                    return;
                }
            }
        }
        TagDb db = TagDb.get(context);
        List<TagSessionKey> stored = db.getTagSessionKeys(mac);
        TagSessionKey previous = stored == null || stored.isEmpty() ? null : stored.get(0);
        db.saveTagSessionKeys(mac, key, previous);
        access.addSessionKey(key);
        CLog.i(TAG, "installed session key " + key + " for " + mac);
    }

    void abort() {
        aborted = true;
    }

    private boolean readAuthState() {
        byte[] value = access.read(authCharacteristic);
        if (value == null || value.length < 1 + CHALLENGE_LENGTH) {
            CLog.w(TAG, "can't read auth state of " + mac);
            return false;
        }
        challenge = Arrays.copyOfRange(value, 1, 1 + CHALLENGE_LENGTH);
        access.setChallenge(challenge, value[0] & 0xFF);
        return true;
    }

    private boolean tryKey(int index) {
        if (!access.authKey(index, authCharacteristic)) {
            return false;
        }
        byte[] value = access.read(authCharacteristic);
        if (value != null && value.length > 0) {
            access.setChallenge(challenge, value[0] & 0xFF);
        }
        if (access.isTagAuthorized()) {
            return true;
        }
        access.deauth();
        return false;
    }

    static class SessionKeyRequest {
        final String tagMacAddress;
        final String challenge;

        SessionKeyRequest(String tagMacAddress, byte[] challenge) {
            this.tagMacAddress = tagMacAddress;
            this.challenge = challenge == null ? null : Base64.encodeToString(challenge, Base64.NO_WRAP);
        }
    }

    /**
     * Asks the app server for a session key for the tag, given its challenge.
     */
    static class SessionKeyTask extends AppServerTask<SessionKeyRequest, TagAuthorizationResponse> {
        SessionKeyTask(Context context, SessionKeyRequest request) {
            super(context, request, new TypeToken<SessionKeyRequest>() {}.getType(),
                    new TypeToken<TagAuthorizationResponse>() {}.getType());
        }

        @Override
        public String getPath() {
            return "/mobile/v3/get_tag_session_key";
        }

        @Override
        public NetworkResultStatus handleResult(TagAuthorizationResponse response) {
            return response != null ? NetworkResultStatus.SUCCESS : NetworkResultStatus.LOCAL_FAILURE;
        }

        @Override
        public void handleNetworkError(int statusCode) {
        }

        @Override
        public String getTag() {
            return TAG;
        }
    }
}
