/*
 * Exercises EncryptionManager: the device RSA key pair that it stores in CasApiSetting rows,
 * password-based AES, RC4, hashing and encoding helpers, and QR code encryption. Wherever
 * possible, the library's output is checked against the plain JDK Signature and Cipher classes, so
 * each direction is tested against an independent counterpart.
 */
package com.zaldedor.cas.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;

import org.bouncycastle.openssl.PEMReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class EncryptionManagerTest {

    /**
     * The signing test signs the String "receipt 42", so these bytes must be exactly its UTF-8
     * form for the verification to succeed.
     */
    private static final byte[] DATA = "receipt 42".getBytes(StandardCharsets.UTF_8);

    @Test
    public void deviceKeyPairSignsAndDecrypts() throws Exception {
        // Generating the pair writes the keys into settings rows, which the two lines below read
        // back.
        EncryptionManager.generateDeviceKeyPair();
        SimpleDaoIfc<CasApiSetting> settings = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
        // Row 15 holds the public key as a single ssh-rsa line.
        assertTrue(settings.queryForId(15).getValue().startsWith("ssh-rsa AAAAB3NzaC1yc2E"));
        // Row 14 holds the same public key in PEM form. PEMReader.readObject returns Object, hence
        // the cast.
        PublicKey devicePublic = (PublicKey) new PEMReader(new StringReader(settings.queryForId(14).getValue())).readObject();

        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(devicePublic);
        verifier.update(DATA);
        // The signature comes back base64url-encoded, so it is decoded before a SHA1withRSA
        // verifier checks it against the same bytes.
        assertTrue(verifier.verify(EncryptionManager.base64UrlDecode(EncryptionManager.signStringWithDevicePrivateKey("receipt 42"))));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, devicePublic);
        // The data is encrypted with the public key and PKCS1 padding. The private-key decryption
        // must undo exactly that padding to give back the original bytes.
        assertArrayEquals(DATA, EncryptionManager.decryptRSADevicePrivate(rsa.doFinal(DATA)));
    }

    @Test
    public void aesAndRc4RoundTripAndAWrongAesPasswordIsRefused() throws Exception {
        byte[] password = "right".getBytes(StandardCharsets.UTF_8);
        byte[] aes = EncryptionManager.encryptAES(DATA, password);
        assertArrayEquals(DATA, EncryptionManager.decryptAES(aes, password));
        try {
            EncryptionManager.decryptAES(aes, "wrong".getBytes(StandardCharsets.UTF_8));
            // decryptAES must throw TechnicalException for the wrong password rather than return
            // other bytes. The empty catch is the passing path.
            fail();
        } catch (TechnicalException expected) {
        }

        byte[] key = EncryptionManager.getRandomKey();
        // The same random key is passed first to both calls, so RC4 round-trips.
        assertArrayEquals(DATA, EncryptionManager.decryptRc4(key, EncryptionManager.encryptRc4(key, DATA)));
    }

    @Test
    public void hashesAndEncodings() throws Exception {
        byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        // bin2hex writes lowercase hex: a 20-byte SHA-1 gives 40 characters.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", EncryptionManager.bin2hex(EncryptionManager.sha1(abc)));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                EncryptionManager.bin2hex(EncryptionManager.sha256(abc)));
        // md5 takes a String and returns the hex digest itself.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionManager.md5("abc"));
        // A 20-byte digest gives 28 base64 characters ending in a single '=' (20 mod 3 is 2). The
        // expected value shows that '=' as %3D and '+' as %2B, so the encoder percent-escapes
        // standard base64.
        assertEquals("qZk%2BNkcGgWq6PiVxeFDCbJzQ2J0%3D", EncryptionManager.base64UrlEncode(EncryptionManager.sha1(abc)));
        assertArrayEquals(DATA, EncryptionManager.base64UrlDecode(EncryptionManager.base64UrlEncode(DATA)));
    }

    @Test
    public void qrCodeContentIsEncryptedWithAPassword() throws Exception {
        // The non-ASCII character checks that text survives the round trip intact.
        String encrypted = EncryptionManager.encrypQRCode("Fa\u010dtura 42", "pin");
        assertEquals(1, EncryptionManager.base64UrlDecode(encrypted)[0]); // version byte
        assertEquals("Fa\u010dtura 42", EncryptionManager.decryptQRCode(encrypted, "pin"));
    }
}
