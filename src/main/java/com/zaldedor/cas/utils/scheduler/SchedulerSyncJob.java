/*
 * Base class for scheduled jobs that talk to a bound service through a ServiceBinder. An inner
 * binder forwards service callbacks to this outer object so subclasses can override them. The
 * outer defaults call back into the binder's inherited handling, which closes the loop.
 * SchedulerManager calls forceUnregisterService when the job is unregistered.
 */
package com.zaldedor.cas.utils.scheduler;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.zaldedor.cas.synchronization.service.ServiceBinder;

public abstract class SchedulerSyncJob implements SchedulerJob, ServiceConnection {

    /**
     * Created with the job, so each job has its own binding.
     */
    private MyServiceBinder binder = new MyServiceBinder();

    private class MyServiceBinder extends ServiceBinder {

        @Override
        public void onMsgFromService(Message msg) {
            SchedulerSyncJob.this.onMsgFromService(msg);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The outer method runs first; if not overridden, it returns here through
            // onServiceConnectedSuper to ServiceBinder's own handling.
            SchedulerSyncJob.this.onServiceConnected(className, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            SchedulerSyncJob.this.onServiceDisconnected(className);
        }

        /**
         * Lets the outer class reach ServiceBinder's implementation without recursing through the
         * overridden method above.
         */
        public void onServiceConnectedSuper(ComponentName className, IBinder service) {
            super.onServiceConnected(className, service);
        }

        public void onServiceDisconnectedSuper(ComponentName className) {
            super.onServiceDisconnected(className);
        }
    }

    protected void bindService(Context context) {
        binder.bindService(context);
    }

    /**
     * Package-private so SchedulerManager can release the service when removing the job;
     * subclasses use unregisterService instead.
     */
    void forceUnregisterService() {
        binder.unregisterService();
    }

    protected void unregisterService() {
        binder.unregisterService();
    }

    protected Boolean sendMsgToService(int msgCode, int arg1, int arg2, Bundle bundle) {
        return binder.sendMsgToService(msgCode, arg1, arg2, bundle);
    }

    protected abstract void onMsgFromService(Message msg);

    /**
     * Subclasses overriding this should call super, or ServiceBinder's connection handling is
     * skipped.
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        binder.onServiceConnectedSuper(className, service);
    }

    public void onServiceDisconnected(ComponentName name) {
        binder.onServiceDisconnectedSuper(name);
    }

}
