/*
 * Bridges ORMLite's logging interface onto SLog. ORMLite asks isLevelEnabled before it logs, then
 * calls one of the log methods. Each ORMLite level is answered from the matching SLog enabled flag
 * and routed to the matching SLog method, with the message prefixed by "OrmLite: ".
 */
package com.zaldedor.cas.log.app;

import com.j256.ormlite.logger.Log;

public class OrmLiteLog implements Log {
	public OrmLiteLog(String name) {
		// The name ORMLite passes in is not used. Each construction hands this class to
		// SLog.addClassFilter, so the call repeats for every logger ORMLite creates.
		SLog.addClassFilter(OrmLiteLog.class);
	}

	/**
	 * @see com.j256.ormlite.logger.Log#isLevelEnabled(com.j256.ormlite.logger.Log.Level)
	 */
	@Override
	public boolean isLevelEnabled(Level level) {
		if (Level.DEBUG.equals(level)) {
			return SLog.serenityDebugEnabled;

		} else if (Level.ERROR.equals(level)) {
			return SLog.serenityErrorEnabled;

		} else if (Level.FATAL.equals(level)) {
			return SLog.serenityCriticalEnabled;

		} else if (Level.INFO.equals(level)) {
			return SLog.serenityInfoEnabled;

		} else if (Level.TRACE.equals(level)) {
			// TRACE has no flag of its own and shares the debug flag, so turning debug on also
			// turns on ORMLite trace output.
			return SLog.serenityDebugEnabled;

		} else if (Level.WARNING.equals(level)) {
			return SLog.serenityWarningEnabled;

		} else {
			// Any level not listed above counts as enabled.
			return true;

		}
	}

	@Override
	public void log(Level level, String msg) {
		if (level == Level.DEBUG) {
			SLog.d("OrmLite: " + msg, null);
		} else if (level == Level.ERROR) {
			SLog.e("OrmLite: " + msg, null);
		} else if (level == Level.FATAL) {
			SLog.c("OrmLite: " + msg, null);
		} else if (level == Level.INFO) {
			SLog.i("OrmLite: " + msg, null);
		} else if (level == Level.TRACE) {
			SLog.d("OrmLite: " + msg, null);
		} else if (level == Level.WARNING) {
			SLog.w("OrmLite: " + msg, null);
		} else {
			// Levels not matched above are written at debug.
			SLog.d("OrmLite: " + msg, null);
		}
	}

	@Override
	public void log(Level level, String msg, Throwable t) {
		// Same routing as the two-argument log, with the throwable passed on to SLog.
		if (level == Level.DEBUG) {
			SLog.d("OrmLite: " + msg, t);
		} else if (level == Level.ERROR) {
			SLog.e("OrmLite: " + msg, t);
		} else if (level == Level.FATAL) {
			SLog.c("OrmLite: " + msg, t);
		} else if (level == Level.INFO) {
			SLog.i("OrmLite: " + msg, t);
		} else if (level == Level.TRACE) {
			SLog.d("OrmLite: " + msg, t);
		} else if (level == Level.WARNING) {
			SLog.w("OrmLite: " + msg, t);
		} else {
			SLog.d("OrmLite: " + msg, t);
		}
	}
}
