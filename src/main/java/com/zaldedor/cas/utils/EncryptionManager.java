/*
 * Provides the application's cryptographic helpers: SHA1-with-RSA signing and verification, RSA,
 * RC4 and AES encryption, digests, Base64 and URL encoding, and a versioned, salted format for
 * QR-code payloads. Keys are not cached. Each key-using method reads a PEM or text value from a
 * CasApiSetting row through CASConf.getDbHelper() on every call. Rows 13, 14 and 15 are written by
 * generateDeviceKeyPair, and row 9 is read as a public key. Key-reading paths first call
 * initBouncyCastleProvider, so the Bouncy Castle provider is registered ahead of PEM parsing and
 * cipher lookups. Checked failures are rethrown as TechnicalException, except in the SecretKeySpec
 * overload of encryptAES, which logs and returns null.
 */
package com.zaldedor.cas.utils;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.sql.SQLException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JCERSAPublicKey;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PasswordFinder;
import org.bouncycastle.util.encoders.Base64;

/**
 * All members are static, so the instance made by the constructor only serves to trigger provider
 * registration.
 */
public class EncryptionManager {
    /**
     * Shared by the signing path and both verify overloads, so a signature made here checks
     * against this same algorithm name.
     */
    private final static String signAlgorithm = "SHA1withRSA";

    /**
     * Consulted by initBouncyCastleProvider before it inserts the provider.
     */
    private static boolean bouncyCastleProvicedEnabled = false;

    /**
     * Registers Bouncy Castle at construction. The helper argument does not take part in this.
     */
    public EncryptionManager(DatabaseHelper helper) {
        initBouncyCastleProvider();

    }

