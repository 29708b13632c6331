package com.ixtenix.funnetworks.ui.dialog;

/**
 * Holds only a static flag. The tests reset it to false before each run.
 */
public class RateThisAppView {

	/** Sent as devel= with the rate URL. */
	public static boolean debugMode = false;
}
