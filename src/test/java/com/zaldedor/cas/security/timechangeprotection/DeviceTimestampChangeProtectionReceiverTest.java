/*
 * Tests the receiver that records clock and time-zone changes. Each system broadcast sets a
 * persistent flag and sends the app's own time-changed action, and a reset clears the flag. When
 * the broadcast arrives before the library has a context, the change is kept in internal storage
 * instead. It is moved into the flag at the next start.
 */
package com.zaldedor.cas.security.timechangeprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.zaldedor.cas.Broadcasts;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.utils.sdcard.InternalDataManager;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class DeviceTimestampChangeProtectionReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aChangeOfTheClockOrTimeZoneIsRecordedAndAnnounced() throws Exception {
        // Checking false first shows that the true below comes from this broadcast, not from state
        // left over.
        assertFalse(DeviceTimestampChangeProtectionReceiver.isTimeHasBeenChanged(app));
        Broadcasts.deliver(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(DeviceTimestampChangeProtectionReceiver.isTimeHasBeenChanged(app));
        // The most recent broadcast the app sent must carry the action string the receiver builds
        // for this app.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(DeviceTimestampChangeProtectionReceiver.getTimeChangedActionStr(app),
                sent.get(sent.size() - 1).getAction());

        // a time synchronisation with the server clears it
        DeviceTimestampChangeProtectionReceiver.resetTimeHasBeenChanged(app);
        assertFalse(DeviceTimestampChangeProtectionReceiver.isTimeHasBeenChanged(app));
        // A time-zone change alone sets the flag too, the same as a clock change.
        Broadcasts.deliver(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertTrue(DeviceTimestampChangeProtectionReceiver.isTimeHasBeenChanged(app));
    }

    @Test
    public void aClockChangeBeforeTheStartIsRecordedWhenTheLibraryStarts() throws Exception {
        // a new process in which the library has not been started: it has no context yet
        app.onTerminate();
        // Clearing the static application context by reflection makes CASConf look unconfigured,
        // so the receiver has to take its no-context path.
        Field context = CASConf.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        context.set(null, null);

        Broadcasts.deliver(app, new Intent(Intent.ACTION_TIME_CHANGED));
        // Without a context the receiver stores Boolean.TRUE under the protection key rather than
        // setting the flag.
        assertEquals(Boolean.TRUE,
                InternalDataManager.loadData(app, DeviceTimestampChangeProtectionReceiver.TIMEPROTECTION_KEY));

        // Starting the application again configures the library, which picks up the stored value:
        // the flag reads true and the stored key has been removed.
        app.onCreate();
        assertTrue(CASConf.isConfiguredAll());
        assertTrue(DeviceTimestampChangeProtectionReceiver.isTimeHasBeenChanged(app));
        assertNull(InternalDataManager.loadData(app, DeviceTimestampChangeProtectionReceiver.TIMEPROTECTION_KEY));
    }
}
