package com.talvario.drivewell.service.types;

import android.util.Base64;

import com.talvario.drivewell.service.tag.TagCrypto;

/** wraps a base64 encoded session key with its decoded bytes and a hash string, derived from the key if not given */
public class TagSessionKey {
    public final String key_b64;
    public final byte[] key;
    public final String hash_b64;

    public TagSessionKey(String key_b64, String hash_b64) {
        this.key_b64 = key_b64;
        // Base64.decode throws IllegalArgumentException on malformed input.
        this.key = key_b64 == null ? null : Base64.decode(key_b64, Base64.DEFAULT);
        // A given hash is always kept. One is derived only when none is given and the key decoded.
        if (hash_b64 == null && this.key != null) {
            hash_b64 = TagCrypto.bytesToHex(key, 0, 4);
        }
        this.hash_b64 = hash_b64;
    }

    @Override
    public String toString() {
        // Prints only the hash, never the key, and gives an empty string when there is no hash.
        return (hash_b64 != null) ? hash_b64 : "";
    }
}
