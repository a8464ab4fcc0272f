/*
 * Contract for a scheduled job: its cron expression and the work to run.
 */
package com.zaldedor.cas.utils.scheduler;

import android.content.Context;

public interface SchedulerJob {

    String getCronExpression(Context context);

    void onExecute(Context context, boolean booted);

}
