/*
 * Measures wall-clock durations of named sections and logs them only while
 * SLog.serenityInfoEnabled is set; otherwise every call does nothing. start records
 * System.nanoTime under a name. getProfileTime reads the elapsed time without ending the profile,
 * while stop logs it and forgets the name.
 */
package com.zaldedor.cas.utils.test;

import com.zaldedor.cas.log.app.SLog;

import java.util.HashMap;

/**
 * Simple profiling tool
 *
 */
public class SProfiling {

	private static String PREFIX = "PROFILING: ";
	
	/**
	 * Returned by getProfileTime when logging is off or the name was never started.
	 */
	public static double ERROR_VALUE = -1;
	private static HashMap<String, Long> profiles = new HashMap<String, Long>();
	
	private SProfiling(){
		// no instance allowed
	}
	
	public static void start(String profile){
		if (SLog.serenityInfoEnabled){
			// Starting a name that is already running logs its elapsed time and then overwrites
			// its start, restarting it.
			if (profiles.containsKey(profile)){
				SLog.w(PREFIX+"Profile '"+profile+"' is already ongoing. Closing it and starting new one. " +
						"Time="+getProfileTime(profile));
			}
			profiles.put(profile, System.nanoTime());
			SLog.i(PREFIX+"STARTED '"+profile+"'.");
		}		
	}
	
	public static double getProfileTime(String profile){
		if (SLog.serenityInfoEnabled){
			Long start = profiles.get(profile);
			if (start == null){
				SLog.e(PREFIX+"Profile '"+profile+"' wasn't started");
				return ERROR_VALUE;
			} else {
				long runTime = System.nanoTime() - start;
				// Converts nanoseconds to milliseconds: 2,500,000 ns gives 2.5 ms.
				double msTime = ((double) runTime)/1000000;
				return msTime;
			}
		} else {
			return ERROR_VALUE;
		}
	}

	public static void stop(String profile,String msg){
		if (SLog.serenityInfoEnabled){
			Long start = profiles.get(profile);
			if (start == null){
				SLog.e(PREFIX+"Profile '"+profile+"' wasn't started");
			} else {
				long runTime = System.nanoTime() - start;
				double msTime = ((double) runTime)/1000000;
				profiles.remove(profile);
				SLog.i(PREFIX+"FINISHED '"+profile+"' in "+msTime+" ms." +
						" Message: "+msg);
			}
		}
	}
	
}
