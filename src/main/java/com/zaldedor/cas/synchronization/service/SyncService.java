package com.zaldedor.cas.synchronization.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.SmopaException;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.synchronization.SyncFrequencyValues;
import com.zaldedor.cas.synchronization.SyncRequest;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.utils.DeviceInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bound service that turns client messages, timer ticks and database transaction signals into
 * SyncRequests for one SyncWorker thread, and forwards worker progress to the current client
 * Messenger.
 */
public class SyncService extends Service
{
    private SyncTimer syncTimer;
    private LinkedBlockingQueue<SyncRequest> workerQ;
    private Thread workerT;
    private CasUser user;
    private Messenger currMessenger;
    public List<Messenger> clientsMessengers;
    public DatabaseTriggerIfc databaseTrigger;
    /**
     * Built during construction, so its handler runs on the looper of the thread that creates the
     * service.
     */
    public Messenger inActivityMessenger = new Messenger(new InActivityHandler());

    @Override
    public void onCreate()
    {
        SLog.i("onCreate");
        super.onCreate();

        // Every database transaction signal queues a type 42 request through this trigger.
        databaseTrigger = new DatabaseTrigger();
        CASConf.getDbHelper().setDatabaseTrigger(databaseTrigger);
        workerQ = new LinkedBlockingQueue<SyncRequest>();

        // One worker thread per service instance; onDestroy queues END and joins it.
        workerT = new Thread(new SyncWorker(
                workerQ,
                CASConf.getDbHelper(),
                new WorkerCallHandler(),
                getApplicationContext()),
                "SyncWorker");
        // Just above minimum priority so sync work yields to the UI thread.
        workerT.setPriority(Thread.MIN_PRIORITY + 1);
        workerT.start();

        clientsMessengers = new ArrayList<Messenger>();
        syncTimer = new SyncTimer(new SyncTimerCallHandler());
    }

    public IBinder onBind(Intent intent)
    {
        SLog.i("binding connection with activity");
        return inActivityMessenger.getBinder();
    }

    private class InActivityHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            SyncRequest req;

