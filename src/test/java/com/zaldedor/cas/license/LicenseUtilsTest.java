/*
 * Checks that a licence counts as valid only when the provisioned server key verifies it: with
 * nothing provisioned the check throws TechnicalException, a licence signed by the device key
 * gives a BusinessException of type 31, and reading a property from that licence throws
 * TechnicalException too.
 */
package com.zaldedor.cas.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.KeyPairGenerator;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class LicenseUtilsTest {

    @Test
    public void licenceIsRefusedUnlessTheServerSignedIt() throws Exception {
        try {
            LicenseUtils.isLicenceValid(CASConf.getDbHelper(), false); // nothing provisioned
            fail();
        } catch (TechnicalException expected) {
        }

        // a server key as provisioning stores it (its private half stays with the server), and a
        // licence that the device signed itself
        String serverKey = "-----BEGIN PUBLIC KEY-----\n"
                + new String(Base64.encode(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()))
                + "\n-----END PUBLIC KEY-----\n";
        // The device's private key signs the licence below, while the key stored in row 9 is a
        // freshly generated, unrelated RSA public key, so the signature in row 25 cannot verify
        // against it.
        EncryptionManager.generateDeviceKeyPair();
        setting(9, serverKey);
        setting(16, "bGljZW5zZQ==");
        setting(25, EncryptionManager.signStringWithDevicePrivateKey("bGljZW5zZQ=="));
        try {
            LicenseUtils.isLicenceValid(CASConf.getDbHelper(), true);
            fail();
        } catch (BusinessException e) {
            assertEquals(31, e.getType());
        }
        try {
            LicenseUtils.getPropertyFromLicense(RuntimeEnvironment.getApplication(), "QRPWD");
            fail();
        } catch (TechnicalException expected) {
        }
    }

    /**
     * Overwrites an existing cas_apisetting row by id with bound values; an id with no row changes
     * nothing.
     */
    private static void setting(int id, String value) {
        CASConf.getDbHelper().getWritableDatabase().execSQL("UPDATE cas_apisetting SET value = ? WHERE id = ?",
                new Object[] { value, id });
    }
}
