/*
 * Robolectric tests of SConf over the configuration library: writes are checked against each
 * parameter's write level, stored values survive a new metadata merge, a User-level accessor finds
 * an administrator's setting hidden and unreadable, and key constants are checked against the
 * metadata.
 */
package com.zaldedor.cas.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zaldedor.cas.log.app.exception.MissingImplementationException;
import com.zaldedor.configlib.access.AccessLevel;
import com.zaldedor.configlib.access.ConfigAccessor;
import com.zaldedor.configlib.manager.ConfigManager;
import com.zaldedor.configlib.metadata.ParameterException;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SConfTest {

    /** Settings keys of an application, one of them missing in the metadata. */
    public static class AppKeys {
        public static final String SYNC_USERS = SConf.SYNC_USERS;
        /**
         * The metadata has no entry for this key, so reading it returns null and validating
         * AppKeys throws.
         */
        public static final String MISSING = "MISSING_IN_METADATA";
    }

    @Test
    public void writesAtAllowedLevelsOnlyAndHidesFromLessTrustedOnes() throws Exception {
        SConf.set(SConf.DUAL_RECEIPT_PRINT_DELAY, 3, SConf.ACCESS_USER);
        assertEquals(Integer.valueOf(3), SConf.getInteger(SConf.DUAL_RECEIPT_PRINT_DELAY));
        try {
            // ACCESS_USER may not write this parameter, so set throws IllegalArgumentException and
            // the stored value stays "manual".
            SConf.set(SConf.SYNC_FREQ_OPTION, "daily", SConf.ACCESS_USER);
            fail("a user changed an administrator's setting");
        } catch (IllegalArgumentException expected) {
            assertEquals("manual", SConf.getString(SConf.SYNC_FREQ_OPTION));
        }
        // the next start's merge keeps the stored values
        ConfigManager.instance.mergeMetadataWithDatabase();
        assertEquals(Integer.valueOf(3), SConf.getInteger(SConf.DUAL_RECEIPT_PRINT_DELAY));

        assertFalse(SConf.isHidden(SConf.SYNC_PRIMARY_SERVER_IP));
        // SConf's own reads see the server IP setting, while an accessor at AccessLevel.User
        // reports it hidden and throws ParameterException on a read instead of returning a value.
        ConfigAccessor user = ConfigManager.instance.getConfigAccessor(AccessLevel.User);
        assertTrue(user.isHidden(SConf.SYNC_PRIMARY_SERVER_IP));
        try {
            user.getString(SConf.SYNC_PRIMARY_SERVER_IP);
            fail("a user read an administrator's setting");
        } catch (ParameterException expected) {
        }
        assertNull(SConf.getString(AppKeys.MISSING));
    }

    @Test(expected = MissingImplementationException.class)
    public void refusesKeysMissingInTheMetadata() {
        // The expected exception may come from either call; AppKeys.MISSING is the key the
        // metadata lacks.
        SConf.validateMetdataXml(SConf.class);
        SConf.validateMetdataXml(AppKeys.class);
    }
}
