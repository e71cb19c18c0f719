package com.talvario.drivewell.service.tag;

import android.util.Base64;

import com.talvario.drivewell.service.types.TagSessionKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagCryptoTest {
    private static final String M64 = "6bc1bee22e409f96e93d7e117393172a"
            + "ae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52ef"
            + "f69f2445df4f9b17ad2b417be66c3710";

    private static String cmac(TagCrypto crypto, int length) {
        return TagCrypto.bytesToHex(crypto.computeAesCmac(TagCrypto.hexToBytes(M64.substring(0, length * 2))));
    }

    /** AES-CMAC with the session key gives the RFC 4493 test vectors (empty, 1, 2.5 and 4 blocks). */
    @Test
    public void aesCmacMatchesRfc4493() {
        TagCrypto crypto = new TagCrypto();
        byte[] key = TagCrypto.hexToBytes("2b7e151628aed2a6abf7158809cf4f3c");
        crypto.addSessionKey(new TagSessionKey(Base64.encodeToString(key, Base64.NO_WRAP), null));
        crypto.setActiveSessionKey(0);

        assertEquals("BB1D6929E95937287FA37D129B756746", cmac(crypto, 0));
        assertEquals("070A16B46B4D4144F79BDD9DD04A287C", cmac(crypto, 16));
        assertEquals("DFA66747DE9AE63030CA32611497C827", cmac(crypto, 40));
        assertEquals("51F0BEBF7E3B9D92FC49741779363CFE", cmac(crypto, 64));
    }
}
