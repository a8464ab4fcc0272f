/*
 * Keeps every report in one process-wide list that nothing in this class empties.
 */
package com.bugsense.trace;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the BugSense crash reporting service (not served). Nothing is sent anywhere: each
 * reported exception is kept in REPORTS with its extra data (plus "exception" = the exception's
 * text), so a run or test can see what would have been reported. flush() has nothing to deliver.
 */
public class BugSenseHandler {

	public static final List<Map<String, String>> REPORTS = new ArrayList<Map<String, String>>();

	private BugSenseHandler() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void useProxy(boolean useProxy) {
	}

	public static synchronized void sendExceptionMap(Map<String, String> extraData, Exception e) {
		Map<String, String> report = new HashMap<String, String>(extraData);
		report.put("exception", String.valueOf(e));
		REPORTS.add(report);
	}

	public static void flush(Context context) {
	}
}