            // Codes 4, 21, 51 and any unlisted code queue a sync of that type; 20 sets the user
            // from arg1; 22 and 23 add and remove a client Messenger.
            switch (msg.what)
            {
                case 4:
                case 21:
                case 51:
                    SyncService.this.startSync(msg.what);
                    break;

                case 20:
                    user = getUser(msg.arg1);
                    if (user != null)
                        SLog.i("user registered: " + user.getId() + ", " + user.getFirstName());
                    updateSyncTimer();
                    break;

                case 22:
                    // A client that registers twice is listed twice, and each 23 removes only one
                    // entry.
                    clientsMessengers.add(msg.replyTo);
                    currMessenger = msg.replyTo; //the last one will answer by default

                    SLog.i("activity registered in service");
                    SLog.i("total activities: " + clientsMessengers.size());
                    break;
                case 23:
                    clientsMessengers.remove(msg.replyTo);
                    if(clientsMessengers.size() > 0)
                    {
                        // Replies fall back to the most recently registered client still listed.
                        currMessenger = clientsMessengers.get(clientsMessengers.size() - 1);
                    }
                    else
                    {
                        currMessenger = null;
                    }
                    SLog.i("activity unregistered in service");
                    break;

                case 41:
                    // Type 41 is queued as type 42, the same type the database trigger queues.
                    queueRequest(createSyncRequest(42));
                    updateSyncTimer();
                    break;

                case 13:
                    req = createSyncRequest(13);
                    // Replies for this request go to its sender, not the default client.
                    currMessenger = msg.replyTo;
                    queueRequest(req);
                    break;
                case 24:
                    currMessenger = msg.replyTo;
                    // The service user stays the admin user for all later requests until a 20
                    // message replaces it.
                    startProvisioning();
                    break;
                case 43:
                case 44:
                case 45:
                    // msg.obj is passed through as the request object; 46 passes the message
                    // Bundle instead.
                    req = createSyncRequest(msg.what, 0, msg.obj);
                    queueRequest(req);
                    break;

                case 46:
                    req = createSyncRequest(msg.what, 0, msg.getData());
                    queueRequest(req);
                    break;

                case 60:
                    req = createSyncRequest(msg.what);
                    queueRequest(req);
                    break;
                default:
                    SLog.i("Custom message: " + msg.what);

                    SyncService.this.startSync(msg.what);
                    break;
            }
        }
    }

    /**
     * Start synchronization request to server
     */
    private void startSync(int msgType)
    {
        queueRequest(createSyncRequest(msgType));
    }

    /**
     * Queue a request for the worker. A request that could not be built (null) is dropped; its
     * error has gone to the client already.
     */
    private void queueRequest(SyncRequest req)
    {
        if (req != null)
        {
            workerQ.add(req);
        }
    }

    /**
     * Start provisioning sync request to server as the admin user
     */
    private void startProvisioning()
    {
        user = getUser(CasUser.ID_ADMIN_USER);
        queueRequest(createSyncRequest(24));
    }

    /**
     * Retrieve User by ID
     */
    private CasUser getUser(int usrID)
    {
        CasUser usr = null;

        try
        {
            // SQL errors are logged, sent to the client as code 7 unless DISABLE_ERRORS_IN_SYNC is
            // set, and yield null.
            usr = CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForId(usrID);
        }
        catch (SQLException e)
        {
            SLog.e(e);
            if (!SLog.DISABLE_ERRORS_IN_SYNC)
            {
                sendToUser(7, e.getMessage());
            }
        }

        return usr;
    }

    @Override
    public void onDestroy()
    {
        SLog.i("onDestroy start");

        // The timer is stopped first so no new tick queues work during shutdown. Pending requests
        // are then drained, so END is the only item left in the queue.
        syncTimer.close();
        while (workerQ.poll() != null)
            ;
        workerQ.add(new SyncRequest(SyncMessage.END));

        try
        {
            // Waits for the worker before closing the database connection it uses.
            workerT.join();
        }
        catch (InterruptedException e)
        {
            SLog.i(e);
        }

        try
        {
            // Closing can throw while the database is still being created; any Throwable is only
            // logged so shutdown continues.
            DatabaseAccessManager.closeConnection();
        }
        catch (Throwable ignore)
        {
            SLog.i(" Most likely database is being created!");
        }

        super.onDestroy();
        SLog.i("onDestroy end");
        // The log is closed last, after all other shutdown logging.
        SLog.close();
    }

    // SEND TO USER

    public void sendToUser(int messageCode)
    {
        sendToUser(messageCode, null);
    }

    public void sendToUser(int messageCode, String text)
    {
        sendToUser(messageCode, 0, 0, text);
    }

    public void sendToUser(int what, int arg1, int arg2, String text)
    {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = text;

        try
        {
            SLog.i("sending: " + what + ", " + arg1 + ", " + arg2 + ", " + text);
            // With no bound client, the message is only logged and then dropped.
            if (currMessenger != null)
            {
                currMessenger.send(msg);
            }
        }
        catch (RemoteException e)
        {
            SLog.i("client not responds", e);
            // The client is gone: this error and later replies are only logged until a client
            // registers again.
            currMessenger = null;
            sendToUser(7, e.getMessage());
            stopSelf();
        }
    }


    // INNER CLASSES

    public class SyncTimerCallHandler implements SyncTimerToServiceIfc
    {
        @Override
        public void startSync()
        {
            // Only in TIME mode does a tick notify the client and queue sync type 21.
            if (SyncFrequencyValues.TIME.equalsTo(SConf.getString("SYNC_FREQ_OPTION")))
            {
                SyncService.this.sendToUser(21);
                SyncService.this.startSync(21);
            }

            updateSyncTimer();      // Reschedule Syncing in SYNC_FREQ_VALUE minutes(if we are in autosync)
            updateSyncTimer();      // If user changed SYNC_FREQ_VALUE meanwhile - reschedule it
        }
    }

    /**
     * Reads SYNC_FREQ_VALUE in minutes from settings,
     * reschedule synctimer to start right after this interval
     */
    private void updateSyncTimer()
    {
        // Any other option leaves the current timer untouched.
        if (SyncFrequencyValues.TIME.equalsTo(SConf.getString("SYNC_FREQ_OPTION")))
        {
            Integer freqVal = SConf.getInteger("SYNC_FREQ_VALUE");
            syncTimer.schedule(freqVal);
        }
    }

    public class DatabaseTrigger implements DatabaseTriggerIfc
    {
        @Override
        public void transactionSignal()
        {
            queueRequest(createSyncRequest(42));
        }
    }


    public class WorkerCallHandler implements WorkerToServiceIfc
    {
        @Override
        public void message(int msgType, int arg1, int arg2, String text)
        {
            sendToUser(msgType, arg1, arg2, text);
        }

        @Override
        public void message(int msgType, int arg1, int arg2)
        {
            message(msgType, arg1, arg2, null);
        }

        @Override
        public void message(int msgType, int arg1)
        {
            message(msgType, arg1, 0, null);
        }

        @Override
        public void message(int msgType, String text)
        {
            message(msgType, 0, 0, text);
        }

        @Override
        public void message(int msgType)
        {
            message(msgType, 0, 0, null);
        }

        @Override
        public void exception(SmopaException e)
        {
            // Code 7 is the generic error; a BusinessException supplies its own code.
            int msgType = 7;

            if (e instanceof BusinessException)
            {
                msgType = ((BusinessException) e).getType();
            }

            SLog.e(e);
            if (!SLog.DISABLE_ERRORS_IN_SYNC)
            {
                message(msgType, e.getMessage());
            }
        }
    }

    private SyncRequest createSyncRequest(int type)
    {
        return createSyncRequest(type, 0);
    }

    private SyncRequest createSyncRequest(int type, int arg)
    {
        return createSyncRequest(type, arg, null);
    }

    private SyncRequest createSyncRequest(int type, int arg, Object obj)
    {
        SyncRequest req;

        try
        {
            // The user is re-read on every request so each request carries the current
            // lastSyncDate. A null user still produces a request.
            if (user == null)
            {
                SLog.i("createSyncRequest: user is NULL");
            }
            else
            {
                user = getUser(user.getId());
                if (user != null)
                    SLog.i("createSyncRequest: create with user lastSyncDate=" + user.getLastSynchronizationDate());
            }

            req = new SyncRequest(user, type);
            req.setDeviceSerialNumber(DeviceInfo.getDeviceSerialNumber());
            req.setDeviceId(CASConf.getPropertyOrNull("device.id"));

            // Fall back to the device id stored in the API settings
            if (req.getDeviceId() == null)
                req.setDeviceId(CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(2).getValue());

            req.setReqArg(arg);
            req.setReqObj(obj);

            // Debug Information
            SLog.i("Device Serial Number: " + req.getDeviceSerialNumber());
            SLog.i("DEVIDE.ID: " + req.getDeviceId());
        }
        catch (SQLException e)
        {
            SLog.e(e);
            // Any SQL failure returns null instead of a request.
            req = null;
            if (!SLog.DISABLE_ERRORS_IN_SYNC)
            {
                sendToUser(7, e.getMessage());
            }
        }

        return req;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only starts carrying an "smsid" extra queue work: a type 40 request with that id as its
        // argument.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("smsid"))
        {
            queueRequest(createSyncRequest(40, intent.getExtras().getInt("smsid")));
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
