/*
 * Logs to android.util.Log: error and verbose under the fixed tag FunNetworks, debug under the
 * caller's tag.
 */
package com.ixtenix.funnetworks.util;

public class Logger {

	private static final String TAG = "FunNetworks";

	public static void error(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void verbose(String msg) {
		android.util.Log.v(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
