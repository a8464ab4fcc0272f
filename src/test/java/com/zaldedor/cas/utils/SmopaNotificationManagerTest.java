/*
 * Checks that SmopaNotificationManager holds back a notification until an activity is set. Once
 * set, it posts the notification under id 1, with the app name as title, the launcher logo as icon
 * and a content intent to that activity. A later showOrReplace replaces the notification under the
 * same id.
 */
package com.zaldedor.cas.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.zaldedor.cas.R;

@RunWith(RobolectricTestRunner.class)
public class SmopaNotificationManagerTest {

    @Test
    public void showsTheLibrarysNotificationOnceTheAppsActivityIsSetAndReplacesIt() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager shown = app.getSystemService(NotificationManager.class);
        SmopaNotificationManager notifications = SmopaNotificationManager.getInst();
        // The instance is shared through getInst and gets the application as its context.
        notifications.init(app);

        notifications.notifyUser("Sync failed");
        // Nothing is posted while no activity is set.
        assertEquals(0, shadowOf(shown).size());

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Setting the activity posts the message that was held back above.
        notifications.setActivity(activity);
        Notification n = shadowOf(shown).getNotification(1);
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals("Sync failed", shadowOf(n).getContentText());
        assertEquals(R.drawable.cac_ic_launcher_logo, n.icon);
        // The content intent opens the class of the activity that was set.
        assertEquals(Activity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        notifications.showOrReplace("Title", "Second");
        // The count stays at 1 because the new notification reuses id 1.
        assertEquals(1, shadowOf(shown).size());
        assertEquals("Second", shadowOf(shadowOf(shown).getNotification(1)).getContentText());
    }
}
