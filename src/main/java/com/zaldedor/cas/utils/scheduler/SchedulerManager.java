/*
 * Keeps a shared, lock-guarded registry of named jobs and drives one AlarmManager alarm that fires
 * SmopaScheduler for the earliest due job. updateScheduler cancels the alarm and clears each
 * parsed cron so expressions are read again. It then has getNextExecutionJobsList compute every
 * job's next server and device time and sort them, arms the alarm for the first, and stores its
 * server time in the database. After a restart, startSchedulerAfterRestart compares that stored
 * time with now to decide whether runs were missed. Jobs must be registered before updateScheduler
 * can schedule them.
 */
package com.zaldedor.cas.utils.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.date.SmopaDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.quartz.CronExpression;

public class SchedulerManager {

    /**
     * Guards every read and write of the jobs map; receivers and callers may touch it from
     * different threads.
     */
    private static Object mLock = new Object();

    /**
     * Keyed by job name, so registering an existing name replaces the earlier job.
     */
    private static HashMap<String, Job> jobs = new HashMap<String, Job>();

    /**
     * One registry entry; its next times are overwritten on each recalculation, and the parsed
     * cron is cached until updateScheduler clears it.
     */
    static class Job implements Comparable<Job> {
        public String name;
        /**
         * Server-clock milliseconds; this is the value used for ordering and for the saved start
         * time.
         */
        public long nextExecutionServerTime;
        /**
         * Alarm time on the device clock, the server time minus the server-device delta.
         */
        public long nextExecutionDeviceTime;
        public SchedulerJob job;
        public String cronExpression;
        public CronExpression cron;

        @Override
        public int compareTo(Job another) {
            if (nextExecutionServerTime > another.nextExecutionServerTime) {
                return 1;
            } else if (nextExecutionServerTime < another.nextExecutionServerTime) {
                return -1;
            } else {
                return 0;
            }

        }

        @Override
        public String toString() {
            return "Job: " + name + " hascode: " + super.toString();

        }
    }

    /**
     * Prevent to create instance
     */
    private SchedulerManager() {

    }

    /**
     * Register job in scheduler, the scheduler should executes until job is not unregistered. Remember to unregister
     * non-permanet job when it will be not needed.
     */
    public static void registerJob(Context context, String jobName, SchedulerJob job) {
        if (jobName == null || job == null)
            throw new IllegalArgumentException("None of arguemnt cannot be null!");

        Job newJob = new Job();
        newJob.name = jobName;
        // The expression is fetched from the job lazily in updateNextExecutionTime, not here.
        newJob.cronExpression = null;
        newJob.job = job;

        // Registration only stores the job; no alarm changes until updateScheduler runs.
        synchronized (mLock) {
            jobs.put(jobName, newJob);
        }

    }

    /**
     * Unregister job to stop executing them. Job will be deleted from support of scheduler.
     */
    public static void unregisterJob(Context context, String jobName) {
        SLog.i("Unregistered job: " + jobName);
        synchronized (mLock) {
            Job job = jobs.get(jobName);
            jobs.remove(jobName);

            // Sync jobs hold a bound service, so it is released as the job leaves the registry.
            if (job != null && job.job instanceof SchedulerSyncJob) {
                ((SchedulerSyncJob) job.job).forceUnregisterService();
            }
        }

        // Reschedules so a pending alarm for the removed job is replaced by one for the next
        // remaining job.
        updateScheduler(context);
    }

    /**
     * Unregister all task from scheduler and stop scheduler.
     */
    public static void unregiserAllJobs(Context context) {
        SLog.i("Unregistered all task scheduler jobs");
        synchronized (mLock) {
            for (String key : jobs.keySet()) {
                Job job = jobs.get(key);
                if (job != null && job.job instanceof SchedulerSyncJob) {
                    ((SchedulerSyncJob) job.job).forceUnregisterService();
                }
            }

            jobs.clear();
        }

        // The registry is empty, so the alarm is only cancelled, not rearmed.
        stopScheduler(context);
    }

