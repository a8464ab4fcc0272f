package com.zaldedor.cas.synchronization.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;

/***
 * Sends and receives message to and from the service.
 *
 *
 */
public abstract class ServiceBinder implements ServiceConnection {

    // messenger used to send messages to the service,
    // created when the service is connected.
    private Messenger outMessenger = null;
    /**
     * Boxed so that null can mean "never connected". The checks below test for null before
     * unboxing.
     */
    private Boolean outMessengerBound = null;


    // messenger handing messages from the service to incomingHandler;
    // passed to the service as replyTo.
    private Messenger inMessenger = null;


    /**
     * inMessenger is created before binding, so the REGISTER message sent in onServiceConnected
     * carries a non-null replyTo. At LOG_LEVEL_DEBUG, BIND_DEBUG_UNBIND is added to the flags.
     */
    public void bindService(Context appContext) {

        inMessenger = new Messenger(incomingHandler);

        int flag = Context.BIND_AUTO_CREATE;

        if (SLog.getLogLevel() == SLog.LOG_LEVEL_DEBUG)    {

            flag |= Context.BIND_DEBUG_UNBIND;
        }

        appContext.getApplicationContext().bindService(new Intent(appContext.getApplicationContext(), SyncService.class), this, flag);

    }

    /**
     * Sends UNREGISTER but does not unbind this connection. If sending fails, the flag stays true,
     * so a later call tries again.
     */
    public void unregisterService() {

        if (outMessengerBound != null && outMessengerBound) {
            Message msg = Message.obtain();
            msg.replyTo = inMessenger;
            msg.what = SyncMessage.UNREGISTER;

            try {
                outMessenger.send(msg);
                SLog.i("unregistration message sent: " + this);
                outMessengerBound = false;

            } catch (RemoteException e) {
                SLog.e(e);
            }

        }


    }

    /***
     *
     * Sends a message to the service. Nothing is sent when the property
     * "service.disabled" is set.
     *
     * @return true if the message was sent, false otherwise
     */
    public Boolean sendMsgToService(int what, int arg1, int arg2, Bundle data) {


        // Checked before the connection state, so a disabled service reports false even when
        // bound.
        if (CASConf.getPropertyBoolean("service.disabled", false))   {

            return false;
        }

        // Null before the first connection and again after a disconnect.
        if (outMessenger == null) {
            SLog.e("outMessanger not bound");
            return false;
        }

        Message msg = Message.obtain(); //Creates a new Message instance from the global pool
        msg.replyTo = inMessenger;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;

        if (data != null) {
            msg.setData(data);
        }

        try {
            outMessenger.send(msg);

        } catch (RemoteException e) {
            SLog.e(e);
            return false;
        }

        // messages sent
        return true;
    }

    // passes messages from the service to onMsgFromService

    private Handler incomingHandler = new Handler() {

        // Handler() takes the looper of the thread that created this binder. Replies are therefore
        // handled on that thread.
        @Override
        public void handleMessage(Message msg) {

            onMsgFromService(msg);

        }

    };

    /**
     * If sending REGISTER fails, outMessenger is still set while outMessengerBound is not.
     * sendMsgToService then still sends, and unregisterService skips sending.
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        SLog.i("service connected: " + this);
        // this will give a messenger communicating with the Handler
        outMessenger = new Messenger(service);

        // send a registration message to the service.
        Message msg = Message.obtain();
        msg.replyTo = inMessenger;
        msg.what = SyncMessage.REGISTER;

        try {
            outMessenger.send(msg);
            SLog.i("registration message sent");
            // messenger is bound to the service side
            outMessengerBound = true;

        } catch (RemoteException e) {
            SLog.e(e);
        }
    }

    public abstract void onMsgFromService(Message msg);


    /**
     * Clearing outMessenger makes sendMsgToService return false until the service connects again.
     */
    public void onServiceDisconnected(ComponentName className) {
        SLog.i("service disconected: " + this);
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        outMessengerBound = false;
        outMessenger = null;

    }

}
