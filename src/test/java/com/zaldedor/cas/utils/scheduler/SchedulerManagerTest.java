/*
 * Drives SchedulerManager under Robolectric's shadow AlarmManager, moving the server clock through
 * the stored server-device delta instead of waiting. Jobs are registered, and updateScheduler arms
 * a single alarm for the job due first. fire moves the server clock to that alarm's time and
 * delivers its intent as the AlarmManager would, after which the rearmed alarm is checked. Further
 * tests cover bad cron expressions, restarting the library after boot, card mount and package
 * upgrade, and a job that binds to SyncService.
 */
package com.zaldedor.cas.utils.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import com.zaldedor.cas.Broadcasts;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.synchronization.service.SyncService;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.date.SmopaDate;
import com.zaldedor.example.ExampleApplication;
import com.zaldedor.example.SmopaAppConfiguration;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SchedulerManagerTest {

    /** Server time minus device time, as set by {@link #serverTime(long)}. */
    private static long delta;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets the tests read the alarms the scheduler set, without any of them going off.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Counts onExecute calls, so a test can tell whether its alarm ran the job and how often.
     */
    static class CountingJob implements SchedulerJob {
        private final String cron;
        int runs;

        CountingJob(String cron) {
            this.cron = cron;
        }

        @Override
        public String getCronExpression(Context context) {
            return cron;
        }

        @Override
        public void onExecute(Context context, boolean booted) {
            runs++;
        }
    }

    /** The scheduler runs on server time: moves the server's clock through the stored server-device delta. */
    private static void serverTime(long serverMillis) throws Exception {
        // Setting 24 holds the server minus device delta in milliseconds.
        SimpleDaoIfc<CasApiSetting> settings = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
        CasApiSetting setting = settings.queryForId(24);
        long now = System.currentTimeMillis();
        // Device time is cut to whole seconds so the server clock lands inside the requested
        // second: for 10:10:00.000 with now ending in .750, the server now reads 10:10:00.750.
        delta = serverMillis - (now - now % 1000);
        setting.setLongValue(delta);
        settings.update(setting);
        // Reset so SmopaDate reads the new delta.
        SmopaDate.resetStatic();
    }

    private static long time(String time) {
        return Instant.parse(time).toEpochMilli();
    }

    private ScheduledAlarm nextAlarm() {
        // Exactly one alarm must be pending, because the scheduler keeps one alarm for whichever
        // job is due first.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.peekNextScheduledAlarm();
    }

    private static Intent intentOf(ScheduledAlarm alarm) {
        // The job to run travels as an extra in the pending intent's saved intent.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private static String jobOf(ScheduledAlarm alarm) {
        return intentOf(alarm).getStringExtra(SmopaScheduler.EXTRA_JOB_NAME);
    }

    /** The server time at which the alarm goes off. */
    private static long serverTimeOf(ScheduledAlarm alarm) {
        // Alarm times are device times, and adding delta turns them into the server time the cron
        // was computed for.
        return alarm.triggerAtTime + delta;
    }

    /** Lets the alarm go off at its time, as the AlarmManager does. */
    private void fire(ScheduledAlarm alarm) throws Exception {
        // The server clock is set first, so the job runs when it is due by server time.
        serverTime(serverTimeOf(alarm));
        Broadcasts.deliver(app, intentOf(alarm));
    }

    @Test
    public void runsARegisteredJobWhenItsAlarmGoesOffAndDropsItsAlarmOnUnregister() throws Exception {
        serverTime(time("2026-03-02T10:10:00Z"));
        // Cron with seconds first: second 0 of minutes 20 and 40 of every hour, so from 10:10 the
        // next run is 10:20.
        CountingJob job = new CountingJob("0 20,40 * * * ?");
        SchedulerManager.registerJob(app, "test", job);
        SchedulerManager.updateScheduler(app);

        ScheduledAlarm alarm = nextAlarm();
        assertEquals("test", jobOf(alarm));
        assertEquals(time("2026-03-02T10:20:00Z"), serverTimeOf(alarm));

        fire(alarm);
        assertEquals(1, job.runs);
        // After the run at 10:20 the alarm is rearmed for the next cron time, 10:40.
        assertEquals(time("2026-03-02T10:40:00Z"), serverTimeOf(nextAlarm()));

        SchedulerManager.unregisterJob(app, "test");
        assertNull(SchedulerManager.getJob("test"));
        // With the test job gone, only the hourly job of the app configuration is left, due at the
        // next full hour, 11:00.
        assertEquals(SmopaAppConfiguration.HOURLY_JOB, jobOf(nextAlarm()));
        assertEquals(time("2026-03-02T11:00:00Z"), serverTimeOf(nextAlarm()));
    }

    @Test
    public void aBadCronExpressionIsNeverScheduledAndTheOtherJobsAre() throws Exception {
        serverTime(time("2026-03-02T10:10:00Z"));
        // Minute 61 is out of range, so no next date exists and null comes back rather than an
        // exception.
        assertNull(SchedulerManager.getNextServerDateAfterCronExpression("0 61 * * * ?", new ServerDate()));
        CountingJob bad = new CountingJob("every ten minutes");
        SchedulerManager.registerJob(app, "bad", bad);
        // The unparsable job is skipped without blocking the others: only the hourly alarm is
        // armed.
        SchedulerManager.updateScheduler(app);

        assertEquals(SmopaAppConfiguration.HOURLY_JOB, jobOf(nextAlarm()));
        fire(nextAlarm());
        assertEquals(0, bad.runs);
    }

    @Test
    public void afterBootTheLibraryStartsAgainRegistersItsJobsAndRunsTheOneMissedMeanwhile() throws Exception {
        serverTime(time("2026-03-02T10:10:00Z"));
        // Due at midnight, well after the device comes back at 12:30.
        SchedulerManager.registerJob(app, "test", new CountingJob("0 0 0 * * ?"));
        SchedulerManager.updateScheduler(app);
        serverTime(time("2026-03-02T12:30:00Z"));
        // onTerminate drops the library's in-memory state.
        app.onTerminate(); // the device is off from 10:10 to 12:30

        // The boot broadcast configures the library again; jobs registered at runtime are not
        // restored, only those of the app configuration.
        Broadcasts.deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(CASConf.isConfiguredAll());
        assertNull(SchedulerManager.getJob("test"));
        assertNotNull(SchedulerManager.getJob(SmopaAppConfiguration.HOURLY_JOB));

        ScheduledAlarm alarm = nextAlarm();
        // The first alarm after boot is flagged, so the job knows it runs after a boot.
        assertTrue(intentOf(alarm).getBooleanExtra(SmopaScheduler.EXTRA_BOOTED, false));
        ShadowLog.clear();
        fire(alarm);
        // The hourly runs at 11:00 and 12:00 fell while the device was off, yet the job logs only
        // one run after boot; after it the alarm returns to the plain hourly time, 13:00.
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.contains("Hourly job ran, after boot: true")).count());
        assertEquals(time("2026-03-02T13:00:00Z"), serverTimeOf(nextAlarm()));
    }

    @Test
    public void mountingTheCardAndAnUpgradeStartTheLibraryAgainAndArmTheScheduler() throws Exception {
        serverTime(time("2026-03-02T10:10:00Z"));
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
        Intent upgraded = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        for (Intent intent : new Intent[] {mounted, upgraded}) {
            // The test job is registered anew each round, because each restart clears it.
            SchedulerManager.registerJob(app, "test", new CountingJob("0 * * * * ?"));
            if (intent == upgraded) {
                app.onTerminate(); // the upgrade ends the old process
            }
            // Even the mount, which keeps the process, restarts the library: the runtime job is
            // gone and the hourly alarm is armed again.
            Broadcasts.deliver(app, intent);
            assertTrue(CASConf.isConfiguredAll());
            assertNull(SchedulerManager.getJob("test"));
            assertEquals(SmopaAppConfiguration.HOURLY_JOB, jobOf(nextAlarm()));
        }
    }

    @Test
    public void aSyncJobTalksToTheSyncServiceAndLeavesItWhenUnregistered() throws Exception {
        serverTime(time("2026-03-02T10:10:00Z"));
        SyncService service = Robolectric.setupService(SyncService.class);
        // Binding to SyncService in this app returns this instance's binder, so the job talks to
        // the service under test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.onBind(null));
        SchedulerManager.registerJob(app, "sync", new SchedulerSyncJob() {
            @Override
            public String getCronExpression(Context context) {
                return "0 20 * * * ?";
            }

            @Override
            public void onExecute(Context context, boolean booted) {
                // bindService connects the job to the service, which then holds one client
                // messenger.
                bindService(context);
            }

            @Override
            protected void onMsgFromService(Message msg) {
            }
        });
        SchedulerManager.updateScheduler(app);

        fire(nextAlarm());
        assertEquals(1, service.clientsMessengers.size());
        SchedulerManager.unregisterJob(app, "sync");
        // The main looper runs until idle, so the work queued by unregistering is done before the
        // clients are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.clientsMessengers.size());
        service.onDestroy();
    }
}
