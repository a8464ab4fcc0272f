/*
 * Checks what DeviceInfo reads from the Robolectric shadow of the TelephonyManager: IMEI,
 * subscriber id, line number, telephony support and whether a call is possible. It also checks the
 * 15-digit serial number that DeviceInfo derives. The shadow values are set before DeviceInfo is
 * called. tearDown clears the fixed device information so that the override from one test does not
 * reach the next.
 */
package com.zaldedor.cas.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class DeviceInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the shadow of the same telephony service that DeviceInfo reads, so every value set
     * on it here is what DeviceInfo sees.
     */
    private final ShadowTelephonyManager phone =
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    @After
    public void tearDown() {
        // Passing null for both values clears the fixed serial and subscriber id that the first
        // test sets.
        DeviceInfo.fixedDeviceInformation(null, null);
    }

    @Test
    public void readsTheTelephonyValuesAndDerivesTheSerialNumberFromThem() {
        phone.setDeviceId("356938035643809");
        phone.setSubscriberId("310260123456789");
        phone.setLine1Number("+15555550100");
        // A GSM phone type and a ready SIM are both set before isTelephonySupported and canCall
        // are asserted true.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setSimState(TelephonyManager.SIM_STATE_READY);

        assertEquals("356938035643809", DeviceInfo.getIMEI());
        assertEquals("310260123456789", DeviceInfo.getSubscriberID());
        assertTrue(DeviceInfo.isTelephonySupported());
        assertEquals("+15555550100", DeviceInfo.getPhoneNumber());
        assertTrue(DeviceInfo.canCall());
        // With the SIM still ready, turning airplane mode on makes canCall false, so canCall also
        // reads the system settings.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertFalse(DeviceInfo.canCall());

        String serial = DeviceInfo.getDeviceSerialNumber();
        // The serial is exactly 15 digits and never starts with 0. The message argument prints the
        // actual serial if the assertion fails.
        assertTrue(serial, serial.matches("[1-9][0-9]{14}"));
        assertEquals(serial, DeviceInfo.getDeviceSerialNumber());
        phone.setDeviceId("356938035643817");
        // Only the IMEI's last two digits changed, and the serial changed with them, so the serial
        // is derived from the IMEI.
        assertNotEquals(serial, DeviceInfo.getDeviceSerialNumber());

        DeviceInfo.fixedDeviceInformation("123456789012345", "12345");
        assertEquals("123456789012345", DeviceInfo.getDeviceSerialNumber());
        // Once fixed information is set, the serial comes from it and the subscriber id becomes
        // null.
        assertNull(DeviceInfo.getSubscriberID());
    }

    @Test
    public void anEmulatorGetsARandomSerialNumberThatIsKept() {
        phone.setSubscriberId("310260000000000");
        // DeviceInfo returns null for this subscriber id and reports no telephony support. This is
        // the case the test name calls an emulator.
        assertNull(DeviceInfo.getSubscriberID());
        assertFalse(DeviceInfo.isTelephonySupported());

        String serial = DeviceInfo.getDeviceSerialNumber();
        assertTrue(serial, serial.matches("[1-9][0-9]{14}"));
        // Two calls give the same random serial, and removeEmulatorFile is then expected to report
        // true.
        assertEquals(serial, DeviceInfo.getDeviceSerialNumber());
        assertTrue(DeviceInfo.removeEmulatorFile());
    }
}
