package com.ixtenix.talkingfriends.china;

import android.app.Activity;

public class KeyHouse {

    /** The game's key: the app's package name. */
    public static String getGameKey(Activity activity) {
        return activity.getPackageName();
    }

    /** No store key is set for this build. */
    public static String getStoreKey() {
        // Always null here, so callers must handle a missing store key.
        return null;
    }
}
