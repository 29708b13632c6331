package com.ixtenix.funnetworks;

public class VideoGallery {

	/**
	 * Off until the app sets it. While it is on, the grid URL leaves out vsg= entirely.
	 */
	private static boolean useNewVideoGallery = false;

	/** Whether the app uses the gallery at FunNetworks.NEW_VIDEO_GALLERY_URL. */
	public static boolean useNewVideoGallery() {
		return useNewVideoGallery;
	}

	public static void setUseNewVideoGallery(boolean useNewVideoGallery) {
		VideoGallery.useNewVideoGallery = useNewVideoGallery;
	}
}
