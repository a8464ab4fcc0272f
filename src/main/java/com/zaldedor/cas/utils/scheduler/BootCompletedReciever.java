/*
 * Restarts the job scheduler once the device has finished booting, passing booted as true. That
 * lets missed runs be computed from the saved start time. Nothing happens if background
 * initialization fails.
 */
package com.zaldedor.cas.utils.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;

public class BootCompletedReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CASConf.initSmopaInBackground(context))
            return;
        SLog.i("Device was Booted: " + intent);
        SchedulerManager.startSchedulerAfterRestart(context, true);
    }

}
