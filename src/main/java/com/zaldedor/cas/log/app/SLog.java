/*
 * Routes application log calls, System.out and System.err output, and java.util.logging records
 * into one static logger that writes to Android LogCat and to a buffered log file. Each public
 * level method (i, n, w, e, c, d) checks its serenity switch and then calls log. log finds the
 * calling stack frame past filtered classes and asks registered ALogger objects for a LogMsg. It
 * then builds one prefixed line per message line and stack frame and appends the bytes to mLogFile
 * through mOut. The static initializer runs init once at class load to register filters, the
 * uncaught exception handler, stream redirection and the root java.util.logging handler.
 * setLogLevel maps a numeric level onto the serenity switches and java logging levels, while
 * packLogIfNeeded moves the file into archive_logs, zips it and prunes old archives; mBuilder and
 * mLogFile act as locks shared across these paths.
 */
package com.zaldedor.cas.log.app;

import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.util.Config;
import android.util.Log;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.LZW;
import com.zaldedor.cas.utils.MemUtils;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.date.SmopaDate;
import com.zaldedor.cas.utils.zip.ZipOutput;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class SLog {
    /**
     * Upper bound on zip archives kept by removeOldLogs; with 8 archives present, the 3 that sort
     * first are deleted.
     */
    private static final int MAX_LOG_FILE_COUNT = 5;
    /**
     * Size in bytes above which packLogIfNeeded archives the current file even when force is
     * false.
     */
    private static final long MAX_LOG_FILE_SIZE = 5000000L;

    public static Boolean DISABLE_ERRORS_IN_SYNC = false;
    public static Boolean DISABLE_SFTP = false;

    /**
     * Numeric levels accepted by setLogLevel(int), which maps each one to a fixed set of enabled
     * serenities and a java.util.logging level; LOG_LEVEL_DEBUG enables all six serenities.
     */
    public static final int LOG_LEVEL_NONE = 0;
    public static final int LOG_LEVEL_ADULT = 1;
    public static final int LOG_LEVEL_CRITICAL = 2;
    public static final int LOG_LEVEL_ERROR = 3;
    public static final int LOG_LEVEL_LOW = 4;
    public static final int LOG_LEVEL_MEDIUM = 5;
    public static final int LOG_LEVEL_HIGH = 6;
    public static final int LOG_LEVEL_DEBUG = 7;

    /**
     * Serenity characters are written into each file line right after the date and passed to
     * logLogCat, where they pick the LogCat priority.
     */
    public static final char SERENITY_INFO = 'I';/*
                                                 * 1-Information messages Server
												 * Received/Responses
												 */
    public static final char SERENITY_NOTICE = 'N';/*
                                                     * 2-other Notices
													 * good/bad http response
													 */
    public static final char SERENITY_WARNING = 'W';/*
                                                     * 3-Warning Exceptions
													 * Data invalid
													 */
    public static final char SERENITY_ERROR = 'E';/*
                                                   * 4- errors with code
												   * syntax/Argument/Security(
												   * unauthorized call)
												   * Exception Exceptions
												   */
    public static final char SERENITY_CRITICAL = 'C';/*
                                                       * 5- Critical Error App
													   * Closing finally Handlers
													   */
    public static final char SERENITY_DEBUG = 'D';/* 6- debug */

    // Controllers switchers;
    public static boolean serenityInfoEnabled = true;
    /**
     * Each switch gates its level's public methods before log is reached; setLogLevel rewrites all
     * of them together and updateJavaLoggersLevel reads them to adjust the java.util.logging
     * levels.
     */
    public static boolean serenityNoticeEnabled = true;
    public static boolean serenityWarningEnabled = true;
    public static boolean serenityErrorEnabled = true;
    public static boolean serenityCriticalEnabled = true;
    public static boolean serenityDebugEnabled = true;

    /**
     * When false, log skips LogCat output and internal file errors are not reported to LogCat;
     * setLogLevel(LOG_LEVEL_NONE) clears it, and the other levels do not set it back, only
     * setLogCatEnabled does.
     */
    private static boolean isLogCatOn = true;

    /**
     * Current log file; it also serves as the monitor guarding mOut in writeContentToFile, close,
     * clearLog and packLogIfNeeded.
     */
    private static File mLogFile;

    /**
     * Starts at LOG_LEVEL_DEBUG to match the initial all-true switches, so an early
     * setLogLevel(LOG_LEVEL_DEBUG) returns at once.
     */
    private static int mLogLevel = LOG_LEVEL_DEBUG;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("");
    /**
     * Shared builder reused by log, logLogCat and SLogHandler; it is also the lock that keeps
     * their formatting from interleaving.
     */
    private static StringBuilder mBuilder = new StringBuilder(500);

    /**
     * Written after the serenity character in every file line and used in archive file names; set
     * by setPersonalInfo.
     */
    private static long mDeviceId = 0;
    private static String mUser = "none";
    private static String mUserId = "0";
    private static String mApplication;
    /**
     * Cached tail appended to every file line, holding a quote, the application name, user, user
     * id and a newline; updateSufflix rebuilds it whenever those values are changed through
     * initContext or setPersonalInfo.
     */
    private static char[] mSufflix = new char[] {};
    /**
     * Scanned in insertion order by getLogMsg; the first logger whose package prefixes the sender
     * class and that returns a non-null LogMsg decides the error code and user message.
     */
    private static ArrayList<ALogger> mLoggers = new ArrayList<ALogger>();
    /**
     * Exact class names skipped by findSender, so the recorded sender is the code that called the
     * logging path rather than a class inside it.
     */
    private static ArrayList<String> classFilter = new ArrayList<String>();
    /**
     * Opened lazily by writeContentToFile and set back to null by close, clearLog and
     * packLogIfNeeded; null means the next write reopens the file, appending when it exists.
     */
    private static BufferedOutputStream mOut = null;
    /**
     * Handler that was installed before init replaced it; the replacement forwards each crash to
     * it after logging.
     */
    private static Thread.UncaughtExceptionHandler mDefaultCatcher;
    /**
     * Level given to every java.util.logging logger and to the root handler; setLogLevel changes
     * it per level.
     */
    private static Level mJavaLogLevel = Level.ALL;

    /**
     * True when mLogFile lies under external storage, which makes writeContentToFile open the file
     * only while that storage is mounted.
     */
    private static boolean mLogOnSdCard = false;

    private static Boolean mPrintVersionInfo = false;
    private static Boolean mPrintVersionInfoInCall = false;
    /**
     * Per-thread flag set while log builds and writes a file entry; any log call on the same
     * thread in that window, such as one raised through the redirected System.out, returns at once
     * instead of recursing.
     */
    private static final ThreadLocal<Boolean> isCalling = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    static {
        // Any throwable from init is reported to LogCat only, so the class still loads even when
        // setup stops partway.
        try {
            init();
        } catch (Throwable t) {
            Log.e("SLog", "init(): ", t);
        }
    }

    private SLog() {
    }

    /**
     * Filters are registered first because the d and e calls later in this method already go
     * through findSender and must skip these classes.
     */
    private static void init() {
        // These classes sit on the stack between the real caller and log when output arrives
        // through the redirected streams, java.util.logging or ORMLite, so they are filtered out
        // of sender detection.
        addClassFilter(SLog.class);
        addClassFilter(SLogHandler.class);
        addClassFilter(Logger.class);
        addClassFilter(OutputStreamLog.class);
        addClassFilter(PrintStream.class);
        addClassFilter(SLogClassLoader.class);

        addClassFilter(com.j256.ormlite.logger.Logger.class);

        // Registered by name, which avoids referencing or loading the handler classes themselves.
        addClassFilter("java.util.logging.ConsoleHandler");
        addClassFilter("java.util.logging.FileHandler");
        addClassFilter("java.util.logging.MemoryHandler");
        addClassFilter("java.util.logging.SocketHandler");
        addClassFilter("java.util.logging.StreamHandler");

        addClassFilter("org.apache.commons.logging.impl.Jdk14Logger");
        // Captured before the replacement is installed so the new handler can chain to it.
        mDefaultCatcher = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Logs the crash as critical, then close flushes the buffered stream so the entry
                // reaches the file before the previous handler runs.
                SLog.c("!!! UNAUGHET EXEPTION - FORCE CLOSE !!!", ex);
                SLog.close();
                mDefaultCatcher.uncaughtException(thread, ex);
            }
        });

        // Opens the log file early when an application context is already known; otherwise log
        // does it on its first call once a context exists.
        if (CASConf.getAppContext() != null) {
            initContext(CASConf.getAppContext(), CASConf.getApplicationDir());
            SmopaVersion.printVersionToLog();
        }

        // From here on, text printed to System.err becomes e entries and System.out becomes i
        // entries, one entry per newline or per array write.
        System.setErr(new PrintStream(new OutputStreamLog(true)));
        System.setOut(new PrintStream(new OutputStreamLog(false)));
        // Builds the line tail from the current values, which may still be the defaults "none" and
        // "0".
        updateSufflix();
        updateJavaLoggersLevel();
        // Replaces all root handlers with one SLogHandler, so java.util.logging records go through
        // SLog instead of their default output.
        resetRootHandler(new SLogHandler());

        // Reflectively replaces a static field named loader in each nested class of ClassLoader
        // with an SLogClassLoader; a failure for one class is logged and the loop continues.
        try {
            // Go through the nested classes declared in java.lang.ClassLoader
            for (Class<?> clz : ClassLoader.class.getDeclaredClasses()) {
                d("ClassLoader sub class: " + clz);
                // We now try to access the private static member "loader".
                // If it fails we simply print the error.
                try {
                    Field loaderF = clz.getDeclaredField("loader");
                    loaderF.setAccessible(true);
                    loaderF.set(null, new SLogClassLoader());
                } catch (Throwable t) {
                    SLog.e(t);
                }
            }

        } catch (Throwable t) {
            SLog.e(t);
        }

        d("New ClassLoader: " + ClassLoader.getSystemClassLoader());
        // Climbs to the topmost thread group so the enumeration below covers every thread
        // reachable from it.
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup parentGroup;
        while ((parentGroup = rootGroup.getParent()) != null) {
            rootGroup = parentGroup;
        }

        // activeCount is only an estimate, so the array is doubled until enumerate fills less than
        // its length; for example, 12 active threads filling all 12 slots trigger a retry with 24.
        Thread[] threads = new Thread[rootGroup.activeCount()];
        while (rootGroup.enumerate(threads, true) == threads.length) {
            threads = new Thread[threads.length * 2];
        }

        // Slots past the enumerated count stay null, which is why each entry is checked before its
        // context loader is set.
        for (Thread t : threads) {
            d("Setting ClassLoader for thread: " + t + " : " + ClassLoader.getSystemClassLoader());
            if (t != null) {
                t.setContextClassLoader(ClassLoader.getSystemClassLoader());
            }
        }

        // Debug entries that record whether class and resource lookup still work after the loader
        // change.
        d("Loaded test class: " + LZW.class);

        try {
            d("Loaded test class: " + ClassLoader.getSystemClassLoader().getResource("com.zaldedor.cas.utils.JSchLogger"));
        } catch (Throwable t) {
            SLog.e(t);
        }

        // Reflectively sets android.util.Config flags to true; all assignments share one try, so
        // the first failing field skips the rest and is logged.
        try {

            Field f = Config.class.getDeclaredField("LOGD");
            f.setAccessible(true);
            f.setBoolean(null, true);

            f = Config.class.getDeclaredField("");
            f.setAccessible(true);
            f.setBoolean(null, true);

            f = Config.class.getDeclaredField("PROFILE");
            f.setAccessible(true);
            f.setBoolean(null, true);

            f = Config.class.getDeclaredField("DEBUG");
            f.setAccessible(true);
            f.setBoolean(null, true);

            f = Config.class.getDeclaredField("RELEASE");
            f.setAccessible(true);
            f.setBoolean(null, true);

        } catch (Throwable t) {
            SLog.e(t);
        }

        // Runs the intToAscii check, which writes straight to LogCat rather than through SLog.
        test();
    }

    /**
     * Writes 48 into bytes 3 to 6 of a ten-byte array and dumps the return value and every byte to
     * LogCat; the trace gives bytes 3 to 6 as the ASCII codes of 0, 0, 4, 8 and a return value of
     * 2.
     */
    private static void test() {

        int number = 48;
        byte[] arr = new byte[10];
        Log.e("TEST", "Number: " + number);

        Log.e("TEST", "" + intToAscii(number, arr, 3, 4));

        for (int i = 0; i < arr.length; i++) {
            Log.e("TEST", "arr[" + i + "]: " + arr[i]);
        }
    }

    /**
     * Writes the digits of number right-aligned and zero-padded into buf positions offset to
     * offset+length-1 and returns offset-1, or -1 for a null buffer, negative offset, non-positive
     * length or too short a buffer. No sign is written, and digits that do not fit are dropped
     * from the left: 12345 with length 3 gives 345.
     */
    private static int intToAscii(long number, byte[] buf, int offset, int length) {

        if (null == buf || offset < 0 || length < 1 || buf.length < (offset + length)) {
            return -1;
        }

        int charPos = offset + length;
        int index = 0;

        // Working on the negative value also covers Long.MIN_VALUE, whose positive counterpart
        // does not fit in a long; remainders are then zero or negative and get negated.
        if (number > 0)
            number = -number;

        // Fills from the rightmost position leftwards; once number reaches zero the remaining
        // positions get '0'. For 48 with offset 3 and length 4, positions 6, 5, 4, 3 get 8, 4, 0,
        // 0.
        while (--charPos >= offset) {
            if (0 != number) {
                index = (int) -(number % 10);
                number /= 10;
            } else
                index = 0;

            buf[charPos] = (byte) ('0' + index);
        }

        return charPos;
    }

    /**
     * Line-collecting stream behind the redirected System.out and System.err; each completed piece
     * of text becomes one i or e call tagged with the stream it came from.
     */
    private static class OutputStreamLog extends OutputStream {
        boolean err;
        StringBuilder builder = new StringBuilder(256);

        public OutputStreamLog(boolean err) {
            super();
            this.err = err;
            // Only the first entry carries this initial marker; flush replaces it with the Out or
            // Err tag for later entries.
            builder.append("OSLog[");
        }

        @Override
        public void write(int oneByte) throws IOException {
            // Single-byte writes are collected until a newline, with each byte taken as one char,
            // so multi-byte characters arrive split.
            if (oneByte == '\n')
                flush();
            else
                builder.append((char) oneByte);
        }

        /**
         * Array writes log their content at once, including any embedded newlines, instead of
         * waiting for a line end.
         */
        @Override
        public void write(byte[] buffer) throws IOException {
            builder.append(new String(buffer));
            flush();
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            builder.append(new String(buffer, offset, count));
            flush();
        }

        /**
         * Also reached when a PrintStream flush is passed through, so an entry holding only the
         * tag can appear when nothing was written since the last one; entries raised while log is
         * already running on this thread are dropped by isCalling.
         */
        @Override
        public void flush() throws IOException {
            if (err)
                e(builder.toString());
            else
                i(builder.toString());

            builder.setLength(0);
            if (err)
                builder.append("OSLog[Err]: ");
            else
                builder.append("OSLog[Out]: ");
        }
    }

    /**
     * Rewrites the private int value of the standard Level constants by reflection: an enabled
     * serenity sets its levels to -100, and a disabled one sets a fixed value such as 1000 for
     * SEVERE. Then every registered logger receives mJavaLogLevel and forwards to its parent
     * handlers, ending at the root SLogHandler.
     */
    public static void updateJavaLoggersLevel() {

        try {
            Field value = Level.class.getDeclaredField("value");
            value.setAccessible(true);

            // -100 lies below all of the fixed values used here, so records at an enabled level
            // pass thresholds expressed with those unchanged values.
            int level = -100;

            value.setInt(Level.SEVERE, serenityErrorEnabled ? level : 1000);
            value.setInt(Level.WARNING, serenityWarningEnabled ? level : 900);
            value.setInt(Level.INFO, serenityInfoEnabled ? level : 800);
            value.setInt(Level.CONFIG, serenityDebugEnabled ? level : 700);
            value.setInt(Level.FINE, serenityDebugEnabled ? level : 500);
            value.setInt(Level.FINER, serenityDebugEnabled ? level : 400);
            value.setInt(Level.FINEST, serenityDebugEnabled ? level : 400);
        } catch (Throwable t) {
            // When the field cannot be found or set, the Level values stay as they were and only
            // the logger loop below runs.
            if (isLogCatOn)
                Log.e("SLog", "", t);
        }

        Enumeration<String> list = LogManager.getLogManager().getLoggerNames();
        while (list.hasMoreElements()) {
            String logger = list.nextElement();
            Logger l = Logger.getLogger(logger);
            if (isLogCatOn)
                Log.d("SLog", "Logger: " + logger);

            // Makes each named logger hand its records up to the root handlers installed by
            // resetRootHandler.
            l.setLevel(mJavaLogLevel);
            l.setUseParentHandlers(true);
        }
    }

    /**
     * Removes every handler from the root logger and installs the given ones at mJavaLogLevel, so
     * records are no longer also printed by the previous handlers.
     */
    private static void resetRootHandler(final Handler... h) {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        for (Handler handler : handlers) {
            rootLogger.removeHandler(handler);
        }

        for (Handler handler : h) {
            handler.setLevel(mJavaLogLevel);
            LogManager.getLogManager().getLogger("").addHandler(handler);
        }
    }

    /**
     * Root java.util.logging handler that turns each record into an SLog call; close and flush do
     * nothing because SLog manages the file itself.
     */
    private static class SLogHandler extends Handler {

        @Override
        public void close() {

        }

        @Override
        public void flush() {

        }

        @Override
        public void publish(LogRecord record) {
            try {
                Level level = record.getLevel();
                String msg = null;
                // The text is built under the shared builder's lock and copied out before calling
                // SLog, because log takes the same lock and reuses the same builder.
                synchronized (mBuilder) {
                    mBuilder.setLength(0);
                    mBuilder.append("System[");
                    mBuilder.append(record.getLoggerName());
                    mBuilder.append("]: ");
                    mBuilder.append(record.getMessage());
                    msg = mBuilder.toString();
                }

                // Compares against the Level constants by identity: SEVERE, WARNING and INFO map
                // to e, w and i, and all other levels, custom ones included, map to d.
                if (level == Level.SEVERE) {
                    SLog.e(msg, record.getThrown());
                } else if (level == Level.WARNING) {
                    SLog.w(msg, record.getThrown());
                } else if (level == Level.INFO) {
                    SLog.i(msg, record.getThrown());
                } else {
                    SLog.d(msg, record.getThrown());
                }
            } catch (RuntimeException e) {
                e("Error logging message.", e);
            }
        }

    }

    public static int getLogLevel() {
        return mLogLevel;
    }

    /**
     * use this method to add a class filter to exclude from sender but to be
     * careful not to exclude all STACK elements
     *
     * @param clz
     */
    public static void addClassFilter(Class<?> clz) {
        String className = clz.getName();

        // Duplicates are ignored; findSender compares exact class names, so nested and anonymous
        // classes need their own entries.
        if (!classFilter.contains(className)) {
            classFilter.add(className);
        }
    }

    /**
     * Name-based variant for classes that are not referenced directly, as used for the handler
     * classes in init.
     */
    public static void addClassFilter(String className) {
        if (!classFilter.contains(className)) {
            classFilter.add(className);
        }
    }

    /**
     * Ignores a null context; otherwise stores the context in CASConf if none is set, points the
     * log file at the chosen directory and takes the package name as the application name when
     * none was set before. Ends by rebuilding the line tail with that name.
     */
    public static void initContext(Context context, File applicationDir) {

        if (context == null) {
            return;
        }

        if (CASConf.getAppContext() == null) {
            CASConf.setAppContext(context);
        }

        // When a file is already set, switching happens under its lock so a concurrent write does
        // not meet a half-closed stream.
        if (mLogFile != null) {
            synchronized (mLogFile) {
                updateLogFile(context, applicationDir);
            }
        } else {
            updateLogFile(context, applicationDir);
        }


        // A name given earlier through setApplicationName is kept, since it is not overwritten
        // here.
        if (mApplication == null) {
            mApplication = context.getPackageName();
        }

        updateSufflix();
    }

    /**
     * Uses the internal files directory when the smopa.log.always.on.internal property is true,
     * otherwise applicationDir, and names the file smopa.log there; a null directory leaves the
     * current file unchanged. When the path differs from the current file, the open stream is
     * closed and the old file is copied to the new path and deleted, but only while external
     * storage is mounted.
     */
    private static void updateLogFile(Context context, File applicationDir) {


        File dir = null;
        if (CASConf.getPropertyBoolean("smopa.log.always.on.internal", false)) {
            dir = context.getFilesDir();
        } else {
            CASConf.setAppContext(context);
            dir = applicationDir;
        }

        if (dir == null) {
            return;
        }

        File tmp = new File(dir, "smopa.log");

        // An unchanged path needs no stream closing or copying.
        if (mLogFile != null) {
            if (!mLogFile.getAbsolutePath().equals(tmp.getAbsolutePath())) {
                close();
                if (mLogFile.exists()) {
                    try {
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            MemUtils.copyFile(mLogFile, tmp, true);
                            mLogFile.delete();
                        }

                    } catch (TechnicalException e) {
                        SLog.e(e);
                    }
                }
            }
        }

        // Decides by path prefix whether later writes depend on the external storage state.
        if (tmp.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            mLogOnSdCard = true;
        } else {
            mLogOnSdCard = false;
        }
        mLogFile = tmp;
    }

    /**
     * A null user resets the id and name to "0" and "none"; otherwise the username is used,
     * falling back to the first name when it is null. The new values appear in lines logged after
     * updateSufflix runs.
     */
    public static void setPersonalInfo(final CasUser user, final long deviceId) {

        if (user == null) {
            mUserId = "0";
            mUser = "none";
        } else {
            mUserId = user.getServerId();
            mUser = user.getUsername();
            if (mUser == null) {
                mUser = user.getFirstName();
            }
        }
        mDeviceId = deviceId;
        updateSufflix();
    }

    /**
     * For application app, user u1 and id 12 the tail becomes a quote, space, "app u1 12" and a
     * newline; a null value appears as the text null, since StringBuffer appends null that way.
     */
    private static void updateSufflix() {
        StringBuffer builder = new StringBuffer(100);
        builder.append("\" ");
        builder.append(mApplication);
        builder.append(' ');
        builder.append(mUser);
        builder.append(' ');
        builder.append(mUserId);
        builder.append('\n');

        mSufflix = builder.toString().toCharArray();
    }

    /**
     * Returns true if LogCat enabled false else..
     *
     * @return
     */
    public static boolean isLogCatEnabled() {
        return isLogCatOn;
    }

    /**
     * Turn on/Off logging in Android LogCat
     *
     * @param isLogCatEnabled Boolean that indicates if LogCat enabled
     */
    public static void setLogCatEnabled(boolean isLogCatEnabled) {
        // The same flag is cleared by setLogLevel(LOG_LEVEL_NONE) and can be set again only here.
        isLogCatOn = isLogCatEnabled;
    }

    /**
     * add a logger to the Logger list
     *
     * @param logger ALogger To log to
     */
    public static void addLogger(ALogger logger) {
        // Duplicates are kept, and loggers added earlier take precedence in getLogMsg.
        mLoggers.add(logger);
    }

    /**
     * Set the log level
     *
     * @param level String LogLevel value possible values (none, adult, critical,
     *            error, medium, debug ) If the value is not valid
     *            default to debug Not case sensitive
     */
    public static void setLogLevel(String level) {
        // Null and unrecognised names fall back to debug and then log a warning, which appears
        // because switching to debug has already enabled warnings.
        if (level == null) {
            setLogLevel(LOG_LEVEL_DEBUG);
            w("WRONG LOG LEVEL is null. Setting To Debug");
            return;
        }

        // Matching ignores case; no name maps to LOG_LEVEL_HIGH, which is reachable only through
        // the int overload.
        if ("none".equalsIgnoreCase(level))
            setLogLevel(LOG_LEVEL_NONE);
        else if ("adult".equalsIgnoreCase(level))
            setLogLevel(LOG_LEVEL_ADULT);
        else if ("critical".equalsIgnoreCase(level))
            setLogLevel(LOG_LEVEL_CRITICAL);
        else if ("error".equalsIgnoreCase(level))
            setLogLevel(LOG_LEVEL_ERROR);
        else if ("".equalsIgnoreCase(level))
            setLogLevel(LOG_LEVEL_LOW);
        else if ("medium".equalsIgnoreCase(level))
            setLogLevel(LOG_LEVEL_MEDIUM);
        else if ("debug".equalsIgnoreCase(level))
            setLogLevel(LOG_LEVEL_DEBUG);
        else {
            setLogLevel(LOG_LEVEL_DEBUG);
            w("WRONG LOG LEVEL is " + level + ". Setting To Debug");
        }
        return;
    }

    /**
     * Set the log level
     *
     * @param loglevel int LogLevel value; unknown values leave the enabled
     *            serenities unchanged
     */
    public static void setLogLevel(int loglevel) {

        // Repeating the current level does nothing, so updateJavaLoggersLevel is not re-run
        // either.
        if (loglevel == mLogLevel)
            return;

        String logTxt;

        // Every known case sets all six switches and the java level together, so none keeps a
        // value from the previous level.
        switch (loglevel) {
            case LOG_LEVEL_NONE:{
                mJavaLogLevel = Level.OFF;
                serenityCriticalEnabled = false;
                serenityDebugEnabled = false;
                serenityErrorEnabled = false;
                serenityInfoEnabled = false;
                serenityNoticeEnabled = false;
                serenityWarningEnabled = false;
                logTxt = "LOG_LEVEL_NONE";
                isLogCatOn = false;
                break;
            }
            case LOG_LEVEL_ADULT:{
                mJavaLogLevel = Level.INFO;
                serenityInfoEnabled = true;
                serenityCriticalEnabled = false;
                serenityDebugEnabled = false;
                serenityErrorEnabled = false;
                serenityNoticeEnabled = false;
                serenityWarningEnabled = false;
                logTxt = "LOG_LEVEL_ADULT";
                break;
            }
            case LOG_LEVEL_CRITICAL:{
                mJavaLogLevel = Level.SEVERE;
                serenityCriticalEnabled = true;
                serenityDebugEnabled = false;
                serenityErrorEnabled = false;
                serenityInfoEnabled = false;
                serenityNoticeEnabled = false;
                serenityWarningEnabled = false;
                logTxt = "LOG_LEVEL_CRITICAL";
                break;
            }
            case LOG_LEVEL_ERROR:{
                mJavaLogLevel = Level.SEVERE;
                serenityCriticalEnabled = true;
                serenityErrorEnabled = true;
                serenityDebugEnabled = false;
                serenityInfoEnabled = false;
                serenityNoticeEnabled = false;
                serenityWarningEnabled = false;
                logTxt = "LOG_LEVEL_ERROR";
                break;
            }
            case LOG_LEVEL_LOW:{
                mJavaLogLevel = Level.FINE;
                serenityCriticalEnabled = true;
                serenityErrorEnabled = true;
                serenityNoticeEnabled = true;
                serenityDebugEnabled = false;
                serenityInfoEnabled = false;
                serenityWarningEnabled = false;
                logTxt = "LOG_LEVEL_LOW";
                break;
            }
            case LOG_LEVEL_MEDIUM:{
                mJavaLogLevel = Level.FINER;
                serenityCriticalEnabled = true;
                serenityErrorEnabled = true;
                serenityNoticeEnabled = true;
                serenityWarningEnabled = true;
                serenityDebugEnabled = false;
                serenityInfoEnabled = false;
                logTxt = "LOG_LEVEL_MEDIUM";
                break;
            }
            case LOG_LEVEL_HIGH:{
                mJavaLogLevel = Level.FINEST;
                serenityCriticalEnabled = true;
                serenityErrorEnabled = true;
                serenityInfoEnabled = true;
                serenityNoticeEnabled = true;
                serenityWarningEnabled = true;
                serenityDebugEnabled = false;
                logTxt = "LOG_LEVEL_HIGH";
                break;
            }
            case LOG_LEVEL_DEBUG:{
                mJavaLogLevel = Level.ALL;
                serenityCriticalEnabled = true;
                serenityDebugEnabled = true;
                serenityErrorEnabled = true;
                serenityInfoEnabled = true;
                serenityNoticeEnabled = true;
                serenityWarningEnabled = true;
                logTxt = "LOG_LEVEL_DEBUG";
                break;
            }
            // An unknown number leaves the switches and java level as they were, yet is still
            // announced and stored in mLogLevel.
            default:{
                logTxt = "Wrong log level: " + loglevel;
            }
        }

        // Applied before the announcement so the change message obeys the new switches; it is
        // dropped at NONE, ADULT, CRITICAL and ERROR, where notices are off.
        updateJavaLoggersLevel();
        n("Changed log level to: " + logTxt);

        // Stored last, so the early return above compares against the level that was fully applied
        // before this call.
        mLogLevel = loglevel;
    }

    /**
     * this function must be called to set an Application Name, it will be used
     * with each log message
     *
     * @param application String Application Name
     */
    public static void setApplicationName(String application) {
        // Rejects null; the name is also handed to SmopaVersion in lower case as the short name
        // used as the LogCat tag.
        if (application == null)
            throw new IllegalArgumentException("Application Name cannot be null");

        // Goes through the redirected System.out, so it becomes an info entry.
        System.out.println("Application name: " + application);

        // The line tail keeps the previous name until updateSufflix runs again, for example
        // through initContext or setPersonalInfo.
        mApplication = application;

        SmopaVersion.setApplicationShortName(application.toLowerCase());
    }

    /**
     * Every level overload from here on follows the same pattern: check its serenity switch, then
     * call log with the message, the throwable or both, passing null for the missing part.
     */
    public static void i(final Throwable t) {
        if (serenityInfoEnabled) {
            log(SERENITY_INFO, null, t);
        }
    }

    public static void n(Throwable t) {
        if (serenityNoticeEnabled) {
            log(SERENITY_NOTICE, null, t);
        }
    }

    public static void w(final Throwable t) {
        if (serenityWarningEnabled) {
            log(SERENITY_WARNING, null, t);
        }
    }

    public static void e(final Throwable t) {
        if (serenityErrorEnabled) {
            log(SERENITY_ERROR, null, t);
        }
    }

    public static void c(final Throwable t) {
        if (serenityCriticalEnabled) {
            log(SERENITY_CRITICAL, null, t);
        }
    }

    public static void d(final Throwable t) {
        if (serenityDebugEnabled) {
            log(SERENITY_DEBUG, null, t);
        }
    }

    public static void i(final String msg) {
        if (serenityInfoEnabled) {
            log(SERENITY_INFO, msg, null);

        }
    }

    public static void n(String msg) {
        if (serenityNoticeEnabled) {
            log(SERENITY_NOTICE, msg, null);

        }
    }

    public static void w(final String msg) {
        if (serenityWarningEnabled) {
            log(SERENITY_WARNING, msg, null);

        }
    }

    public static void e(final String msg) {
        if (serenityErrorEnabled) {
            log(SERENITY_ERROR, msg, null);

        }
    }

    public static void c(final String msg) {
        if (serenityCriticalEnabled) {
            log(SERENITY_CRITICAL, msg, null);

        }
    }

    public static void d(final String msg) {
        if (serenityDebugEnabled) {
            log(SERENITY_DEBUG, msg, null);

        }
    }

    public static void i(final String msg, final Throwable t) {
        if (serenityInfoEnabled) {
            log(SERENITY_INFO, msg, t);

        }
    }

    public static void n(String devMsg, Throwable t) {
        if (serenityNoticeEnabled) {
            log(SERENITY_NOTICE, devMsg, t);

        }
    }

    public static void w(final String devMsg, final Throwable t) {
        if (serenityWarningEnabled) {
            log(SERENITY_WARNING, devMsg, t);

        }
    }

    public static void e(final String devMsg, final Throwable t) {
        if (serenityErrorEnabled) {
            log(SERENITY_ERROR, devMsg, t);

        }
    }

    public static void c(final String devMsg, final Throwable t) {
        if (serenityCriticalEnabled) {
            log(SERENITY_CRITICAL, devMsg, t);

        }
    }

    public static void d(String devMsg, Throwable t) {
        if (serenityDebugEnabled) {
            log(SERENITY_DEBUG, devMsg, t);

        }
    }

    /**
     * Common path for all levels: returns if this thread is already inside log, lazily sets up the
     * file, resolves the sender and an optional LogMsg, writes to LogCat, then assembles the file
     * entry and writes it.
     */
    private static void log(char serenity, String msg, Throwable t) {

        if (isCalling.get()) {
            return; // prevent infinite loop...
        }

        // Lazy setup for the case where the class was loaded before an application context was
        // available.
        if (mLogFile == null && CASConf.getAppContext() != null) {
            initContext(CASConf.getAppContext(), CASConf.getApplicationDir());
        }

        // Element 0 is the first non-filtered caller and element 1 its caller, as getLogMsg and
        // formatSender expect.
        StackTraceElement[] sender = findSender();
        LogMsg logMsg = getLogMsg(sender, serenity, msg, t);

        int errorCode = 0;
        String userMsg = null;
        if (logMsg != null) {
            errorCode = logMsg.getErrorCode();
            userMsg = logMsg.getUserMsg();
        }
        // With no code supplied by a matching ALogger, the value from ALogger.composeLogCode(2, 1,
        // 1) is used.
        if (errorCode == 0) {
            errorCode = ALogger.composeLogCode(2, 1, 1);
        }

        String d = DATE_FORMAT.format(new Date());

        if (isLogCatOn) {
            // When the sender's file name equals a fixed name, ignoring case, LogCat gets the bare
            // message; otherwise it is prefixed with file name and line number.
            if ("Zaldedor".equalsIgnoreCase(sender[0].getFileName())) {
                logLogCat(SmopaVersion.getApplicationShortName(), serenity, msg, t);
            } else {
                logLogCat(SmopaVersion.getApplicationShortName(), serenity,
                        "" + sender[0].getFileName() + ":" + sender[0].getLineNumber() + "):   \t" + msg, t);
            }
        }

        // The file entry is built under mBuilder with isCalling set, so log calls triggered while
        // formatting or writing on this thread are dropped; finally clears the flag even when a
        // step throws.
        synchronized (mBuilder) {
            isCalling.set(true);
            try {
                StringBuilder builder = mBuilder;
                builder.setLength(0);
                builder.append(d);
                builder.append(' ');
                builder.append(serenity);
                builder.append(' ');
                builder.append(mDeviceId);
                builder.append(' ');
                builder.append(errorCode);
                builder.append(" [");

                // The prefix of date, serenity, device id, error code and opening bracket is
                // copied out so every output line of this entry can start with it.
                int len = builder.length();
                char[] prefix = new char[len];
                builder.getChars(0, len, prefix, 0);

                builder.setLength(0);
                builder.append(new char[] {});
                if (userMsg != null)
                    builder.append(userMsg);

                // The suffix is the optional user message followed by mSufflix, copied out so
                // every line can end with it.
                builder.append(mSufflix);
                len = builder.length();
                char[] sufflix = new char[len];
                builder.getChars(0, len, sufflix, 0);

                builder.setLength(0);
                builder.append(prefix);

                // The first line holds prefix, sender description and suffix.
                formatSender(builder, sender);
                builder.append(sufflix);

                // A null or empty message adds no message lines.
                int msgLen = msg != null ? msg.length() : -1;

                if (msgLen > 0) {
                    int start = 0;
                    int end = 0;
                    // Each newline-separated segment becomes its own line; an empty segment keeps
                    // only prefix and suffix. For "a\n\nb" the lines are a, an empty line, then b,
                    // and a trailing newline adds no extra line.
                    while (start < msgLen && (end = msg.indexOf('\n', start)) != -1) {
                        builder.append(prefix);
                        if (start < end) {
                            builder.append(msg, start, end);
                        }
                        builder.append(sufflix);
                        start = end + 1;
                    }

                    if (start < msgLen) {
                        builder.append(prefix);
                        builder.append(msg, start, msgLen);
                        builder.append(sufflix);
                    }
                }

                boolean fristStackTrace = true;

                // print version name
                if (t != null) {
                    builder.append(prefix);
                    builder.append("AppVersion: ");
                    builder.append(SmopaVersion.getVersionName());
                    builder.append(sufflix);
                }

                while (t != null) {
                    builder.append(prefix);
                    if (fristStackTrace) {
                        fristStackTrace = false;
                    } else {
                        builder.append(new char[] {});
                    }
                    builder.append(t.getClass().getName());
                    builder.append(new char[] {});

                    String sMsg = t.getMessage();
                    if (sMsg != null) {
                        builder.append(sMsg);
                    }

                    builder.append(sufflix);
                    for (StackTraceElement s : t.getStackTrace()) {
                        builder.append(prefix);
                        formatStackTraceElement(builder, s);
                        builder.append(sufflix);
                    }
                    t = t.getCause();
                }

                // Each char is cut to its low byte, so characters above U+00FF are not kept as
                // written.
                byte[] buffer = stringToBytesASCI(builder);

                synchronized (mPrintVersionInfo) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        mPrintVersionInfo = mLogFile != null && !mLogFile.exists() && mLogFile.canWrite();

                    } else {
                        mPrintVersionInfo = false;
                    }
                }

                writeContentToFile(buffer, buffer.length);
            } finally {
                isCalling.set(false);
            }
        }

        synchronized (mPrintVersionInfo) {
            if (mPrintVersionInfo && !mPrintVersionInfoInCall) {

                mPrintVersionInfo = false;
                mPrintVersionInfoInCall = true;

                SmopaVersion.printVersionToLog();
                close();

                mPrintVersionInfoInCall = false;
            }
        }
    }

    /**
     * Narrowing copy from chars to bytes; each output byte is the low eight bits of one char, so
     * the byte count equals the char count.
     */
    private static byte[] stringToBytesASCI(StringBuilder str) {
        int len = str.length();
        char[] c = new char[len];
        str.getChars(0, len, c, 0);

        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) c[i];
        }
        return b;
    }

    /**
     * Writes the caller's caller as file name without extension, underscore and line, for example
     * Foo_42, then the direct caller as class.method(file:line); a null sender writes a fixed
     * placeholder instead.
     */
    private static void formatSender(StringBuilder builder, StackTraceElement[] sender) {
        if (sender == null) {
            builder.append("Sender: SLog");
            return;
        }
        builder.append(new char[] {});

        // Super caller
        if (sender.length > 1) {
            StackTraceElement s = sender[1];
            String fileName = s.getFileName();
            if (fileName == null) {
                fileName = "";
            }
            int idx = fileName.lastIndexOf('.');

            if (idx < 0) {
                builder.append(fileName);
            } else {
                builder.append(fileName, 0, idx);
            }

            builder.append('_');
            builder.append(s.getLineNumber());
            builder.append(new char[] {});
        }

        // caller caller
        StackTraceElement s = sender[0];
        String fileName = s.getFileName();
        if (fileName == null) {
            fileName = "";
        }

        int idx = fileName.lastIndexOf('.');

        if (s.isNativeMethod()) {
            builder.append("(native) ");
        }

        builder.append(s.getClassName());
        builder.append('.');
        builder.append(s.getMethodName());
        builder.append('(');
        builder.append(s.getFileName());
        builder.append(':');
        builder.append(s.getLineNumber());
        builder.append(')');
    }

    private static String formatSenderLogCat(StackTraceElement[] sender) {
        StringBuilder builder = new StringBuilder(200);
        if (sender == null) {
            return "SLog";
        }
        builder.setLength(0);
        // Super caller
        if (sender.length > 1) {
            StackTraceElement s = sender[1];

            String fileName = null;
            if (SmopaVersion.isDebugMode()) {
                fileName = s.getFileName();
                if (fileName == null) {
                    fileName = "";
                }
            } else {
                fileName = s.getClassName();
                if (fileName == null) {
                    fileName = "";
                }
            }

            int idx = fileName.lastIndexOf('.');

            if (idx < 0) {
                builder.append(fileName);
            } else {
                builder.append(fileName, 0, idx);
            }

            builder.append('_');
            builder.append(s.getLineNumber());
            builder.append(new char[] {});
        }

        // caller caller
        StackTraceElement s = sender[0];
        String fileName = null;
        if (SmopaVersion.isDebugMode()) {
            fileName = s.getFileName();
            if (fileName == null) {
                fileName = "";
            }
        } else {
            fileName = s.getClassName();
            if (fileName == null) {
                fileName = "";
            }
        }

        int idx = fileName.lastIndexOf('.');

        if (idx < 0) {
            builder.append(fileName);
        } else {
            builder.append(fileName, 0, idx);
        }

        builder.append('_');
        builder.append(s.getLineNumber());

        return builder.toString();
    }

    /**
     * Returns null for a null sender, or when no registered logger both covers the sender's class
     * by package prefix and returns a message.
     */
    private static LogMsg getLogMsg(StackTraceElement[] sender, final char serenity, final String msg, final Throwable t) {

        if (sender == null) {
            return null;
        }

        // find the first log property
        LogMsg lm = null;
        String clzz = sender[0].getClassName();
        for (ALogger l : mLoggers) {
            if (!clzz.startsWith(l.getPackage())) {
                continue;
            }

            lm = l.getLogMsg(sender, serenity, msg, t);
            if (lm != null) {
                return lm;
            }
        }

        return null;
    }

    /**
     * After the start at SLog's first frame, skips every frame whose class is filtered and returns
     * the rest; a stack of VM frames, SLog, SLog, App.run gives an array starting at App.run.
     * Returns null when every frame from there on is filtered or SLog is not found.
     */
    private static StackTraceElement[] findSender() {
        StackTraceElement[] ss = Thread.currentThread().getStackTrace();
        // The frames before SLog's own differ between virtual machines: start at the first of SLog.
        int i = 0;
        while (i < ss.length && !SLog.class.getName().equals(ss[i].getClassName())) i++;

        for (; i < ss.length; i++) {
            if (!classFilter.contains(ss[i].getClassName())) {
                // The copy starts at the caller, so index 0 is the caller and index 1 its caller.
                StackTraceElement[] ret = new StackTraceElement[ss.length - i];
                System.arraycopy(ss, i, ret, 0, ret.length);
                return ret;
            }
        }

        return null;
    }

    /**
     * Null tag and message become "null"; with a throwable, the message is rebuilt with the app
     * version, the message and each cause's frames, with "Caused by: " before each cause. Info and
     * notice map to Log.i, error, critical and unknown characters to Log.e.
     */
    private static void logLogCat(String tag, final char serenity, String msg, Throwable t) {
        if (tag == null)
            tag = "null";

        if (msg == null)
            msg = "null";

        if (t != null) {
            // Uses the shared builder under its lock; log calls this method before taking that
            // lock itself, so the locks are not nested.
            synchronized (mBuilder) {
                StringBuilder builder = mBuilder;
                builder.setLength(0);
                builder.append("AppVersion: ");
                builder.append(SmopaVersion.getVersionName());
                builder.append('\n');
                builder.append(msg);
                builder.append('\n');

                while (t != null) {
                    builder.append(t.getClass().getName());
                    builder.append(new char[] {});

                    String sMsg = t.getMessage();
                    if (sMsg != null) {
                        builder.append(sMsg);
                        builder.append('\n');
                    }

                    for (StackTraceElement s : t.getStackTrace()) {
                        formatStackTraceElement(builder, s);
                        builder.append('\n');
                    }

                    t = t.getCause();

                    if (t != null) {
                        builder.append("Caused by: ");
                    }
                }

                msg = builder.toString();
            }
        }

        switch (serenity) {
            case SERENITY_INFO:
            case SERENITY_NOTICE:
                Log.i(tag, msg);
                break;
            case SERENITY_WARNING:
                Log.w(tag, msg);
                break;
            case SERENITY_ERROR:
            case SERENITY_CRITICAL:
                Log.e(tag, msg);
                break;
            case SERENITY_DEBUG:
                Log.d(tag, msg);
                break;
            default:
                Log.e(tag, msg);
        }
    }

    private static void formatStackTraceElement(StringBuilder builder, StackTraceElement s) {
        builder.append("");
        if (s.isNativeMethod()) {
            builder.append("(native) ");
        }
        builder.append(s.getClassName());
        builder.append('.');
        builder.append(s.getMethodName());
        builder.append('(');
        builder.append(s.getFileName());
        builder.append(':');
        builder.append(s.getLineNumber());
        builder.append(')');
    }

    /**
     * Does nothing before a file is set; otherwise closes the stream and deletes the file, and the
     * next log entry recreates it through writeContentToFile.
     */
    public static void clearLog() {
        if (mLogFile == null) {
            return; // we are not set...
        }

        close();

        synchronized (mLogFile) {
            if (mOut != null) {
                try {
                    mOut.flush();
                    mOut.close();
                } catch (IOException e) {
                    if (isLogCatOn) {
                        Log.d("SLog", "", e);
                    }
                } finally {
                    mOut = null;
                }
            }

            if (mLogFile.exists()) {
                mLogFile.delete();
            }
        }
    }

    /**
     * Opens mOut when needed, appending when the file exists and creating parent directories
     * otherwise, with a 50000-byte buffer. A file on unmounted external storage is not opened, so
     * the entry is dropped; an open failure returns without writing, and a write failure closes
     * the stream so the next call reopens it.
     */
    private static void writeContentToFile(byte[] log, int len) {
        if (mLogFile == null) {
            return;
        }

        synchronized (mLogFile) {
            try {
                // In words: no stream yet, and either the file is not on external storage or that
                // storage is mounted.
                if ((mOut == null && !mLogOnSdCard)
                        || (mOut == null && mLogOnSdCard && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
                    if (mLogFile.exists()) {
                        mOut = new BufferedOutputStream(new FileOutputStream(mLogFile, true), 50000);

                    } else {
                        mLogFile.getParentFile().mkdirs();
                        mOut = new BufferedOutputStream(new FileOutputStream(mLogFile), 50000);
                    }
                }
            } catch (FileNotFoundException e) {
                if (isLogCatOn) {
                    Log.e("SLog", "", e);
                }

                return;
            }
        }

        try {
            synchronized (mLogFile) {
                if (mOut != null) {
                    mOut.write(log, 0, len);
                }
            }
        } catch (Throwable e) {
            if (isLogCatOn) {
                Log.e("SLog", "", e);
            }
            close();
        }
    }

    /**
     * The first check avoids locking when nothing is open; it is repeated under the lock because
     * another thread may close in between. mOut ends up null even when flush or close throws.
     */
    public static void close() {
        if (mLogFile == null || mOut == null) {
            return;
        }

        synchronized (mLogFile) {
            if (mOut == null) {
                return;
            }
            try {
                mOut.flush();
                mOut.close();
            } catch (IOException e) {
                if (isLogCatOn) {
                    Log.d("SLog", "", e);
                }

            } finally {
                mOut = null;
            }
        }
    }

    /**
     * Reports values in MiB (1048576 bytes): Java heap used/total, then native heap
     * allocated/size, at info level; totalMemory 8388608 and freeMemory 2097152 give 6.0/8.0.
     */
    public static void memoryReport() {
        if (serenityInfoEnabled) {

            Runtime info = Runtime.getRuntime();

            double availableMemroy = info.totalMemory() / 1048576.0;
            double usedMemroy = (info.totalMemory() - info.freeMemory()) / 1048576.0;
            double availabeNativeMemory = Debug.getNativeHeapSize() / 1048576.0;
            double usedNativeMemroy = Debug.getNativeHeapAllocatedSize() / 1048576.0;
            StringBuilder builder = new StringBuilder(150);

            builder.append("------------- Memory Usage -- Total: ");
            builder.append(usedMemroy);
            builder.append('/');
            builder.append(availableMemroy);
            builder.append(" MB  -- Native: ");
            builder.append(usedNativeMemroy);
            builder.append('/');
            builder.append(availabeNativeMemory);
            builder.append("");
            i(builder.toString());

        }
    }

    private static void logError(final String msg, final Throwable t) {
    }

    /**
     * Returns unless a stream is open; flushes and closes it, and when the file exceeds
     * MAX_LOG_FILE_SIZE or force is set, renames it into archive_logs as the device id padded to
     * five digits, underscore, server time in seconds and .log. For device 42 that gives 00042_
     * followed by the seconds and .log.
     */
    public static void packLogIfNeeded(boolean force) {

        if (mLogFile == null || mOut == null) {
            return;
        }
        boolean needToPack = false;

        synchronized (mLogFile) {

            try {
                // write buffer
                mOut.flush();
                mOut.close();

                File log = mLogFile.getAbsoluteFile();
                if ((log.length() > MAX_LOG_FILE_SIZE) || force) {
                    NumberFormat num5Format = new DecimalFormat("00000");

                    String fileName = num5Format.format(mDeviceId) + "_" + String.valueOf(SmopaDate.serverCurrentTimeMillis() / 1000) + ".log";
                    File archiveDir = new File(log.getParent(), "archive_logs");
                    archiveDir.mkdirs();
                    File newFile = new File(archiveDir, fileName);

                    log.renameTo(newFile);

                    needToPack = true;
                }

            } catch (Throwable e) {
                logError(null, e);
            } finally {
                // Cleared in every case, so the next write opens a stream on the same path, which
                // after a rename starts a new file.
                mOut = null;
            }
        }

        if (needToPack) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    packLogsIntoZips();
                    removeOldLogs();
                }
            };

            // A forced pack runs on the calling thread, so the zips exist when this returns;
            // otherwise a minimum-priority thread does the packing and pruning.
            if (force) {
                task.run();
            } else {
                Thread async = new Thread(task);
                async.setPriority(Thread.MIN_PRIORITY);
                async.start();
            }
        }
    }

    /**
     * Lists files ending in .zip, ignoring case, in archive_logs next to the current log, or null
     * when that directory cannot be listed; needs mLogFile to be set.
     */
    public static File[] getLogs() {
        File archiveDir = new File(mLogFile.getParent(), "archive_logs");
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".zip");
            }
        };

        return archiveDir.listFiles(filter);
    }

    /**
     * Keeps the last MAX_LOG_FILE_COUNT zips in sorted path order; for one device id and second
     * counts of equal length that order runs oldest first.
     */
    private static void removeOldLogs() {
        SLog.i("Started Removing old archive logs");
        File[] files = getLogs();
        if (files == null) {
            return;
        }

        if (files.length <= MAX_LOG_FILE_COUNT) {
            return;
        }

        ArrayList<File> listOfFiles = new ArrayList<File>();
        for (File f : files) {
            listOfFiles.add(f);
        }
        Collections.sort(listOfFiles);

        // Starts at size - 6 and counts down to 0, deleting size - 5 files; with 8 files, indices
        // 2, 1 and 0 go and five remain.
        for (int i = listOfFiles.size() - (MAX_LOG_FILE_COUNT + 1); i >= 0; i--) {
            File f = listOfFiles.get(i);
            SLog.i("Removing old archive log: " + f.getAbsolutePath());
            f.delete();
        }

        SLog.i("Finished Removing old archive logs");
    }

    /**
     * Copies each .log in archive_logs in 16 KiB chunks into a file named after it plus .zip,
     * holding one entry under the log's name. The .log is deleted after each attempt whether the
     * zipping succeeded or not.
     */
    private static void packLogsIntoZips() {
        SLog.i("Started Packing Log file");
        File archiveDir = new File(mLogFile.getParent(), "archive_logs");
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".log");
            }
        };

        File[] files = archiveDir.listFiles(filter);
        if (files == null) {
            return;
        }

        for (File logs : files) {
            SLog.i("Packing: " + logs.getAbsolutePath());

            try {
                FileInputStream input = new FileInputStream(logs);
                File outputFile = new File(archiveDir, logs.getName() + ".zip");

                ZipOutput zipOutput = new ZipOutput(outputFile, null);
                zipOutput.nextFileNameInZip(logs.getName());

                byte[] buf = new byte[16384];
                int len;
                while ((len = input.read(buf)) > 0) {
                    zipOutput.write(buf, 0, len);
                }

                input.close();
                zipOutput.close();
            } catch (Throwable t) {
                SLog.e(t);
            }

            logs.delete();
        }

        SLog.i("Finished Packing Log file");
    }

    /**
     * Close this log object: remove it from the list of log objects
     *
     * @param log
     */
    public static void close(ALogger log) {
        // Removal matches by equals; a logger that is not registered only produces a LogCat debug
        // line.
        try {
            if (!mLoggers.remove(log)) {
                Log.d("SLog", "Log object to close not found obj:" + log.toString());
            }
        } catch (UnsupportedOperationException e) {
            Log.d("SLog", "Iterator does not support removing items", e);
        }
    }
}
