/*
 * One logger is held for the whole process, and each setLogger call replaces the last.
 */
package com.jcraft.jsch;

/**
 * Stand-in for a JSch log hook that the served JSch 0.1.55 does not have: it holds the logger
 * that JSchLogger registers. The served JSch logs through com.jcraft.jsch.Logger instead, so
 * nothing calls this logger.
 */
public class JschLog {

	public interface JschLogI {

		void d(String msg, Throwable t);

		void i(String msg, Throwable t);

		void e(String msg, Throwable t);

		void w(String msg, Throwable t);
	}

	private static JschLogI logger = null;

	public static void setLogger(JschLogI logger) {
		JschLog.logger = logger;
	}
}
