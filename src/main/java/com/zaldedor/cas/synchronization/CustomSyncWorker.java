package com.zaldedor.cas.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.rest.RestManager;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.MemUtils;
import com.zaldedor.cas.utils.interfaces.SftpManager;

/**
 * This abstract class is base interface for custom functionality while
 * synchronization.
 * 
 * <p>
 * 
 * It has four methods that can be overridden/modified to in order to add
 * custom functionality:
 * <ul>
 * <li>onCreate - called when synchronization started
 * <li>onPreSync - called one/or more times before whole synchronization
 * <li>onPostSync - called one/or more times after whole synchronization
 * <li>onFinish - called when synchronization finished
 * </ul>
 * 
 * @see SyncWorker
 * 
 */
public abstract class CustomSyncWorker {

    /*
     * Argument for continueSync that aborts a paused synchronization; the
     * activity is then notified as on a timeout.
     */
    public static final int ARG_ABORT = 501;
    // Status for Monitoring and other
    private long mSizeBeforeSync = 0;
    /**
     * Always the application context when the worker is created through SynchronizationManager, so
     * holding it does not keep an activity alive.
     */
    private Context mAppContext;
    /**
     * Last answer given to continueSync; -1 means no answer yet. In checkForSyncRequirements only
     * 0 lets the sync go on, and ARG_ABORT ends a pause as if it timed out.
     */
    private int mArg = -1;
    private Object mArgObj = null;

    /**
     * Key in the "ASyncWork" preferences holding the averaged growth of the application directory
     * per sync part, in bytes.
     */
    protected static final String PREF_GROW_SIZE = "growSize";

    /**
     * Guards mIsWaiting while a sync thread is blocked in pauseSync and another thread calls
     * continueSync.
     */
    private Object mLock = new Object();
    private volatile boolean mIsWaiting = false;
    private boolean isCheckForSyncRequrements = true;
    private ISyncProgressActivity mSyncProgressActivity = null;

    /**
     * Set by setWaiting so the next pauseSync keeps the flag already set instead of forcing it to
     * true. That pauseSync clears it again.
     */
    private boolean mManualWaiting = false;

    public CustomSyncWorker(Context appContext) {
        super();
        this.mAppContext = appContext;
    }

    /**
     * Useful if any resource or related job should be initialized for whole
     * process
     * <p>
     * Called first by synchronization engine
     * 
     * @param syncRequest
     *            request for synchronization
     * @param restM
     *            rest service engine
     * @param sftpManger
     *            file manager
     * @param serviceMessanger
     *            service messenger
     */
    public void onCreate(SyncRequest syncRequest, RestManager restM,
            SftpManager sftpManger, WorkerToServiceIfc serviceMessanger) {
        // Resets the state of the previous run so that its stored answer cannot end this pause
        // early or stop this sync.
        mSizeBeforeSync = 0;
        clearArgument();
        clearArgumentObject();
        mIsWaiting = false;
        isCheckForSyncRequrements = true;
    }

    public void registerSyncProgressActivity(ISyncProgressActivity activity) {
        SLog.d("Registering[" + this + "]: " + activity);
        mSyncProgressActivity = activity;
    }

    public void unregisterSyncProgressActivity() {
        SLog.d("Unegistering[" + this + "]: " + mSyncProgressActivity);
        mSyncProgressActivity = null;
    }

    protected ISyncProgressActivity getSyncProgressActivity() {
        return mSyncProgressActivity;
    }

    /**
     * Useful for behavior before synchronization, called many time before one
     * part of synchronization. In the default implementation issues stop sync
     * state and request for activity to show dialog.
     * <p>
     * Return false if you want to break synchronization
     * 
     * @throws BusinessException
     * @throws TechnicalException
     */
    public boolean onPreSync(SyncRequest syncRequest, RestManager restM,
            SftpManager sftpManger, WorkerToServiceIfc serviceMessanger)
            throws BusinessException, TechnicalException {
        // Snapshot taken before each part; onPostSync measures that part's growth against it.
        mSizeBeforeSync = MemUtils.calculateSizeOfDirectory(CASConf
                .getApplicationDir());
        // setCheckForSyncRequrements can turn this off; onCreate turns it back on for every new
        // sync.
        if (isCheckForSyncRequrements) {
            return checkForSyncRequirements();
        }
        return true;
    }

    public void setCheckForSyncRequrements(boolean check) {
        isCheckForSyncRequrements = check;
    }

