/*
 * Finds the single manifest receiver matching an intent, builds it by class name, calls onReceive
 * directly and then runs the main looper's queued work.
 */
package com.zaldedor.cas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

/**
 * Hands a broadcast to the receiver that the manifest declares for it, as Android does (Robolectric
 * delivers neither intents with data nor explicit intents to manifest receivers).
 */
public final class Broadcasts {

    private Broadcasts() {
    }

    public static void deliver(Context context, Intent intent) throws Exception {
        List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // None or several matches fail the test, with the intent's text as the message.
        assertEquals(intent.toString(), 1, found.size());
        ((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(context, intent);
        // Idling the main looper runs work the receiver posted, so callers can assert its effects
        // right after deliver.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
