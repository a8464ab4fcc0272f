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

        // Every database transaction signal queues a CHECK_TRANSACTION_NUMBER request through this trigger.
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

            // START_SYNC_BLACKLISTED, START_SYNC, START_SYNC_LICENSE and any unlisted code queue a
            // sync of that type; SET_USER sets the user from arg1; REGISTER and UNREGISTER add and
            // remove a client Messenger.
            switch (msg.what)
            {
                case SyncMessage.START_SYNC_BLACKLISTED:
                case SyncMessage.START_SYNC:
                case SyncMessage.START_SYNC_LICENSE:
                    SyncService.this.startSync(msg.what);
                    break;

                case SyncMessage.SET_USER:
                    user = getUser(msg.arg1);
                    if (user != null)
                        SLog.i("user registered: " + user.getId() + ", " + user.getFirstName());
                    updateSyncTimer();
                    break;

                case SyncMessage.REGISTER:
                    // A client that registers twice is listed twice, and each UNREGISTER removes only one
                    // entry.
                    clientsMessengers.add(msg.replyTo);
                    currMessenger = msg.replyTo; //the last one will answer by default

                    SLog.i("activity registered in service");
                    SLog.i("total activities: " + clientsMessengers.size());
                    break;
                case SyncMessage.UNREGISTER:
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

                case SyncMessage.SETTING_CHANGED:
                    // Queued as CHECK_TRANSACTION_NUMBER, the same type the database trigger queues.
                    queueRequest(createSyncRequest(SyncMessage.CHECK_TRANSACTION_NUMBER));
                    updateSyncTimer();
                    break;

                case SyncMessage.TEST_CONNECTION:
                    req = createSyncRequest(SyncMessage.TEST_CONNECTION);
                    // Replies for this request go to its sender, not the default client.
                    currMessenger = msg.replyTo;
                    queueRequest(req);
                    break;
                case SyncMessage.START_PROVISIONING:
                    currMessenger = msg.replyTo;
                    // The service user stays the admin user for all later requests until a SET_USER
                    // message replaces it.
                    startProvisioning();
                    break;
                case SyncMessage.REGISTER_SYSTEM_MESSAGE_OBS:
                case SyncMessage.REGISTER_SYSTEM_MESSAGE_HANDLER:
                case SyncMessage.REGISTER_SYSTEM_MESSAGE_FILTER:
                    // msg.obj is passed through as the request object; SYNC_NEW_USER_REGISTRATION
                    // passes the message Bundle instead.
                    req = createSyncRequest(msg.what, 0, msg.obj);
                    queueRequest(req);
                    break;

                case SyncMessage.SYNC_NEW_USER_REGISTRATION:
                    req = createSyncRequest(msg.what, 0, msg.getData());
                    queueRequest(req);
                    break;

                case SyncMessage.SYNC_UPDATE_TIMESTAMP:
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
        queueRequest(createSyncRequest(SyncMessage.START_PROVISIONING));
    }

    /**
     * Retrieve User by ID
     */
    private CasUser getUser(int usrID)
    {
        CasUser usr = null;

        try
        {
            // SQL errors are logged, sent to the client as ERROR unless DISABLE_ERRORS_IN_SYNC is
            // set, and yield null.
            usr = CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForId(usrID);
        }
        catch (SQLException e)
        {
            SLog.e(e);
            if (!SLog.DISABLE_ERRORS_IN_SYNC)
            {
                sendToUser(SyncMessage.ERROR, e.getMessage());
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
            sendToUser(SyncMessage.ERROR, e.getMessage());
            stopSelf();
        }
    }


    // INNER CLASSES

    public class SyncTimerCallHandler implements SyncTimerToServiceIfc
    {
        @Override
        public void startSync()
        {
            // Only in TIME mode does a tick notify the client and queue START_SYNC.
            if (SyncFrequencyValues.TIME.equalsTo(SConf.getString("SYNC_FREQ_OPTION")))
            {
                SyncService.this.sendToUser(SyncMessage.START_SYNC);
                SyncService.this.startSync(SyncMessage.START_SYNC);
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
            queueRequest(createSyncRequest(SyncMessage.CHECK_TRANSACTION_NUMBER));
        }
    }


    public class WorkerCallHandler implements WorkerToServiceIfc
    {
        @Override
        public void message(int what, int arg1, int arg2, String text)
        {
            sendToUser(what, arg1, arg2, text);
        }

        @Override
        public void message(int what, int arg1, int arg2)
        {
            message(what, arg1, arg2, null);
        }

        @Override
        public void message(int what, int arg1)
        {
            message(what, arg1, 0, null);
        }

        @Override
        public void message(int what, String text)
        {
            message(what, 0, 0, text);
        }

        @Override
        public void message(int what)
        {
            message(what, 0, 0, null);
        }

        @Override
        public void exception(SmopaException e)
        {
            // ERROR is the generic error; a BusinessException supplies its own code.
            int msgType = SyncMessage.ERROR;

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
                req.setDeviceId(CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(CasApiSetting.ID_DEVICEID).getValue());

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
                sendToUser(SyncMessage.ERROR, e.getMessage());
            }
        }

        return req;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only starts carrying an "smsid" extra queue work: a START_SYSTEMMESSAGE request with that
        // id as its argument.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("smsid"))
        {
            queueRequest(createSyncRequest(SyncMessage.START_SYSTEMMESSAGE, intent.getExtras().getInt("smsid")));
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