    /**
     * Shows the requirement dialog on the main thread and blocks the calling sync thread until
     * continueSync is called or two minutes pass. Returns true only if the answer was 0.
     */
    protected boolean checkForSyncRequirements() {
        final long reqSize = checkFreeSpace();
        final int batLevel = getRequiredBatteryLevel();

        // Must come before the post. Otherwise a continueSync(0) from the main thread that runs
        // before pauseSync starts would find no waiter, and pauseSync would then block until the
        // timeout.
        setWaiting(true);
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (getSyncProgressActivity() != null) {
                    getSyncProgressActivity().showRequrementDialog(reqSize,
                            batLevel);
                } else {
                    SLog.d("getSyncProgressActivity()==null");
                    // With no activity registered, answering 0 straight away lets the sync go on
                    // without waiting out the timeout.
                    continueSync(0);
                }
            }
        });

        // Timeout or ARG_ABORT stops the sync.
        if (!pauseSync()) {
            return false;
        }

        // Any answer other than 0 stops the sync.
        if (getArgument() != 0) {
            return false;
        }

        return true;
    }

    /**
     * Useful for behavior after synchronization, called after each part of
     * synchronization.
     * <p>
     * Keep in mind that it is long process and it should return as fast as
     * possible (any call to rest or other remote server is prohibited before
     * whole sync will finish).
     * <p>
     * Return false if you want to fully brake synchronization process
     * 
     * @throws BusinessException
     *             this exception will be additionally recorded
     * @throws TechnicalException
     *             this exception will be additionally recorded
     */
    public boolean onPostSync(SyncRequest syncRequest, RestManager restM,
            SftpManager sftpManger, WorkerToServiceIfc serviceMessanger)
            throws BusinessException, TechnicalException {
        long grow = MemUtils.calculateSizeOfDirectory(CASConf
                .getApplicationDir()) - mSizeBeforeSync;
        // A shrinking directory counts as no growth, so the stored average never goes negative.
        if (grow < 0) {
            grow = 0;
        }
        SharedPreferences prefs = getSharedPreferences();
        long lastGrow = prefs.getLong(PREF_GROW_SIZE, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Each new value counts half against the stored one. For example, a stored 100 and a
        // growth of 300 give 200.
        editor.putLong(PREF_GROW_SIZE, (grow + lastGrow) / 2); // AVG
        // commit writes synchronously on this sync thread before the next part runs.
        editor.commit();

        SLog.d("Application size grow: " + grow + " [bytes] last grow: "
                + lastGrow);
        return true;
    }

    /**
     * Method executed at the end of synchronization, after all pre and post
     * synchronization
     * 
     * @param syncRequest
     *            request for synchronization
     * @param restM
     *            rest service engine
     * @param sftpManger
     *            file manager
     * @param serviceMessanger
     *            service messenger
     */
    public void onFinish(SyncRequest syncRequest, RestManager restM,
            SftpManager sftpManger, WorkerToServiceIfc serviceMessanger) {
        clearArgument();
        clearArgumentObject();
    }

    /**
     * Returns the missing number of bytes, or 0 if there is enough. For example, 500 required with
     * 200 free gives 300.
     */
    public long checkFreeSpace() {
        long freeSpace;
        if (CASConf.isSDCardIsRequired()) {
            freeSpace = MemUtils.getFreeSpaceOnSDCard();
        } else {
            freeSpace = MemUtils.getFreeSpaceOnInternal();
        }

        long reqFreeSpace = getRequiredFreeSpace();
        if (reqFreeSpace > freeSpace) {
            return reqFreeSpace - freeSpace;
        }

        return 0;
    }

    public long getRequiredFreeSpace() {
        long grow = getSharedPreferences().getLong(PREF_GROW_SIZE, 0);
        // The compound assignment multiplies as float and truncates back to long, adding a 20%
        // margin: 1000 becomes 1200, and 999 becomes 1198.
        grow *= 1.20f;
        long sdcard = 0;
        if (CASConf.isSDCardIsRequired()) {
            sdcard = CASConf.getSDCardRequiredSpace();
            // The space still needed on the SD card is the configured space minus what the
            // application already occupies. It can be negative, and then max falls back to grow,
            // or to 0.
            sdcard -= MemUtils.calculateSizeOfDirectory(CASConf
                    .getApplicationDir());
        }

        return Math.max(grow, sdcard);
    }

    /**
     * Only passed to the requirement dialog; nothing here checks the battery. Subclasses may
     * override it.
     */
    public int getRequiredBatteryLevel() {
        return 50;
    }

    protected SharedPreferences getSharedPreferences() {
        return mAppContext.getSharedPreferences("ASyncWork",
                Context.MODE_PRIVATE);
    }

    /**
     * Method wait until continueSync is called. This method is for UI
     * purposes mostly. Designed to use for example this flow:
     * post('Process finished') and in unblocked thread send Info to UI about
     * 'Process finished'
     * <p>
     * Default timeout is 2 min.
     */
    protected boolean pauseSync() {
        // 1000 * 60 * 2 = 120000 ms.
        return pauseSync(1000L * 60 * 2);
    }

    /**
     * Call this before posting UI work that may call continueSync, so an answer that arrives
     * before pauseSync starts waiting is not lost.
     */
    protected void setWaiting(boolean waiting) {
        mIsWaiting = waiting;
        mManualWaiting = true;
    }

    /**
     * Method wait until continueSync is called or timeout exceeded. This
     * method is for UI purposes mostly. Designed to use for example this flow:
     * post('Process finished') and in unblocked thread send Info to UI about
     * 'Process finished'
     * 
     * @param timeout
     *            in ms. If timeout is negative this method waits without
     *            a time limit
     * @return false if pause failed because of timeout or abort, else true
     */
    protected boolean pauseSync(long timeout) {
        // The loop re-checks mIsWaiting after every wake, so only continueSync or the deadline
        // ends the pause. A timeout of 0 returns false at once unless continueSync has already
        // run.
        SLog.i("Blocking thread: " + Thread.currentThread().getName());

        long start = System.currentTimeMillis();
        long end = start + timeout;
        long waitTime = timeout;

        synchronized (mLock) {
            // Without a preceding setWaiting, the pause starts here.
            if (!mManualWaiting) {
                mIsWaiting = true;
            }
            mManualWaiting = false;
            while (mIsWaiting) {
                try {
                    if (timeout < 0) {
                        mLock.wait();
                    } else {
                        if (waitTime <= 0) {
                            mIsWaiting = false;
                            notifyTimeout();
                            return false; // we're done waiting
                        } else {
                            // Wait can be waken with other call than
                            // notifyAll...
                            mLock.wait(waitTime);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt does not end the pause; the loop goes back to waiting.
                    SLog.e(e);
                }

                // The deadline is fixed at the start, so the remaining time shrinks across
                // repeated wakes.
                if (timeout >= 0) {
                    waitTime = end - System.currentTimeMillis();
                }
            }
        }

        // Even a woken thread fails if the answer was ARG_ABORT, and the activity is told as on a
        // timeout.
        if (getArgument() == ARG_ABORT) {
            notifyTimeout();
            return false;
        } else {
            SLog.i("Unblocked thread: " + Thread.currentThread().getName());
            return true;
        }
    }

    /**
     * The activity is looked up when the runnable runs on the main thread, so unregistering it in
     * between skips the callback.
     */
    private void notifyTimeout() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (getSyncProgressActivity() != null) {
                    getSyncProgressActivity().onCustomSyncWorkerTimeout();
                }
            }
        });
    }

    protected void sendMsgToActivity(final int arg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (getSyncProgressActivity() != null) {
                    getSyncProgressActivity().onCustomSyncWorkerMsg(arg);
                }
            }
        });
    }

    /**
     * Method have to be called after pause by request (ie: by activity)
     * <p>
     * This is continuation of paused synchronization and should be called by
     * outside process some time after request for pause.
     * <p>
     * <b>WARNING:</b> Calling this method will cause to continue synchronization
     * at this position that call to pause was placed, any other thread than
     * blocked by waiting process should be taken into account. Thats can occur
     * if many thread or other procedure exists in your program and can affect
     * result of synchronization
     * <p>
     * If called when no pause was started the argument is stored but no thread
     * is woken.
     */
    public void continueSync(int arg) {
        continueSync(arg, null);
    }

    /**
     * Same as continueSync(int arg) but with custom return Object
     */
    public void continueSync(int arg, Object argObj) {
        // Stored before the wake-up so the woken thread reads this answer. It is stored even if
        // nothing is waiting, and a later pause then sees it.
        this.mArg = arg;
        this.mArgObj = argObj;

        if (!mIsWaiting) {
            return;
        }

        synchronized (mLock) {
            // Cleared under the lock so the waiting loop ends after notifyAll.
            mIsWaiting = false;
            mLock.notifyAll();
        }
    }

    protected Context getApplicationContext() {
        return mAppContext;
    }

    protected Object getArgumentObject() {
        return mArgObj;
    }

    protected void clearArgumentObject() {
        mArgObj = null;
    }

    protected void clearArgument() {
        mArg = -1;
    }

    protected int getArgument() {
        return mArg;
    }

    /**
     * This method is run when Sync detected that the current SyncRequest is
     * blacklisted. The default implementation returns true. You can override
     * it to change the normal behavior of synchronization in case of
     * blacklisted SyncRequest
     * 
     * @throws BusinessException
     *             this exception will be additionally recorded
     * @throws TechnicalException
     *             this exception will be additionally recorded
     * @return true to continue with synchronization or false to abort
     *         synchronization process
     */
    public boolean onBlacklistedSync(SyncRequest syncRequest, RestManager restM,
            SftpManager sftpManger, WorkerToServiceIfc serviceMessanger)
            throws BusinessException, TechnicalException {
        return true;
    }

}
