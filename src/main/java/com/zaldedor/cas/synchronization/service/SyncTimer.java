/*
 * Calls the service handler's startSync from a java.util.Timer thread. schedule(int) replaces the
 * whole timer, so only the newest repeating task stays live; schedule(Date) adds a one-shot task
 * to the current timer; close cancels it.
 */
package com.zaldedor.cas.synchronization.service;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class SyncTimer
{
    private Timer timer = new Timer();
    private SyncTimerToServiceIfc serviceHandler;


    public SyncTimer(SyncService.SyncTimerCallHandler callHandler)
    {
        this.serviceHandler = callHandler;
    }


    // ------------------------------------------------------------------------
    // NOTE: All in MINUTES unless specified otherwise

    public void schedule(int delayMinutes)
    {
        Calendar c = new GregorianCalendar();
        c.setTime(new Date());
        c.add(Calendar.MINUTE, delayMinutes);

        timer.cancel();
        timer = new Timer();
        // First run is delayMinutes from now, then every delayMinutes: 15 gives a 900000 ms
        // period. Zero or negative minutes make Timer throw IllegalArgumentException.
        timer.schedule(new SyncTask(), c.getTime(), delayMinutes * 60 * 1000);
    }

    public void schedule(Date plan)
    {
        timer.schedule(new SyncTask(), plan);
    }

    public void close()
    {
        timer.cancel();
    }

    class SyncTask extends TimerTask
    {
        @Override
        public void run()
        {
            serviceHandler.startSync();
        }
    }
}
