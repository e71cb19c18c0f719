/*
 * Holds a session key, its hash and a list of tag instructions. `getSessionKey` wraps the first
 * two values in a `TagSessionKey`.
 */
package com.talvario.drivewell.service.types;

import java.util.List;

public class TagAuthorizationResponse {
    static final String TAG = TagAuthorizationResponse.class.getSimpleName();

    public final String session_key; // base64
    public final String session_key_hash;
    public final List<TagInstruction> instructions;

    TagAuthorizationResponse(String session_key, String session_key_hash, List<TagInstruction> instructions) {
        this.session_key = session_key;
        this.session_key_hash = session_key_hash;
        this.instructions = instructions;
    }

    public TagSessionKey getSessionKey() {
        // Returns null when no key is present. Otherwise it builds a new wrapper on every call,
        // and that wrapper decodes the key.
        return (session_key == null)? null : new TagSessionKey(session_key, session_key_hash);
    }
}