    /**
     * Inserting at position 1 makes Bouncy Castle the first provider searched by getInstance calls
     * that name no provider. If a provider with that name is already installed,
     * Security.insertProviderAt returns -1 and leaves the list unchanged, so repeated calls are
     * harmless.
     */
    public static void initBouncyCastleProvider() {
        if (!bouncyCastleProvicedEnabled) {
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
    }

    /**
     * Uses the platform default charset to turn the text into bytes. A verifier must hash the same
     * bytes, so both sides need matching charsets. A null text is rejected before any key is read.
     */
    public static String signStringWithDevicePrivateKey(String text) throws TechnicalException {
        if (text == null) {
            throw new TechnicalException("Cannot sign empty string with private key");
        }
        ByteArrayInputStream input  = new ByteArrayInputStream(text.getBytes());
        return signStringWithDevicePrivateKey( input);
    }

    /**
     * Returns the raw signature as Base64 that is then URL-encoded, so it can travel in a query
     * string. base64UrlDecode reverses both steps.
     */
    public static String signStringWithDevicePrivateKey(InputStream dataInputStream) throws TechnicalException {
        return base64UrlEncode(signDataWithDevicePrivateKey(dataInputStream));
    }

    /**
     * Loads the PEM key pair stored in setting row 13, unlocking it with the literal password
     * given here, and signs the whole stream with it.
     */
    public static byte[] signDataWithDevicePrivateKey(InputStream dataInputStream) throws TechnicalException {
        PrivateKey serverPrivateKey = getPrivateKey(13, "tester");
        return signSha1RsaData(dataInputStream, serverPrivateKey);
    }

    /**
     * Feeds the stream to the signer until read returns -1, then produces the signature. The
     * stream is read to its end but is not closed here, so the caller still owns it.
     */
    private static byte[] signSha1RsaData(InputStream dataInputStream, PrivateKey privateKey) throws TechnicalException {

        try {
            Signature signature = Signature.getInstance(signAlgorithm);
            signature.initSign(privateKey);

            // A 1024-byte chunk bounds memory use for large inputs. Only the first i bytes of each
            // read are fed in, so a short final read adds no stale bytes.
            byte[] buffer = new byte[1024];
            int i;
            while ((i = dataInputStream.read(buffer)) != -1) {
                signature.update(buffer, 0, i);
            }

            byte[] signed = signature.sign();

            return signed;
        } catch (InvalidKeyException e) {
            throw new TechnicalException(e);
        } catch (SignatureException e) {
            throw new TechnicalException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);
        } catch (IOException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Returns the 20-byte SHA-1 digest of the whole array in one update.
     */
    public static byte[] sha1(byte[] data) throws TechnicalException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * The AES password overloads use this 32-byte result as a 256-bit key.
     */
    public static byte[] sha256(byte[] data) throws TechnicalException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);
        }
    }

    public static byte[] base64Encode(byte[] data) {
        return Base64.encode(data);
    }

    public static byte[] base64Decode(byte[] data) {
        return Base64.decode(data);
    }

    /**
     * Base64 output may hold '+', '/' and '=', which URLEncoder turns into %2B, %2F and %3D. For
     * example, "ab+/==" becomes "ab%2B%2F%3D%3D".
     */
    public static String base64UrlEncode(byte[] data) throws TechnicalException {
        return urlEncode(new String(base64Encode(data)));
    }

    /**
     * URL-decodes first, then decodes the Base64. Because encoding produced %2B rather than a raw
     * '+', URLDecoder's rule that turns '+' into a space does not damage the Base64 text.
     */
    public static byte[] base64UrlDecode(String data) throws TechnicalException {
        try {
            return Base64.decode(URLDecoder.decode(data, "utf-8").getBytes());
        } catch (UnsupportedEncodingException e) {
            throw new TechnicalException(e);
        }
    }

    public static String urlEncode(String data) throws TechnicalException {
        try {
            return URLEncoder.encode(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new TechnicalException(e);
        }
    }

    public static String urlDecode(String data) throws TechnicalException {
        try {
            return URLDecoder.decode(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Streaming counterpart of the byte-array verify. It checks the signature against the public
     * key in setting row 9, which is fetched and parsed again on every call. It returns false for
     * a well-formed but non-matching signature. A malformed signature surfaces as a
     * TechnicalException wrapping SignatureException.
     */
    public static Boolean verify(InputStream dataInputStream, byte[] signature) throws TechnicalException {

        try {
            byte[] buffer = new byte[1024];
            Signature verifier = Signature.getInstance(signAlgorithm);
            verifier.initVerify(getPublicKey(9));
            int i;

            while ((i = dataInputStream.read(buffer)) != -1) {
                verifier.update(buffer, 0, i);
            }
            return verifier.verify(signature);

        } catch (InvalidKeyException e) {
            throw new TechnicalException(e);
        } catch (SignatureException e) {
            throw new TechnicalException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);
        } catch (IOException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Catches every Exception, so a missing row or a parse failure also arrives as
     * TechnicalException.
     */
    public static boolean verify(byte[] dataInput, byte[] signature) throws TechnicalException {

        try {

            Signature verifier = Signature.getInstance(signAlgorithm);
            verifier.initVerify(getPublicKey(9));
            verifier.update(dataInput);

            return verifier.verify(signature);
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Parses a PEM public key stored as the value of the given CasApiSetting row. The cast assumes
     * the PEM holds an RSA public key, so any other object type fails with ClassCastException,
     * which is not wrapped.
     */
    private static JCERSAPublicKey getPublicKey(Integer keyId) throws TechnicalException {
        initBouncyCastleProvider();

        try {

            // queryForId returns the row entity, and getValue is called on it directly, so the row
            // must exist.
            String pubKeyStr = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(keyId).getValue();

            PEMReader pemReader = new PEMReader(new StringReader(pubKeyStr));
            JCERSAPublicKey key = (JCERSAPublicKey) pemReader.readObject();
            pemReader.close();

            return key;
        } catch (SQLException e) {
            throw new TechnicalException(e);
        } catch (IOException e) {
            throw new TechnicalException(e);
        }

    }

    /**
     * Reads a PEM private key block from the given row. PEMReader returns such a block as a
     * KeyPair, and only its private half is returned.
     */
    public static PrivateKey getPrivateKey(Integer keyId, final String password) throws TechnicalException {
        initBouncyCastleProvider();

        try {

            String privKeyStr = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(keyId).getValue();

            PEMReader pemReader = null;

            // A PasswordFinder is supplied only when a password is given. An encrypted PEM read
            // without one cannot be decrypted, and PEMReader raises an IOException, which is
            // wrapped.
            if (password != null) {
                pemReader = new PEMReader(new StringReader(privKeyStr), new PasswordFinder() {
                    @Override
                    public char[] getPassword() {
                        return password.toCharArray();
                    }
                });
            } else {
                pemReader = new PEMReader(new StringReader(privKeyStr));
            }
            KeyPair keyPair = (KeyPair) pemReader.readObject();

            return keyPair.getPrivate();
        } catch (SQLException e) {
            throw new TechnicalException(e);
        } catch (IOException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Produces 16 bytes (128 bits) from SecureRandom, a length AES accepts directly as a key.
     */
    public static byte[] getRandomKey() {
        Random generator = new SecureRandom();
        byte[] randKey = new byte[16];
        generator.nextBytes(randKey);
        return randKey;
    }

    public static byte[] generateMD5(byte[] data) throws TechnicalException {

        return generateSum(data, "MD5");

    }

    /**
     * type is any MessageDigest algorithm name, for example "MD5" gives 16 bytes and "SHA-256"
     * gives 32. An unknown name becomes a TechnicalException.
     */
    public static byte[] generateSum(byte[] data, String type) throws TechnicalException {
        try {

            MessageDigest md = MessageDigest.getInstance(type);
            md.update(data);
            return md.digest();

        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);

        }

    }

    /**
     * The text of setting row 9 becomes the RC4 key bytes, and the ciphertext string is converted
     * with data.getBytes(). Both conversions use the default charset.
     */
    public static byte[] decryptRc4WithDevicePublicKey(String data) throws TechnicalException {

        try {

            String pubKeyStr = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class)
                    .queryForId(9)
                    .getValue();

            return decryptRc4(pubKeyStr.getBytes(), data.getBytes());

        } catch (SQLException e) {
            throw new TechnicalException(e);
        }

    }

    /**
     * RC4 is a stream cipher, so the output has the same length as the input, and decryption
     * applies the same keystream as encryption.
     */
    public static byte[] decryptRc4(byte[] key, byte[] data) throws TechnicalException {
        try {
            SecretKey sKey = new SecretKeySpec(key, "RC4");
            // Create the cipher
            Cipher cipher = Cipher.getInstance("RC4");
            // Initialize the cipher for decryption
            cipher.init(Cipher.DECRYPT_MODE, sKey);
            // Decrypt the data
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);
        } catch (NoSuchPaddingException e) {
            throw new TechnicalException(e);
        } catch (IllegalBlockSizeException e) {
            throw new TechnicalException(e);
        } catch (BadPaddingException e) {
            throw new TechnicalException(e);
        } catch (InvalidKeyException e) {
            throw new TechnicalException(e);
        }
    }

    public static byte[] encryptRc4(byte[] key, byte[] data) throws TechnicalException {
        try {
            SecretKey sKey = new SecretKeySpec(key, "RC4");
            // Create the cipher
            Cipher cipher = Cipher.getInstance("RC4");
            // Initialize the cipher for encryption
            cipher.init(Cipher.ENCRYPT_MODE, sKey);
            // Encrypt the data

            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);
        } catch (NoSuchPaddingException e) {
            throw new TechnicalException(e);
        } catch (IllegalBlockSizeException e) {
            throw new TechnicalException(e);
        } catch (BadPaddingException e) {
            throw new TechnicalException(e);
        } catch (InvalidKeyException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * ECB with PKCS5 padding must match encryptAES. The data length must be a multiple of 16, or
     * doFinal throws, and that exception is wrapped.
     */
    public static byte[] decryptAES(byte[] data, SecretKeySpec key) throws TechnicalException {
        try {

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Encrypts to the public key in row 9 with PKCS#1 v1.5 padding. The input can be at most the
     * modulus length in bytes minus 11, for example 245 bytes for a 2048-bit key, or doFinal
     * throws IllegalBlockSizeException.
     */
    public static byte[] encryptRSA(byte[] data) throws TechnicalException {
        try {

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            JCERSAPublicKey pk = getPublicKey(9);
            cipher.init(Cipher.ENCRYPT_MODE, pk);
            return cipher.doFinal(data);

        } catch (InvalidKeyException e) {
            throw new TechnicalException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);
        } catch (NoSuchPaddingException e) {
            throw new TechnicalException(e);
        } catch (IllegalBlockSizeException e) {
            throw new TechnicalException(e);
        } catch (BadPaddingException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Derives an AES key in three steps. The license property SYSTEM_MSG_KEY is Base64-URL
     * decoded, then RSA-decrypted with the device private key, then its text is used as the AES
     * key bytes. The decrypted text must come to 16, 24 or 32 bytes, otherwise decryptAES wraps
     * the InvalidKeyException.
     */
    public static byte[] decryptWithLicenceMSGKey(byte[] data) throws TechnicalException {

        //decrypt MSG KEY
        String SYSTEM_MSG_KEY = LicenseUtils.getPropertyFromLicense(CASConf.getAppContext(), "SYSTEM_MSG_KEY");
        byte[] encodedSYSTEM_MSG_KEY = EncryptionManager.base64UrlDecode(SYSTEM_MSG_KEY);
        String decodedKEY = new String(EncryptionManager.decryptRSADevicePrivate(encodedSYSTEM_MSG_KEY));

        SecretKeySpec prvKey = new SecretKeySpec(decodedKEY.getBytes(), "AES");
        return decryptAES(data, prvKey);
    }

    /**
     * Passes a null password, so the PEM in row 13 is read without a PasswordFinder.
     */
    public static byte[] decryptRSADevicePrivate(byte[] data) throws TechnicalException {

        return decryptRSA(data, getPrivateKey(13, null));
    }

    /**
     * Performs an RSA decrypt operation with the public key of row 9. This pairs with data
     * produced under the matching private key.
     */
    public static byte[] decryptRSAServerPublic(byte[] data) throws TechnicalException {

        return decryptRSA(data, getPublicKey(9));
    }

    /**
     * Accepts either key half, so the two wrappers above share one cipher setup.
     */
    public static byte[] decryptRSA(byte[] data, Key pk) throws TechnicalException {
        try {

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.DECRYPT_MODE, pk);
            return cipher.doFinal(data);

        } catch (InvalidKeyException e) {
            throw new TechnicalException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);
        } catch (NoSuchPaddingException e) {
            throw new TechnicalException(e);
        } catch (IllegalBlockSizeException e) {
            throw new TechnicalException(e);
        } catch (BadPaddingException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Creates a fresh RSA pair with the provider's default key size. It logs only the public forms
     * and overwrites rows 13 (private PEM), 14 (public PEM) and 15 (OpenSSH public line). All
     * three rows must already exist, because setValue is called on each query result. The three
     * updates run one after another, so a failure partway leaves earlier rows changed.
     */
    public static void generateDeviceKeyPair() throws TechnicalException {

        try {
            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

            final KeyPair keyPair = keyGen.genKeyPair();
            final PrivateKey privateKey = keyPair.getPrivate();
            final PublicKey publicKey = keyPair.getPublic();

            // The cast holds because an RSA generator yields an RSAPublicKey.
            final String publicKeyOpenSsh = encodePublicKey((RSAPublicKey) publicKey);
            final String privateKeyPem = convertToPem(privateKey);
            final String publicKeyPem = convertToPem(publicKey);

            SLog.i("generated public openssh key:");
            SLog.i(publicKeyOpenSsh);
            SLog.i("generated public key pem:");
            SLog.i(publicKeyPem);

            SimpleDaoIfc<CasApiSetting> apiDao = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
            CasApiSetting privateKeyPemSetting = apiDao.queryForId(13);
            privateKeyPemSetting.setValue(privateKeyPem);
            apiDao.update(privateKeyPemSetting);

            CasApiSetting publicKeyPemSetting = apiDao.queryForId(14);
            publicKeyPemSetting.setValue(publicKeyPem);
            apiDao.update(publicKeyPemSetting);

            CasApiSetting publicKeyOpenSshSetting = apiDao.queryForId(15);
            publicKeyOpenSshSetting.setValue(publicKeyOpenSsh);
            apiDao.update(publicKeyOpenSshSetting);

        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);
        } catch (SQLException e) {
            throw new TechnicalException(e);
        } catch (IOException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Derives a 32-byte AES key from the 32-character hex MD5 of the public PEM in row 14. It
     * encrypts the data with that key, hex-encodes the ciphertext, and returns the hex MD5 of that
     * text. The result is therefore always 32 lowercase hex characters, and it is stable for the
     * same data while row 14 is unchanged.
     */
    public static String generateHashUsingDevicePublicKey(String data) throws TechnicalException {

        try {

            String pubKeyStr = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class)
                    .queryForId(14)
                    .getValue();

            // The hex string's characters are the key bytes, which gives a 256-bit AES key. The
            // raw 16-byte digest is not used.
            byte[] key = md5(pubKeyStr).getBytes();
            SecretKeySpec prvKey = new SecretKeySpec(key, "AES");
            byte[] encrypted = encryptAES(data.getBytes(), prvKey);

            String hexified = bin2hex(encrypted);

            String md5hexified = md5(hexified);

            return md5hexified;
        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException(e);
        } catch (SQLException e) {
            throw new TechnicalException(e);
        }

    }

    /**
     * A null input is returned as null. Otherwise BigInteger drops leading zero digits. For
     * example, a digest starting with byte 0x0a prints 31 hex digits, and the loop prepends one
     * "0" to restore 32.
     */
    public static String md5(String input) throws NoSuchAlgorithmException {
        String result = input;
        if (input != null) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            BigInteger hash = new BigInteger(1, md.digest());
            result = hash.toString(16);
            while (result.length() < 32) {
                result = "0" + result;
            }
        }
        return result;
    }

    /**
     * The width is twice the byte count, so leading zero bytes survive. For example, {0x00, 0x0a,
     * 0xff} formats with "%06x" to "000aff". The signum of 1 keeps a high bit from making the
     * value negative.
     */
    public static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + 'x', new BigInteger(1, data));
    }

    /**
     * Unlike the other cipher helpers, this overload logs failures and returns null instead of
     * throwing, so callers receive null on error.
     */
    public static byte[] encryptAES(byte[] data, SecretKeySpec key) {
        try {

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);

        } catch (NoSuchAlgorithmException e) {
            SLog.e(e);
        } catch (NoSuchPaddingException e) {
            SLog.e(e);
        } catch (IllegalBlockSizeException e) {
            SLog.e(e);
        } catch (BadPaddingException e) {
            SLog.e(e);
        } catch (InvalidKeyException e) {
            SLog.e(e);
        }
        return null;
    }

    /**
     * The password is hashed with SHA-256 into a 32-byte AES-256 key, so a password of any length
     * works. The ciphertext grows to the next multiple of 16, for example 20 bytes become 32.
     * Equal plaintext blocks give equal ciphertext blocks under ECB.
     */
    public static byte[] encryptAES(byte[] data, byte[] password) throws TechnicalException {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(sha256(password), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Must receive the same password bytes used to encrypt. A wrong password usually fails the
     * padding check, and that failure is wrapped in TechnicalException.
     */
    public static byte[] decryptAES(byte[] data, byte[] password) throws TechnicalException {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(sha256(password), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);


            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }


    /**
     * PEMWriter must be closed before reading the writer, because close flushes the buffered PEM
     * text into the StringWriter.
     */
    private static String convertToPem(Key key) throws TechnicalException {
        final StringWriter stringWriter = new StringWriter();
        final PEMWriter pemWriter = new PEMWriter(stringWriter);
        try {
            pemWriter.writeObject(key);
            pemWriter.close();
            return stringWriter.toString();
        } catch (IOException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Encodes the key in the OpenSSH "ssh-rsa" public key format.
     */
    private static String encodePublicKey(RSAPublicKey key) throws IOException {
        // The blob is a sequence of length-prefixed fields: the type name, then the exponent, then
        // the modulus.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4-byte big-endian length of 7, followed by the 7 ASCII bytes of the type name.
        final byte[] sshrsa = new byte[]{0, 0, 0, 7, 's', 's', 'h', '-', 'r', 's', 'a'};
        out.write(sshrsa);
        final BigInteger e = key.getPublicExponent();
        // toByteArray is two's complement, so a value whose top bit is set gains a leading zero
        // byte, which the format expects for positive integers. An exponent of 65537 gives the
        // three bytes {1, 0, 1}.
        byte[] data = e.toByteArray();
        encodeUInt32(data.length, out);
        out.write(data);
        final BigInteger n = key.getModulus();
        data = n.toByteArray();
        encodeUInt32(data.length, out);
        out.write(data);
        return "ssh-rsa " + new String(Base64.encode(out.toByteArray()));
    }

    /**
     * Writes value as four big-endian bytes. For example, 257 is written as 00 00 01 01.
     */
    private static void encodeUInt32(int value, OutputStream out) throws IOException {
        byte[] tmp = new byte[4];
        tmp[0] = (byte) ((value >>> 24) & 0xff);
        tmp[1] = (byte) ((value >>> 16) & 0xff);
        tmp[2] = (byte) ((value >>> 8) & 0xff);
        tmp[3] = (byte) (value & 0xff);
        out.write(tmp);
    }

    /**
     * Stretches the password with the given salt over 50 iterations into a 256-bit secret, using
     * the factory named in the call, then re-labels the encoded bytes as an AES key. A null
     * password fails at toCharArray and, like any Throwable here, comes back as
     * TechnicalException.
     */
    public static SecretKeySpec getAESKey(final String password, final byte[] salt) throws TechnicalException {
        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, 50, 256);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
            SecretKeySpec secretKey = new SecretKeySpec(keyFactory.generateSecret(pbeKeySpec).getEncoded(), "AES");
            return secretKey;
        }catch (Throwable t) {
            throw new TechnicalException(t);
        }
    }

    /**
     * Builds one version byte 0x01, eight random salt bytes, and the AES ciphertext of the UTF-8
     * text. The whole is then Base64-URL encoded. The AES key is the SHA-256 of the password
     * followed by the 16 hex characters of the salt. A fresh salt per call means the same input
     * encrypts differently each time. decryptQRCode parses exactly this layout.
     */
    public static String encrypQRCode(final String unencrypted, final String password) throws TechnicalException {
        if (unencrypted != null &&  password != null) {
            try {
                // ISO-8859-2 maps each byte to exactly one char and back, so the version, salt and
                // ciphertext keep their exact bytes through the string concatenation and the later
                // getBytes with the same charset.
                final String version = new String(new byte[]{1}, "ISO-8859-2");
                final byte[] saltRaw = new byte[8];
                new SecureRandom().nextBytes(saltRaw);
                final String salt = new String(saltRaw, "ISO-8859-2");

                final byte[] contentBytes = unencrypted.getBytes("UTF-8");;
                SLog.e("QRCode enc contentByte len: " + contentBytes.length);

                SLog.e("SaltRawHex: " + bin2hex(saltRaw));

                // Appending the salt's hex to the password makes the derived key differ per
                // message. For example, salt bytes 01..08 append "0102030405060708".
                byte[] pwd = (password + bin2hex(saltRaw)).getBytes();

                final byte[] encrypted = encryptAES(contentBytes, pwd);
                SLog.e("QRCode enc encrypted len: " + encrypted.length);

                SLog.e("EncryptedHex: " + bin2hex(encrypted));

                // Concatenation order fixes the layout: index 0 holds the version, indices 1 to 8
                // the salt, and the rest the ciphertext.
                String contentEncrypted = version + salt  + new String(encrypted, "ISO-8859-2");
                SLog.e("QRCode enc string len: " + contentEncrypted.length());
                contentEncrypted = EncryptionManager.base64UrlEncode(contentEncrypted.getBytes("ISO-8859-2"));
                SLog.e("ContentEncrypted: " + contentEncrypted);

                SLog.e("ContentEncryptedHex: " + bin2hex(contentEncrypted.getBytes("ISO-8859-2")));
                return contentEncrypted;
            } catch (Throwable t) {
                throw new TechnicalException(t);
            }
        }

        throw new IllegalArgumentException("Argument cannot be null");
    }

    /**
     * Reverses encrypQRCode. It Base64-URL decodes the input, splits off the version byte and the
     * salt, rebuilds the same salted password, and decrypts the rest with AES as UTF-8 text. Null
     * arguments throw IllegalArgumentException. Every other failure, including a wrong password,
     * is wrapped in TechnicalException.
     */
    public static String decryptQRCode(final String encrytped, final String password) throws TechnicalException {
        if (encrytped != null &&  password != null) {

            // This checks the encoded string length, not the decoded bytes.
            if(encrytped.length() < 8) {throw new IllegalArgumentException("Encrypted size has to be more that 8!");};

            try {
                SLog.e("QRCode dec encrypted string len: " + encrytped.length() + ": " + encrytped);
                final byte[] tmp = EncryptionManager.base64UrlDecode(encrytped);
                SLog.e("EncryptedHex Base64-URL: " + bin2hex(tmp));
                byte[] versionRaw = new byte[1];
                byte[] saltRaw = new byte[8];
                // If the decoded input has fewer than 9 bytes, the size here is negative. The
                // resulting NegativeArraySizeException is caught below and wrapped.
                byte[] encryptedRaw = new byte[(tmp.length - saltRaw.length - versionRaw.length)];

                // layout: 1 version byte, 8 salt bytes, then the cipher text
                System.arraycopy(tmp, 0, versionRaw, 0, versionRaw.length);
                System.arraycopy(tmp, versionRaw.length, saltRaw, 0, saltRaw.length);
                System.arraycopy(tmp, (saltRaw.length + versionRaw.length), encryptedRaw, 0, encryptedRaw.length);

                // Only layout version 1 is accepted. The version is checked before any decryption
                // is attempted.
                if(versionRaw[0] != 0x01) {throw new TechnicalException("Unsupported version: " + versionRaw[0]);};

                SLog.e("SaltRawHex: " + bin2hex(saltRaw));
                SLog.e("EncryptedRawHex: " + bin2hex(encryptedRaw));

                SLog.e("QRCode dec encrypted len: " + encryptedRaw.length);

                // The password must be rebuilt exactly as in encrypQRCode, with the salt hex
                // appended to the password, or the derived key will not match.
                byte[] pwd = (password + bin2hex(saltRaw)).getBytes();

                byte[] unencrytped = decryptAES(encryptedRaw, pwd);
                SLog.e("QRCode dec unencrypted (decompressed) len: " + unencrytped.length);

                String retText = new String(unencrytped, "UTF-8");
                SLog.e("QRCode dec unencrypted string len: " + retText.length());
                return retText;
            } catch (Throwable t) {
                throw new TechnicalException(t);
            }
        }

        throw new IllegalArgumentException("Argument cannot be null");
    }

}
