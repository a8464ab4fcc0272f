package com.zaldedor.cas.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zaldedor.cas.log.app.exception.TechnicalException;

@RunWith(RobolectricTestRunner.class)
public class EncryptionManagerTest {

    private static final byte[] DATA = "receipt 42".getBytes(StandardCharsets.UTF_8);

    @Test
    public void aesAndRc4RoundTripAndAWrongAesPasswordIsRefused() throws Exception {
        byte[] password = "right".getBytes(StandardCharsets.UTF_8);
        byte[] aes = EncryptionManager.encryptAES(DATA, password);
        assertArrayEquals(DATA, EncryptionManager.decryptAES(aes, password));
        try {
            EncryptionManager.decryptAES(aes, "wrong".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (TechnicalException expected) {
        }

        byte[] key = EncryptionManager.getRandomKey();
        assertArrayEquals(DATA, EncryptionManager.decryptRc4(key, EncryptionManager.encryptRc4(key, DATA)));
    }

    @Test
    public void hashesAndEncodings() throws Exception {
        byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", EncryptionManager.bin2hex(EncryptionManager.sha1(abc)));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                EncryptionManager.bin2hex(EncryptionManager.sha256(abc)));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionManager.md5("abc"));
        assertEquals("qZk%2BNkcGgWq6PiVxeFDCbJzQ2J0%3D", EncryptionManager.base64UrlEncode(EncryptionManager.sha1(abc)));
        assertArrayEquals(DATA, EncryptionManager.base64UrlDecode(EncryptionManager.base64UrlEncode(DATA)));
    }

    @Test
    public void qrCodeContentIsEncryptedWithAPassword() throws Exception {
        String encrypted = EncryptionManager.encrypQRCode("Fa\u010dtura 42", "pin");
        assertEquals(1, EncryptionManager.base64UrlDecode(encrypted)[0]); // version byte
        assertEquals("Fa\u010dtura 42", EncryptionManager.decryptQRCode(encrypted, "pin"));
    }
}