    /**
     * Relculate next performed task and start scheduler
     */
    public static void updateScheduler(Context context) {
        // Cancels the pending alarm first so only the alarm set below remains.
        stopScheduler(context);

        // recualculate cron expresions
        synchronized (mLock) {
            for (String key : jobs.keySet()) {
                Job job = jobs.get(key);
                if (job != null) {
                    // Clearing the cached cron makes updateNextExecutionTime ask each job for its
                    // expression again, picking up changed settings.
                    job.cron = null;
                }
            }
        }

        // pick next job to execute
        ServerDate now = new ServerDate();
        // The list is sorted by next server time, so index 0 is the job to run next.
        ArrayList<Job> jobs = getNextExecutionJobsList(context, now);

        // pick earliest server date expression
        if (jobs.size() > 0) {
            Job nextJob = jobs.get(0);
            startScheduler(context, nextJob);// start it
        } else {
            SLog.i("No tasks left");
            // With no jobs, the saved start time is set to a value larger than any current time,
            // so a later restart falls through to updateScheduler.
            saveStartExecutionServerTime(context, 4611686018427387902L);
        }
    }

    /**
     * Parses the expression fresh on each call and returns its next fire time strictly after now,
     * in the server time zone; returns null if parsing or computing fails.
     */
    public static ServerDate getNextServerDateAfterCronExpression(String cronExpression, ServerDate now) {
        try {
            CronExpression cron = new CronExpression(cronExpression);
            cron.setTimeZone(SmopaDate.getServerTimeZone());
            return new ServerDate(cron.getTimeAfter(now).getTime());
        } catch (Throwable e) {
            SLog.e("Cannot parse cron expression: " + cronExpression, e);
            return null;
        }
    }

    /**
     * Start scheduler
     */
    static void startScheduler(Context context, Job job) {
        // Only one alarm exists: request code 0 with FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent for this receiver.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, SmopaScheduler.class);
        intent.putExtra(SmopaScheduler.EXTRA_JOB_NAME, job.name);

        long executionTime = job.nextExecutionDeviceTime;

        // A time in the past or less than a second ahead is moved to one second from now; for
        // example, a due time 500 ms ahead becomes 1000 ms ahead.
        if (executionTime - 1000 < System.currentTimeMillis())
            executionTime = System.currentTimeMillis() + 1000; // start one second in future

        am.set(AlarmManager.RTC_WAKEUP, executionTime, PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
        // Stores the server time, not the adjusted device time, so after a restart it can be
        // compared with server now.
        saveStartExecutionServerTime(context, job.nextExecutionServerTime);
        if (SLog.serenityInfoEnabled)
            SLog.i("Next Job: " + job.name + " at (Device time) " + new Date(executionTime));
    }

    /**
     * Stop Scheduler
     */
    static void stopScheduler(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentStop = new Intent(context, SmopaScheduler.class);
        // Intent matching ignores extras, so this bare intent cancels the alarm set with a job
        // name or start-time extras.
        am.cancel(PendingIntent.getBroadcast(context, 0, intentStop, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    static Job getJob(String jobName) {
        synchronized (mLock) {
            return jobs.get(jobName);
        }
    }

    /**
     * After restart or mouting SD card try restart scheduler
     */
    static void startSchedulerAfterRestart(Context context, boolean booted) {

        // check if next start execution.
        long startExecution = getStartExecutionServerTime(context);

        // A fresh ServerDate is taken here because the server-device delta may have changed since
        // the time was saved.
        ServerDate now = new ServerDate();//date should be refreshed!!!

        // if the saved execution time has already passed, run scheduler again
        if (startExecution != -1 && now.getTime() >= startExecution) {

            // set alarm manager
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, SmopaScheduler.class);
            i.putExtra(SmopaScheduler.EXTRA_START_EXECUTION_TIME, startExecution);
            i.putExtra(SmopaScheduler.EXTRA_BOOTED, booted);
            // The saved time has passed, so a run was missed; the receiver is fired in two seconds
            // with no job name and with the missed start time and the booted flag.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, PendingIntent.getBroadcast(context, 0,
                    i, PendingIntent.FLAG_CANCEL_CURRENT));
            if (SLog.serenityInfoEnabled)
                SLog.i("Some task should be called after: [Device Time]: "
                        + new Date(startExecution - SmopaDate.getServerDeviceDeltaTime()) + " and before [Device Time]: " + new Date());
        } else {
            // No saved time, or it is still ahead: the alarm is simply rebuilt from the registry.
            updateScheduler(context);
        }

    }

    /**
     * Parse cron expression and compute next execution time of the job
     */
    private static void updateNextExecutionTime(Context context, Job job, ServerDate now) {
        // cron expression is parsed only once until it is reset
        if (job.cron == null) {
            // Parse failures are only logged; cron stays null and the job falls to the fallback
            // times below.
            try {
                job.cronExpression = job.job.getCronExpression(context);
                job.cron = new CronExpression(job.cronExpression);
                if (SLog.serenityInfoEnabled)
                    SLog.i("Parsed cron expression, job: " + job.name + "  summary: " + job.cron.getExpressionSummary());
            } catch (Throwable e) {
                SLog.e("Cannot parse cron expression for job: " + job.name + " cron: " + job.cronExpression, e);
            }
        }

        if (job.cron != null) {
            // The zone is set on each call, so a change in the server time zone is applied without
            // reparsing.
            job.cron.setTimeZone(SmopaDate.getServerTimeZone());
            job.nextExecutionServerTime = job.cron.getTimeAfter(now)
                    .getTime();
            // Example: server time 10:00:00 with a delta of +5 s gives a device alarm at 09:59:55.
            job.nextExecutionDeviceTime = job.nextExecutionServerTime - SmopaDate.getServerDeviceDeltaTime();
        } else {
            // An unparsable job gets the largest time used here, so it sorts after every parsed
            // job.
            job.nextExecutionServerTime = 4611686018427387902L;
            job.nextExecutionDeviceTime = 4611686018427387902L;
        }
        if (SLog.serenityInfoEnabled)
            SLog.i("Job: " + job.name + " Next (Device) Time: " + new ServerDate(job.nextExecutionDeviceTime));
    }

    /**
     * Save start execution
     */
    private static void saveStartExecutionServerTime(Context context, long serverTime) {
        try {
            // The setting row is created on first save and updated in place afterwards, keeping
            // one row for the saved time.
            CasApiSetting startExecutionSetting = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class)
                    .queryForId(CasApiSetting.ID_SCHEDULRE_START_EXECUTION_SERVER_TIME);
            if (startExecutionSetting == null) {
                // if there is no start execution setting yet
                startExecutionSetting = new CasApiSetting(Integer.valueOf(CasApiSetting.ID_SCHEDULRE_START_EXECUTION_SERVER_TIME), "Scheduled server time of next job",
                        Long.toString(serverTime));
                CASConf.getDbHelper().getSimpleDao(CasApiSetting.class)
                        .create(startExecutionSetting);

            } else {

                // there is a start execution setting, simply update value
                startExecutionSetting.setLongValue(serverTime);
                CASConf.getDbHelper().getSimpleDao(CasApiSetting.class)
                        .update(startExecutionSetting);
            }
        } catch (Throwable e) {
            // Database errors are logged and swallowed, so scheduling continues even if the time
            // cannot be saved.
            SLog.e(e);
        }
    }

