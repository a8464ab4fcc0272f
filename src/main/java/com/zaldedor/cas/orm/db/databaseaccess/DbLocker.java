package com.zaldedor.cas.orm.db.databaseaccess;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * In case some lock of database needed on running thread.
 */
public class DbLocker {

    /**
     * Weak references to the objects currently holding a database lock.
     **/
    private static LinkedList<WeakReference<Object>> mDbLockers = new LinkedList<WeakReference<Object>>();

    /**
     * An empty private constructor.
     */
    private DbLocker() {
        // Empty private constructor to avoid instancing of this class.
    }

    /**
     * Register a database locker.
     *
     * @param locker An object that can lock and unlock.
     */
    public static void lock(Object locker) {
        if (locker == null) {
            throw new IllegalArgumentException("Database locker cannot be null!");
        }
        // Locking the same object twice adds two entries, and one releaseLock removes both.
        mDbLockers.add(new WeakReference<Object>(locker));
    }

    /**
     * Unlock database.
     *
     * @param locker An object that will lock and unlock.
     */
    public static void releaseLock(Object locker) {
        if (locker == null) {
            throw new IllegalArgumentException("Database locker cannot be null!");
        }

        // The loop runs over a copy, so removing entries does not disturb the iteration. Entries
        // whose object has been collected are pruned only here.
        for (Object o : mDbLockers.toArray()) {
            WeakReference<Object> l = (WeakReference<Object>) o;
            if (l.get() != null) {
                if (locker == l.get()) {
                    mDbLockers.remove(l);
                }
            } else {
                mDbLockers.remove(l);
            }
        }
    }

    /**
     * Check if database is locked.
     *
     * @return True if database is locked otherwise false.
     */
    public static boolean isDatabaseIsInUsage() {
        // Entries whose object has been collected still count until the next releaseLock.
        return mDbLockers.size() != 0;
    }

    /**
     * @return string with all database lockers
     */
    public static String printLockers() {
        StringBuilder builder = new StringBuilder(300);
        for (WeakReference<Object> l : mDbLockers) {
            // An entry whose object has been collected prints as "null".
            builder.append(l.get());
            builder.append(", ");
        }
        return builder.toString();
    }
}
