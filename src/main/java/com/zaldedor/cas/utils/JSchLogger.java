/*
 * Bridges JSch logging into SLog by two routes: the static block installs JSchLogger2 as JschLog's
 * logger, which passes each message and throwable on unchanged, and log() maps JSch Logger levels
 * to SLog calls with a level prefix.
 */
package com.zaldedor.cas.utils;

import com.jcraft.jsch.JschLog;
import com.jcraft.jsch.Logger;
import com.zaldedor.cas.log.app.SLog;

class JSchLogger implements Logger {

    public static class JSchLogger2 implements JschLog.JschLogI {
        @Override
        public void d(String msg, Throwable t) {
            SLog.d(msg, t);
        }

        @Override
        public void i(String msg, Throwable t) {
            SLog.i(msg, t);
        }

        @Override
        public void e(String msg, Throwable t) {
            SLog.e(msg, t);
        }

        @Override
        public void w(String msg, Throwable t) {
            SLog.w(msg, t);
        }
    }

    static {
        // Runs once, when JSchLogger is first initialized, so JschLog gets its logger only after
        // this class is loaded.
        SLog.addClassFilter(JSchLogger.class);
        SLog.addClassFilter(JschLog.class);
        SLog.addClassFilter(JSchLogger2.class);
        JschLog.setLogger(new JSchLogger2());
    }

    public void log(int level, String message) {
        // DISABLE_SFTP drops every message here, even though isEnabled reports true.
        if (SLog.DISABLE_SFTP) return;

        // A level other than these five constants matches no case and is dropped.
        switch (level) {
            case DEBUG:
                SLog.d("JSch DEBUG: " + message);
                break;
            case INFO:
                SLog.i("JSch INFO: " + message);
                break;
            case WARN:
                SLog.w("JSch WARN: " + message);
                break;
            case ERROR:
                SLog.e("JSch ERROR: " + message);
                break;
            case FATAL:
                SLog.c("JSch FATAL: " + message);
                break;
        }
    }

    public boolean isEnabled(int level) {
        return true;
    }
}
