/*
 * Keeps a user id in shared preferences as the Base64 text of its AES/GCM ciphertext, using a key
 * held in the Android KeyStore under a fixed alias. setUserId encrypts through encrypt,
 * encryptBytes and getSecretKey, and getUserId reverses that path through decrypt and
 * decryptBytes; a null id removes the preference instead. loadKeyStore loads the KeyStore once
 * into a field and generates the key when the alias is missing, so the first encryption or
 * decryption on a device also creates the key.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Base64;

import com.talvario.drivewell.common.Sp;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores the user id in the shared preferences, encrypted with an AES/GCM key
 * held in the Android KeyStore (API 23 or newer).
 */
public class UserIdCipher {
    /**
     * Holds the loaded KeyStore after the first loadKeyStore call, so later calls skip loading it
     * again.
     */
    private KeyStore keyStore = null;
    private final SharedPreferences prefs;
    /**
     * Renaming the alias makes loadKeyStore generate a fresh key, after which values stored under
     * the old key fail to decrypt.
     */
    private static final String CMT_USER_SECRET_KEY_ALIAS = "CMT_USER_SECRET_KEY_ALIAS";

    // Preference holding the encrypted, Base64 encoded user id.
    private static final String PREF_ENCRYPTED_CACHED_USER_ID_KEY = "encrypted_user_id";

    // AES in GCM mode with a fixed IV and a 128 bit authentication tag.
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Its UTF-8 bytes form the IV in both directions; changing it makes every stored id fail
     * authentication on decrypt.
     */
    private static final String GCM_IV = "Jgq8kEFp9ekQ";
    /**
     * The 128-bit tag adds 16 bytes: a 10-character ASCII id encrypts to 26 bytes, which
     * Base64.DEFAULT writes as 36 characters plus a line break.
     */
    private static final int GCM_TAG_LENGTH = 128;

    public UserIdCipher(Context context) {
        prefs = Sp.get(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public synchronized String getUserId() throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // A missing preference returns null without touching the KeyStore.
        String encryptedString = prefs.getString(PREF_ENCRYPTED_CACHED_USER_ID_KEY, null);
        if (encryptedString == null) {
            return null;
        }

        // Throws rather than returning null when the stored text is not valid ciphertext for the
        // current key.
        return decrypt(encryptedString);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public synchronized boolean clearUserId() {
        // Removes only the stored ciphertext; the KeyStore key stays, so a later setUserId reuses
        // it. Returns false when nothing was stored.
        if (prefs.contains(PREF_ENCRYPTED_CACHED_USER_ID_KEY)) {
            // apply writes to disk asynchronously, but the in-memory preferences change at once,
            // so a following getUserId already sees no value.
            prefs.edit().remove(PREF_ENCRYPTED_CACHED_USER_ID_KEY).apply();
            return true;
        }

        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public synchronized void setUserId(String userId) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // A null id clears the stored value rather than being encrypted.
        if (userId == null) {
            clearUserId();
            return;
        }

        String encryptedString = encrypt(userId);
        prefs.edit().putString(PREF_ENCRYPTED_CACHED_USER_ID_KEY, encryptedString).apply();
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    public String encrypt(@NonNull String plainText) throws
            IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The id is encoded as UTF-8 before encryption, and decrypt decodes with the same charset.
        byte[] encryptedBytes = encryptBytes(plainText.getBytes("UTF-8"));
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private byte[] encryptBytes(@NonNull byte[] bytes) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // A new Cipher is built on each call, so no cipher state is shared between calls.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);

        // the fixed IV requires setRandomizedEncryptionRequired(false) on the key
        GCMParameterSpec param = new GCMParameterSpec(GCM_TAG_LENGTH, GCM_IV.getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), param);

        // doFinal returns the ciphertext with the authentication tag appended at its end.
        return cipher.doFinal(bytes);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public String decrypt(@NonNull String encoded) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Reverses encrypt: Base64 decoding, then decryption, then UTF-8 decoding.
        return new String(decryptBytes(Base64.decode(encoded, Base64.DEFAULT)),"UTF-8");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private byte[] decryptBytes(@NonNull byte[] encrypted) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);

        // same fixed IV as used for encryption
        GCMParameterSpec param = new GCMParameterSpec(GCM_TAG_LENGTH, GCM_IV.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), param);

        // doFinal checks the tag and throws AEADBadTagException, a BadPaddingException, when the
        // bytes or the key do not match.
        return cipher.doFinal(encrypted);
    }

    /**
     * Goes through loadKeyStore so the key exists before it is looked up; keys in the Android
     * KeyStore take no password, hence the null.
     */
    private Key getSecretKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        final KeyStore keyStore = loadKeyStore();
        return keyStore.getKey(CMT_USER_SECRET_KEY_ALIAS, null);
    }


    // Loads the Android KeyStore, creating the AES key for encryption and decryption if it
    // doesn't exist yet. No user authentication is required for the key.
    @RequiresApi(api = Build.VERSION_CODES.M)
    private KeyStore loadKeyStore() throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {
        // Only the first call loads the store and checks for the key; later calls return the
        // cached instance.
        if (keyStore == null) {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android KeyStore must be loaded with a null parameter before any lookup.
            keyStore.load(null);

            if (!keyStore.containsAlias(CMT_USER_SECRET_KEY_ALIAS)) {
                // Create new key if needed and put it in the android keystore

                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(CMT_USER_SECRET_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setRandomizedEncryptionRequired(false)  // this is needed since we supply a fixed IV
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        // GCM needs no padding
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();


                keyGenerator.init(keySpec);
                // The generated key is kept in the Android KeyStore under the alias, so its return
                // value is not needed; getSecretKey fetches it by alias.
                keyGenerator.generateKey();
            }
        }
        return keyStore;
    }



}
