/*
 * Writes an event to the info log as its id followed by key=value pairs, only while
 * FunNetworks.flurryEnabled() holds; ("buy", ["item", "gold100", "x"]) logs "buy item=gold100" and
 * drops the unpaired trailing param.
 */
package com.ixtenix.funnetworks;

import com.ixtenix.funnetworks.util.Log;

public class Analytics {

	private static final String TAG = Analytics.class.getName();

	/** params alternate key and value. */
	public static void logEvent(String eventId, Object[] params) {
		if (!FunNetworks.flurryEnabled())
			return;
		StringBuilder sb = new StringBuilder(eventId);
		for (int i = 0; i + 1 < params.length; i += 2)
			sb.append(' ').append(params[i]).append('=').append(params[i + 1]);
		Log.i(TAG, sb.toString());
	}
}
