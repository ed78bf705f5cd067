/*
 * Checks CryptoSystem's MD5 helpers against fixed hex digests: plain hashes of empty, ASCII and
 * Cyrillic text, the salted form with string and hashed salts, and byte comparison through
 * IsMD5Equals.
 */
package com.ralnorex.bazar.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CryptoSystemTest {

    @Test
    public void md5HashesMatchKnownValues() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CryptoSystem.GetMD5HexString(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoSystem.GetMD5HexString("abc"));
        // For non-ASCII text the digest depends on how the helper turns the string into bytes, so
        // this line fixes that encoding.
        assertEquals("e242f36f4f95f12966da8fa2efd59992", CryptoSystem.GetMD5HexString("пароль"));
        // md5 of the text's and the salt's md5 bytes taken in turn
        assertEquals("19ad4d75a10dabaa1db3da4bf472ad1e", CryptoSystem.GetMD5SaltedHexString("secret1", "bazar"));
        // The salt can be passed either as a string or as the value GetMD5 returns.
        assertEquals("b70033eeedca9d876c5673aaba473eb8",
                CryptoSystem.GetMD5SaltedHexString("пароль", CryptoSystem.GetMD5("соль")));
        assertTrue(CryptoSystem.IsMD5Equals(CryptoSystem.GetMD5("abc"), CryptoSystem.GetMD5("abc")));
        assertFalse(CryptoSystem.IsMD5Equals(CryptoSystem.GetMD5("abc"), CryptoSystem.GetMD5("abd")));
    }
}
