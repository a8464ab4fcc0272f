/*
 * Restarts the job scheduler after an SD card is mounted, passing booted as false, so due jobs are
 * judged from the current time.
 */
package com.zaldedor.cas.utils.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;

public class MediaMountedSmopaReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // try to reload configuration
        CASConf.resetConfigured();
        // The configured flag was cleared just above, so this call reloads configuration instead
        // of reusing what was set up before the mount.
        if (!CASConf.initSmopaInBackground(context))
            return;
        SLog.i("SD Card was mouted: " + intent);
        SchedulerManager.startSchedulerAfterRestart(context, false);
    }

}
