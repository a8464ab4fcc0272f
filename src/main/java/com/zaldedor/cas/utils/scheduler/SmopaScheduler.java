/*
 * Receives the alarm set by SchedulerManager and runs the named job, then any other jobs that are
 * already due. Each job runs at most once per call, in order of next server time. It then asks
 * SchedulerManager to arm the next alarm and releases the database helper. Without a job name, as
 * after a restart, only the due-job loop runs.
 */
package com.zaldedor.cas.utils.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.db.databaseaccess.DbLocker;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.date.SmopaDate;

import java.util.ArrayList;

public class SmopaScheduler extends BroadcastReceiver {

    /**
     * Intent extra keys shared with SchedulerManager when it builds the alarm intents.
     */
    public static String EXTRA_JOB_NAME = "job_name";
    public static String EXTRA_START_EXECUTION_TIME = "start_execution_time";
    public static String EXTRA_BOOTED = "booted";

    @Override
    public void onReceive(Context context, Intent intent) {
        SLog.i("SmopaScheduler called: " + intent);
        // It returns at once without running jobs or rearming the alarm.
        if (DbLocker.isDatabaseIsInUsage()) {
            SLog.i("Db in use");
            return;
        }

        long startExecutionTime = intent.getLongExtra(EXTRA_START_EXECUTION_TIME, -1);
        // round down to full second
        long deviceStartTime = System.currentTimeMillis();
        // Rounds down to a whole second; for example, 1700000001234 ms becomes 1700000001000 ms.
        deviceStartTime = deviceStartTime - (deviceStartTime % 1000);

        boolean booted = intent.getBooleanExtra(EXTRA_BOOTED, false);

        String jobName = intent.getStringExtra(EXTRA_JOB_NAME);

        // check init
        if (!CASConf.initSmopaInBackground(context))
            return;

        SchedulerManager.Job nextJob = SchedulerManager.getJob(jobName);
        if (nextJob != null)
            execute(context, nextJob, booted);

        // Jobs added here are skipped by getNextTask, so the job just run is not run again in the
        // loop.
        ArrayList<SchedulerManager.Job> ignore = new ArrayList<SchedulerManager.Job>();
        ignore.add(nextJob);

        // Converts the rounded device time to server time with the current delta.
        ServerDate now = new ServerDate(deviceStartTime + SmopaDate.getServerDeviceDeltaTime());

        // After a restart the next times are computed from the missed start time instead of now,
        // so occurrences between then and now count as due.
        if (booted)
            now.setTime(startExecutionTime);

        ArrayList<SchedulerManager.Job> jobs = SchedulerManager.getNextExecutionJobsList(context, now);

        // execute all remaining jobs whose execution time has already passed
        while ((nextJob = getNextTask(jobs, ignore)) != null
                && nextJob.nextExecutionServerTime <= SmopaDate.serverCurrentTimeMillis()) {
            SLog.i("Executing job: " + nextJob);
            execute(context, nextJob, booted);
            // The loop stops at the first job not yet due; since the list is sorted, all later
            // jobs are also not due.
            ignore.add(nextJob);
        }

        // update and schedule next run
        SchedulerManager.updateScheduler(context);

        // Runs after updateScheduler, which also reads and writes the database.
        CASConf.releaseDatabaseHelper();
    }

    /**
     * Execute job
     */
    private void execute(Context context, SchedulerManager.Job job, boolean booted) {
        SLog.i("Executing Scheduled job: " + job.job + " with cron: " + job.cronExpression);
        try {
            job.job.onExecute(context, booted);
        } catch (Throwable e) {
            SLog.e(e);
        }
    }

    /**
     * Pick next task, and return reference to this task
     */
    private SchedulerManager.Job getNextTask(ArrayList<SchedulerManager.Job> jobs, ArrayList<SchedulerManager.Job> ignore) {
        for (int i = 0; i < jobs.size(); i++) {
            SchedulerManager.Job j = jobs.get(i);
            // Job does not override equals, so this is an identity check; it works because the
            // list and getJob return the same objects.
            if (!ignore.contains(j))
                return j;
        }

        return null;
    }
}