    /**
     * Recover start exexution
     */
    private static long getStartExecutionServerTime(Context context) {
        try {
            CasApiSetting startExecutionSetting = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class)
                    .queryForId(CasApiSetting.ID_SCHEDULRE_START_EXECUTION_SERVER_TIME);

            // A missing row or any error returns -1, which startSchedulerAfterRestart treats as
            // nothing to resume.
            if (startExecutionSetting == null) {
                // if there is no start execution setting yet
                return -1;
            } else {
                return startExecutionSetting.getLongValue();
            }

        } catch (Throwable e) {
            SLog.e(e);
            return -1;
        }
    }

    /**
     * Calculate all next scheduled jobs in order of execution, first elemnt is first job which will be
     * executed
     */
    static ArrayList<Job> getNextExecutionJobsList(Context context, ServerDate now) {
        if (SLog.serenityInfoEnabled)
            SLog.i("getNextExecutionJobsList [device time]: " + new Date(now.getTime() - SmopaDate.getServerDeviceDeltaTime()));

        ArrayList<Job> jobs = null;
        synchronized (mLock) {
            // Copies the job references under the lock, then computes times outside it; the Job
            // objects are the same ones held in the map.
            jobs = new ArrayList<Job>(SchedulerManager.jobs.values());
        }

        for (Job j : jobs) {
            // Each job's times are overwritten in place, using the shared now.
            updateNextExecutionTime(context, j, now);
        }

        // sort all earliest server date expression as first element
        Collections.sort(jobs);
        return jobs;
    }

}
