package com.braroto.blockmicrophone;

/**
 * Every call is a no-op; callers still build their strings.
 */
public class DebugLog {

	// Logging is disabled
	public static void log(String line) {
	}

}
