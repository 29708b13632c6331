package com.ixtenix.funnetworks.news;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;

public class SoftNewsManager {

	public static final String PREF_LOCAL_SHA1 = "softNewsLocalSha1";

	/** The SHA-1 of the local news container, "none" when there is none. */
	public static String getLocalSha1(Context context) {
		// Mode 0 is MODE_PRIVATE. This reads the same preference file that FunNetworks uses for
		// its other saved state.
		return context.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, 0)
				.getString(PREF_LOCAL_SHA1, "none");
	}
}
