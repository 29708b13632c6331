/*
 * Builds the query URLs the app sends to its backend, and keeps in static fields the device, build
 * and identity values those URLs carry. Callers first store the version, package name, UDID and
 * URL prefixes through the setters. Each URL getter then refreshes device statistics through
 * updateStats, rewrites the host through replaceApps2Maybe and appends a long query string. The
 * host depends on two inputs: a saved "apps2" flag that swaps APPS_OUTFIT7 for APPS2_OUTFIT7, and
 * a marker file on external storage whose first line can point requests at another host.
 * Link-opening requests are passed on to callbacks registered from outside.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppView;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.UserIdConverter;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

public class FunNetworks {

	public static final String TAG = FunNetworks.class.getName();

	/**
	 * Names used by getToys to build the "toy<Name>" preference keys and query parameters, so
	 * adding a name here adds a parameter.
	 */
	public static final String[] SUPERSTARS = new String[] { "Tom", "Angela",
			"Ginger" };

	public static final String APPS_OUTFIT7 = "apps.backend.example";
	public static final String APPS2_OUTFIT7 = "apps2.backend.example";

	public static final String GRID_URL_PREFIX_V2 = "https://" + APPS_OUTFIT7
			+ "/rest/talkingFriends/v3/Android";
	/**
	 * Development host prefix without a platform suffix; setGridURLPrefix appends the last path
	 * segment of the given prefix to it.
	 */
	private static final String GRID_URL_PREFIX_V2_DEVEL2 = "https://"
			+ "be.backend.example/rest/talkingFriends/v3/";
	public static final String GRID_URL_PREFIX_V2_DEVEL = GRID_URL_PREFIX_V2
			+ "-devel";

	public static final String VIDEO_GALLERY_REPORT_EVENT_URL = "https://"
			+ APPS_OUTFIT7 + "/rest/talkingFriends/v1/video/report-event/";
	public static final String ASSETS_URL_SERVICE_PREFIX_V1 = "https://"
			+ APPS_OUTFIT7 + "/rest/talkingFriends/v1/assets-url/Android";
	public static final String APPS_OUTFIT7_PING_URL = "https://"
			+ APPS_OUTFIT7 + "/rest/talkingFriends/v1/ping";
	public static final String NEW_VIDEO_GALLERY_URL = "https://"
			+ APPS_OUTFIT7 + "/rest/video-gallery/v3/videos";

	public static final String APPS_OUTFIT7_IS_SUBSCRIBED_URL = "https://"
			+ APPS_OUTFIT7
			+ "/rest/talkingFriends/v2/newsletter/is-subscribed/Android";

	public static final String RATE_THIS_APP_URL = "https://" + APPS_OUTFIT7
			+ "/rest/talkingFriends/v1/rate-app/Android";

	public static final String URI_SCHEME_HTTP = "https";
	public static final String URI_AUTHORITY = APPS_OUTFIT7;
	public static final String URI_PARAM_DID = "did";
	public static final String URI_PARAM_TIMESTAMP = "timestamp";
	public static final String URI_PARAM_SIG = "sig";
	public static final String URI_VIDEO_GALLERY_REPORT_EVENT_URL = "rest/talkingFriends/v1/video/report-event/";
	public static final String URI_VIDEO_GALLERY_MEDIA_YOUTUBE = "YouTube";

	public static final String REPORT_IA_MAGIC = "REPORT_IA_MAGIC_PLACEHOLDER";

	/**
	 * Set only through setGridURLPrefix; getGridUrl, getNewVideoGalleryUrl and
	 * getO7InterstitialUrl read it, and the last two parse its last path segment for platform
	 * details, so it must be set before they run.
	 */
	private static String gridURLPrefix;
	private static String pingURLPrefix;
	private static String assetsURLServicePrefix;
	private static String udid;
	/**
	 * Advertising ID filled in by updateStats, prefixed with "-" when limit ad tracking is on;
	 * while null, URLs fall back to the Android ID parameter.
	 */
	private static String aid;
	private static String version;
	/**
	 * Sent as the "bld" parameter; stays "free" unless setBuild changes it.
	 */
	private static String build = "free";
	private static String userAgent;
	private static String packageName;
	/**
	 * width and height are computed once with metrics; width always holds the shorter screen side.
	 */
	private static int width;
	private static int height;
	private static boolean gplay;
	private static boolean market;
	private static boolean videoSharingGallery = false;
	/**
	 * plv and sv are appended to parameterString only when non-null, as "plv" and "sV".
	 */
	public static String plv;

	public static String sv;

	private static boolean useUid;
	private static boolean iapu = false;
	private static boolean childMode = false;
	private static boolean offers = false;
	private static OpenItemThroughLinkInterface openItemThroughLinkInterface;
	private static OpenTalkingAppLinkInterface openTalkingAppLinkInterface;

	private static boolean flurryEnabled = true;

	/**
	 * Cached on the first updateStats call and never recomputed, so a later display change does
	 * not update width, height or density.
	 */
	private static DisplayMetrics metrics;

	public static final int AGE_GATE_YEAR_OF_BIRTH_UNKNOWN = -1;

	private static boolean iBAD = false;

	/**
	 * Appended as-is after an "&" at the end of parameterString, so it must already be an encoded
	 * key=value string.
	 */
	private static String customGridParams;

	public interface OpenItemThroughLinkInterface {

		public void openItemThroughLink(String itemPropertyName);
	}

	/**
	 * Passes the request to the callback registered by setOpenItemThroughLinkInterface; with no
	 * callback it only logs an error and does nothing.
	 */
	public static void openItemThroughLink(String itemPropertyName) {

		if (openItemThroughLinkInterface == null) {
			Logger.error("No interface set to open link in wardrobe!");
			return;
		}
		openItemThroughLinkInterface.openItemThroughLink(itemPropertyName);
	}

	public interface OpenTalkingAppLinkInterface {

		public void openTalkingAppLink(String packageName);
	}

	/**
	 * Same pattern as openItemThroughLink, using the callback set by
	 * setOpenTalkingAppLinkInterface.
	 */
	public static void openTalkingAppLink(String packageName) {

		if (openTalkingAppLinkInterface == null) {
			Logger.error("No interface set to open talking app link!");
			return;
		}
		openTalkingAppLinkInterface.openTalkingAppLink(packageName);
	}

	/**
	 * Shortest form: both timestamps zero, no push flag, no zip, no pid, and the apps2 flag read
	 * from preferences.
	 */
	public static String getGridUrl(Activity activity) {
		return getGridUrl(0, 0, getUseApps2(activity), activity, false, false,
				null);
	}

	public static String getGridUrl(long lastGridUpdate, long lastNewsUpdate,
			boolean apps2, Activity activity, boolean gotPushNotification) {
		return getGridUrl(lastGridUpdate, lastNewsUpdate, apps2, activity,
				gotPushNotification, false);
	}

	public static String getGridUrl(long lastGridUpdate, long lastNewsUpdate,
			boolean apps2, Activity activity, boolean gotPushNotification,
			boolean wantZip) {
		return getGridUrl(lastGridUpdate, lastNewsUpdate, apps2, activity,
				gotPushNotification, wantZip, null);
	}

	public static String getGridUrl(long lastGridUpdate, long lastNewsUpdate,
			boolean apps2, Activity activity, boolean gotPushNotification,
			boolean wantZip, String pid) {
		// The host rewrite applies only to the prefix; the query string is built separately with
		// the UDID or UID included.
		return replaceApps2Maybe(gridURLPrefix, apps2)
				+ parameterString(lastGridUpdate, lastNewsUpdate, activity,
						gotPushNotification, wantZip, true, pid);
	}

	public static boolean isVideoSharingGallery() {
		return videoSharingGallery;
	}

	public static void setVideoSharingGallery(boolean videoSharingGallery) {
		FunNetworks.videoSharingGallery = videoSharingGallery;
	}

	public static void setSendCpuInfo(boolean sendCpuInfo) {
	}

	public static void setVersion(String version) {
		FunNetworks.version = version;
	}

	public static void setBuild(String build) {
		FunNetworks.build = build;
	}

	public static void setIapu(boolean iapu) {
		FunNetworks.iapu = iapu;
	}

	public static boolean getIapu() {
		return iapu;
	}

	public static void setChildMode(boolean childMode) {
		FunNetworks.childMode = childMode;
	}

	public static void setOffers(boolean offers) {
		FunNetworks.offers = offers;
	}

	public static String getVersion() {
		return version;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setUserAgent(String userAgent) {
		FunNetworks.userAgent = userAgent;
	}

	public static void setUDID(String udid) {
		FunNetworks.udid = udid;
	}

	public static String getUDID() {
		return udid;
	}

	public static void setUseUid(boolean useUid) {
		FunNetworks.useUid = useUid;
	}

	public static boolean getUseUid() {
		return useUid;
	}

	public static void setPackageName(String packageName) {
		FunNetworks.packageName = packageName;
	}

	public static void setGridURLPrefix(String gridURLPrefix) {
		// A "-devel" marker in the middle of the prefix is dropped, e.g. ".../Android-devel-store"
		// becomes ".../Android-store", while a prefix ending in "-devel" is kept.
		if (gridURLPrefix.contains("-devel") && !gridURLPrefix.endsWith("-devel"))
			gridURLPrefix = gridURLPrefix.replace("-devel", "");
		if(!gridURLPrefix.equals(GRID_URL_PREFIX_V2) && getDevBackendMarker().exists()) {
			FunNetworks.gridURLPrefix = GRID_URL_PREFIX_V2_DEVEL2 + gridURLPrefix.substring(gridURLPrefix.lastIndexOf("/") + 1);
		}
		else
			FunNetworks.gridURLPrefix = gridURLPrefix;
	}

	public static String getGridURLPrefix() {
		return gridURLPrefix;
	}

	public static void setAssetsURLServicePrefix(String assetsURLServicePrefix) {
		FunNetworks.assetsURLServicePrefix = assetsURLServicePrefix;
	}

	public static void setPingURLPrefix(String pingURLPrefix) {
		FunNetworks.pingURLPrefix = pingURLPrefix;
	}

	public static String replaceApps2Maybe(String s, boolean apps2) {
		// The marker rewrite runs first; once it has replaced APPS_OUTFIT7, the apps2 swap below
		// finds nothing left to replace.
		if (getDevBackendMarker().exists()) {
			s = devMarkerReplaceUrl(s);
		}
		return apps2 ? s.replace(APPS_OUTFIT7, APPS2_OUTFIT7) : s;
	}

	public static String replaceApps2Maybe(String s, Context c) {
		if (getDevBackendMarker().exists()) {
			s = devMarkerReplaceUrl(s);
		}
		return getUseApps2(c) ? s.replace(APPS_OUTFIT7, APPS2_OUTFIT7) : s;
	}

	/**
	 * Reads the "apps2" flag from the shared "prefs" file; false until setUseApps2 stores true.
	 */
	public static boolean getUseApps2(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return prefs.getBoolean("apps2", false);
	}

	public static void setUseApps2(Context c, boolean val) {
		SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		// commit() writes synchronously, so the value is on disk before the next read.
		prefs.edit().putBoolean("apps2", val).commit();
	}

	public static String getProperAuthorityURI(Context c) {
		// With the marker present the authority is a fixed development host, and the marker file's
		// contents and the apps2 flag are ignored.
		if (getDevBackendMarker().exists()) {
			return "be.backend.example";
		}
		return replaceApps2Maybe(URI_AUTHORITY, c);
	}

	/**
	 * Builds one "&toy<Name>=<long>" pair for each superstar whose key exists in preferences; with
	 * only "toyAngela" stored as 5 the result is "&toyAngela=5", and with none it is empty.
	 */
	private static String getToys(Context c) {
		String toys = "";
		SharedPreferences settings = c.getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		for (int i = 0; i < SUPERSTARS.length; i++) {
			if (settings.contains("toy" + SUPERSTARS[i]))
				toys += "&toy" + SUPERSTARS[i]
						+ "="
						+ settings.getLong("toy" + SUPERSTARS[i], 0L);
		}
		return toys;
	}

	private static boolean isIape(Context c) {
		SharedPreferences settings = c.getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getBoolean("iape", false);
	}

	public static final String gcmAccount = "YOUR_GCM_SENDER_ID";
	public static final String gcmUnsbscribeURL = "https://" + APPS_OUTFIT7
			+ "/rest/talkingFriends/v1/push-notification/delete/%s/%s/";

	public static final String SHARED_PREFERENCES = "prefs";
	public static final String PREF_GOT_NOTIFICATION = "gotNotification";

	public static String getAndroidIdParam(Context c) {
		return getAndroidIdParam(c, "aid", true);
	}

	/**
	 * Returns an empty string when the Android ID is null, blank, the text "null" or the single
	 * fixed value listed, so callers can append the result without checking; otherwise returns
	 * "&<pname>=<value>", URL-encoded and, when encrypt is true, converted with
	 * UserIdConverter.udidToUid.
	 */
	public static String getAndroidIdParam(Context c, String pname,
			boolean encrypt) {
		String android_id = Settings.Secure.getString(c.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return (android_id == null || android_id.trim().equals("") || android_id
				.equals("9774d56d682e549c") || android_id.equals("null")) ? ""
				: "&" + pname
						+ "="
						+ URLEncoder.encode(encrypt ? UserIdConverter
								.udidToUid(android_id.trim(), c)
								: android_id.trim());
	}

	public static String getAppsIsSubscribedUrl(boolean apps2) {
		String url = APPS_OUTFIT7_IS_SUBSCRIBED_URL;
		// Rewriting here and again inside replaceApps2Maybe does no harm, because the second pass
		// finds no APPS_OUTFIT7 left.
		if (getDevBackendMarker().exists()) {
			url = devMarkerReplaceUrl(url);
		}
		return replaceApps2Maybe(url, apps2)
				+ ((getUseUid()) ? "/?uid=" : "/?udid=") + udid;
	}

	public static String getRateUrl(boolean apps2, int stars) {
		String url = RATE_THIS_APP_URL;
		if (getDevBackendMarker().exists()) {
			url = devMarkerReplaceUrl(url);
		}
		return replaceApps2Maybe(url, apps2) + "/?appId=" + packageName
				+ "&v=" + URLEncoder.encode(version) + "&lv=" + LIBRARY_VERSION
				+ ((getUseUid()) ? "&uid=" : "&udid=") + udid + "&stars="
				+ stars + "&devel=" + RateThisAppView.debugMode;
	}

	/**
	 * Only the first line of the marker file is read. A line "o7be=test.example" makes
	 * test.example the host; an empty file, a different first line, or any read error (logged by
	 * the catch) gives the fixed development host.
	 */
	public static String devMarkerReplaceUrl(String url) {
		String line = null;
		try (Scanner sc = new Scanner(getDevBackendMarker())) {
			line = sc.nextLine();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(line) && line.startsWith("o7be=")) {
			String o7BeUrl = line.replace("o7be=", "");
			return url.replace(APPS_OUTFIT7, o7BeUrl);
		} else {
			return url.replace(APPS_OUTFIT7, "be.backend.example");
		}
	}

	public static String getAssetsURLServiceUrl(long lastUpdate,
			boolean apps2, Activity activity) {
		// Uses the four-argument parameterString, so no news timestamp is sent, no push data and
		// no zip flag, but the UDID or UID is still included.
		return replaceApps2Maybe(assetsURLServicePrefix, apps2)
				+ parameterString(lastUpdate, 0, activity, false);
	}

	public static String getAppsPingUrl(Activity activity) {
		// Ping URLs skip the apps2 swap and take only the marker rewrite.
		String url = pingURLPrefix;
		if (getDevBackendMarker().exists()) {
			url = devMarkerReplaceUrl(url);
		}
		return url + parameterString(0, 0, activity, false);
	}

	public static String getNewVideoGalleryUrl(Context context, boolean apps2,
			long vgTs) {
		updateStats(context);
		// The platform is the last path segment of the grid prefix: "Android-store" gives devel
		// false and appStore "store", while "Android-devel" gives devel true and no appStore
		// parameter.
		String platform = gridURLPrefix.substring(gridURLPrefix.lastIndexOf("/") + 1);
		boolean devel = platform.contains("devel");
		String appStore = null;
		if (platform.contains("-") && !platform.contains("devel"))
			appStore = platform.substring(platform.lastIndexOf("-") + 1);

		String url = NEW_VIDEO_GALLERY_URL;
		if (getDevBackendMarker().exists()) {
			url = devMarkerReplaceUrl(url);
		}
		String reportingId = Util.getReportingID(context);

		// The cpu value is "speed,cores,arch,1" with arch 0 for non-ARM; tzo is the raw UTC offset
		// in seconds, e.g. UTC+2 gives 7200000/1000 = 7200; ssf is "sizeClass,densityDpi". The aid
		// parameter uses the advertising ID when known, otherwise the Android ID.
		return replaceApps2Maybe(url, apps2) + "/?appId=" + packageName
				+ "&appVersion=" + URLEncoder.encode(version) + "&lv="
				+ LIBRARY_VERSION + ((getUseUid()) ? "&uid=" : "&udid=") + udid
				+ "&devel=" + devel + "&platform=android"
				+ ((appStore != null) ? ("&appStore=" + appStore) : "")
				+ "&model=" + URLEncoder.encode(Build.MODEL) + "&os="
				+ URLEncoder.encode(Build.VERSION.RELEASE) + "&lc="
				+ Util.getO7LanguageCodeParam() + "&iapu=" + iapu + "&vgTs="
				+ vgTs + "&gplay=" + gplay + "&cc="
				+ Locale.getDefault().getCountry() + "&jb="
				+ (new File("/system/bin/su").exists() || (new File(
						"/system/xbin/su").exists())) + "&wifi="
				+ Util.isWifi(context) + "&cpu=" + Util.getCPUSpeed() + ","
				+ Util.getNumCores() + "," + (Util.isNonARMArchitecture() ? "0" : "1") + ","
				+ '1' + "&w=" + width + "&h=" + height + "&cm=" + childMode
				+ "&ssf="
				+ (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				+ "," + metrics.densityDpi + "&agp=" + getAgeGateState(context)
				+ "&tzo=" + (TimeZone.getDefault().getRawOffset() / 1000)
				+ (aid != null ? ("&aid=" + URLEncoder.encode(
						UserIdConverter.udidToUid(aid, context))) :
						getAndroidIdParam(context))
				+ ((reportingId == null) ? "" : ("&rId=" + URLEncoder
						.encode(reportingId))) + "&iBAD=" + iBAD;
	}

	/**
	 * Depends on updateStats running first, because metrics, width and height are read below and
	 * metrics is null before the first call.
	 */
	public static String getO7InterstitialUrl(String urlPrefix,
			Activity activity, boolean apps2, long lastUpdate) {
		updateStats(activity);

		String platform = gridURLPrefix.substring(gridURLPrefix.lastIndexOf("/") + 1);
		boolean devel = platform.contains("devel");
		String appStore = null;
		if (platform.contains("-") && !platform.contains("devel"))
			appStore = platform.substring(platform.lastIndexOf("-") + 1);

		String url = urlPrefix;
		if (getDevBackendMarker().exists()) {
			url = devMarkerReplaceUrl(url);
		}

		// Unlike getNewVideoGalleryUrl, appStore is always written here; when it is null, string
		// concatenation produces the text "null". The Android ID is sent twice, converted as "aid"
		// when no advertising ID exists and unconverted as "anid".
		return replaceApps2Maybe(url, apps2) + "/?"
				+ "devel=" + devel + "&" + "ts=" + System.currentTimeMillis()
				+ "&" + "v=" + URLEncoder.encode(version) + "&" + "lv="
				+ LIBRARY_VERSION + "&" + "uid=" + URLEncoder.encode(udid)
				+ (aid != null ? ("&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, activity))) :
					getAndroidIdParam(activity))
				+ "&" + "appname="
				+ packageName + "&" + "jb="
				+ (new File("/system/bin/su").exists() || (new File("/system/xbin/su").exists())) 
				+ "&" + "sdk="
				+ Build.VERSION.SDK + "&" + "appStore=" + appStore + "&"
				+ "last_update=" + lastUpdate + "&" + "model="
				+ URLEncoder.encode(Build.MODEL) + "&" + "cpu="
				+ Util.getCPUSpeed() + "," + Util.getNumCores() + ","
				+ (Util.isNonARMArchitecture() ? "0" : "1") + "," + '1' + "&" + "lc="
				+ Util.getO7LanguageCodeParam() + "&" + "ssf="
				+ (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				+ "," + metrics.densityDpi + "&" + "ssc="
				+ activity.getString(R.string.scaleFactor) + "&" + "w="
				+ width + "&h=" + height + "&wifi="
				+ Util.isWifi(activity) + "&"
				+ "os=" + URLEncoder.encode(Build.VERSION.RELEASE) + "&"
				+ "gplay=" + gplay + "&" + "iape="
				+ isIape(activity) + "&" + "cm=" + childMode + "&"
				+ getO7MsgParam(activity) + "&" + "cc="
				+ Locale.getDefault().getCountry() + "&" + "tzo="
				+ (TimeZone.getDefault().getRawOffset() / 1000) + "&agp="
				+ getAgeGateState(activity) + getAndroidIdParam(activity, "anid", false)
				+"&iBAD=" +iBAD;
	}

	public static String parameterString(long lastUpdate, long lastNewsUpdate,
			Activity activity, boolean gotPushNotification) {
		return parameterString(lastUpdate, lastNewsUpdate, activity,
				gotPushNotification, false);
	}

	public static String parameterString(long lastUpdate, long lastNewsUpdate,
			Activity activity, boolean gotPushNotification, boolean wantZip) {
		return parameterString(lastUpdate, lastNewsUpdate, activity,
				gotPushNotification, wantZip, true);
	}

	public static String parameterString(long lastUpdate, long lastNewsUpdate,
			Activity activity, boolean gotPushNotification, boolean wantZip,
			boolean sendUdidOrUid) {
		return parameterString(lastUpdate, lastNewsUpdate, activity,
				gotPushNotification, wantZip, sendUdidOrUid, null);
	}

	/**
	 * Its value is copied into the gplay field on every updateStats call.
	 */
	public static boolean getGplay(Context c) {
		return false;
	}

	/**
	 * Must run before the URL builders read metrics, width, height, market or aid. Every URL
	 * builder calls it first, so repeated calls query the package manager and the advertising ID
	 * each time.
	 */
	public static void updateStats(Context c) {

		if (metrics == null) {
			metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);

			// width is always the shorter side, regardless of orientation
			if (metrics.widthPixels < metrics.heightPixels) {
				width = metrics.widthPixels;
				height = metrics.heightPixels;
			} else {
				height = metrics.widthPixels;
				width = metrics.heightPixels;
			}
		}
		gplay = getGplay(c);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+c.getPackageName()));
		final PackageManager packageManager = c.getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		market = !list.isEmpty();
		
		
		// Any of the three failures leaves aid as it was, so a value from an earlier successful
		// call keeps being sent.
		AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(c);
        } catch (IOException e) {
            Logger.verbose("Cannot retrieve advertising ID: Google Play services too old");
        } catch (GooglePlayServicesNotAvailableException e) {
            Logger.verbose("Cannot retrieve advertising ID: Google Play services unavailable");
        } catch (GooglePlayServicesRepairableException e) {
            Logger.verbose("Cannot retrieve advertising ID: Google Play services temporarily unavailable");
        }
        if (adInfo != null) {
        	aid = (adInfo.isLimitAdTrackingEnabled() ? "-" : "") +  adInfo.getId();
        }
	}

	/**
	 * Main query builder used by the grid, assets and ping URLs. It refreshes statistics, reads
	 * the stored grid timestamp, then joins every device, build and identity value. Push details
	 * are added only when gotPushNotification is true.
	 */
	public static String parameterString(long lastUpdate, long lastNewsUpdate,
			Activity activity, boolean gotPushNotification, boolean wantZip,
			boolean sendUdidOrUid, String pid) {
		updateStats(activity);

		SharedPreferences prefs = activity.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		prefs.getLong("prefs_vgTs", 0);
		// gridTs defaults to 0 when the app has never stored one.
		long gridTs = prefs.getLong("gridTs", 0);

		// With sendUdidOrUid true the identifier goes out as "uid" or "did", according to
		// getUseUid. The "vsg" flag is sent only while the old video gallery is in use, and
		// "compression=zip" and "pid" appear only when requested.
		String res = "/?" + "appname="
				+ packageName + "&" + "model="
				+ URLEncoder.encode(Build.MODEL) + "&" + "sdk="
				+ Build.VERSION.SDK + "&" + "iapu="
				+ iapu + "&" + "os="
				+ URLEncoder.encode(Build.VERSION.RELEASE) + "&" + "cc="
				+ Locale.getDefault().getCountry() + "&" + "lc="
				+ Util.getO7LanguageCodeParam() + "&" + "v="
				+ URLEncoder.encode(version)+ (sendUdidOrUid ? ((getUseUid()) ? "&uid=" : "&did=") + URLEncoder.encode(udid) : "") 
				+  (aid != null ? ("&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid,
						activity))) : getAndroidIdParam(activity))
				+ "&" + "last_update=" + lastUpdate + "&" + "newsTs="
				+ lastNewsUpdate
				+ (!VideoGallery.useNewVideoGallery() ? "&" + "vsg=" + videoSharingGallery : "")
				+ "&"
				+ "gridTs=" + gridTs + "&"
				+ "ts=" + System.currentTimeMillis() + "&"
				+ "wifi=" + Util.isWifi(activity) + "&"
				+ "cpu=" + Util.getCPUSpeed() + "," + Util.getNumCores() + ","
				+ (Util.isNonARMArchitecture() ? "0" : "1") + "," + '1' + "&" + "lv=" + LIBRARY_VERSION + "&"
				+ "tzo=" + (TimeZone.getDefault().getRawOffset() / 1000)
				+ (gotPushNotification ? "&" + "rp=true" : "") + "&" + "cm="
				+ childMode + "&" + "w="
				+ width + "&" + "h=" + height + "&" + "ssc="
				+ activity.getString(R.string.scaleFactor) + "&" + "bld="
				+ build + "&" + "gplay=" + gplay + "&" + "market=" + market
				+ "&" + "ssf="
				+ (activity.getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK) + ","
				+ metrics.densityDpi + (wantZip ? "&compression=zip" : "")
				+ "&agp=" + getAgeGateState(activity) + ((pid != null) ? "&pid="
				+ URLEncoder.encode(pid) : "") + getAndroidIdParam(activity, "anid", false)
				+ "&sn="+Build.SERIAL 
				+ (plv != null ? ("&plv="+plv) : "")
				+ (sv != null ? ("&sV="+sv) : "") +
					"&iBAD=" +iBAD +
					"&gE="+activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
					+(customGridParams != null ? ("&"+customGridParams) : "");

		// Push details come from the launching intent's extras; "pnd" and "notification_action"
		// are each added only if present, the latter as "pna".
		if (gotPushNotification) {
			Intent i = activity.getIntent();

			if (i != null && activity.getIntent().getExtras() != null) {
				if (activity.getIntent().getExtras().containsKey("pnd")) {
					res += "&pnd="
							+ URLEncoder.encode(activity.getIntent().getExtras().getString("pnd"));
				}
				if (activity.getIntent().getExtras().containsKey("notification_action")) {
					res += "&pna="
							+ URLEncoder.encode(activity.getIntent().getExtras().getString("notification_action"));
				}
			}
		}
		return res;
	}

	public static String getO7MsgParam(Context c) {
		// The value is 1 when the device has a phone radio, otherwise 0.
		return "o7msg=" + (Util.hasPhoneRadio(c) ? "1" : "0");
	}

	public static void setOpenItemThroughLinkInterface(
			OpenItemThroughLinkInterface o) {
		openItemThroughLinkInterface = o;
	}

	public static void setOpenTalkingAppLinkInterface(OpenTalkingAppLinkInterface o) {
		openTalkingAppLinkInterface = o;
	}

	public static void setFrontCamera(boolean fcam) {
	}

	public static String getPackageName() {
		return packageName;
	}

	/**
	 * The path is <external storage>/Android/data/<pkg>/files/<pkg>.devel, built from packageName,
	 * so setPackageName must run first or the path contains "null". Any file at that path switches
	 * the URL builders to development hosts.
	 */
	public static File getDevBackendMarker() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ FunNetworks.getPackageName() + "/files/" + FunNetworks.getPackageName() + ".devel");
	}

	/**
	 * Reads the stored "jsonResponse" object; any failure in loading or reading it returns null.
	 */
	public static String getCC(Context c) {
		String ret = null;
		JSONResponse jr = null;
		try {
			jr = Util.JSONToObj(c,
					"jsonResponse", JSONResponse.class);
			ret = jr.clientCountryCode;
		} catch (Exception e) {
		}
		return ret;
	}

	
	
	
	public static void flurryEnabled(boolean enabled) {
		flurryEnabled = enabled;
	}

	public static boolean flurryEnabled() {
		Logger.debug("==870==", "flurryEnabled = " + flurryEnabled);
		return flurryEnabled;
	}

	/**
	 * Shortens both values to at most eight characters; vg is "none" when no video gallery zip has
	 * been extracted yet.
	 */
	public static String getContainerDebugInfo(Activity activity) {
		String nc = SoftNewsManager.getLocalSha1(activity);
		String vg = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString("videoGalleryLastExtractedZip", "none").replace(
						".zip", "");
		if (nc.length() > 8)
			nc = nc.substring(0, 8);

		if (vg.length() > 8)
			vg = vg.substring(0, 8);

		return "nc = " + nc + ", vg = " + vg;
	}

	/**
	 * Only a stored response of exactly 1 counts as true; no stored value (default 0) or any other
	 * number gives false.
	 */
	public static boolean getAgeGateState(Context activity) {
		SharedPreferences ps = activity.getSharedPreferences("com.ixtenix.agegate",
				Context.MODE_PRIVATE);
		return ps.getInt("ageGateResponse", 0) == 1;
	}

	public static int getAgeGateYearOfBirth(Activity activity) {
		SharedPreferences ps = activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE);
		// Returns AGE_GATE_YEAR_OF_BIRTH_UNKNOWN (-1) when no year has been stored.
		return ps.getInt("ageGateYearOfBirth", AGE_GATE_YEAR_OF_BIRTH_UNKNOWN);
	}

	/**
	 * Sent as the "lv" parameter by every URL builder.
	 */
	public static String LIBRARY_VERSION = "10.11";

	/**
	 * Target type for getCC's JSON load; its field name must match the stored JSON key.
	 */
	public static class JSONResponse implements NonObfuscatable {

		public String clientCountryCode;
	}

	public static void setPlv(String plv) {
		FunNetworks.plv = plv;
	}

	public static void setSv(String sv) {
		FunNetworks.sv = sv;
	}

	public static void setiBAD(boolean iBAD) {
		FunNetworks.iBAD = iBAD;
	}

	public static void setCustomGridParams(String customGridParams) {
		FunNetworks.customGridParams = customGridParams;
	}

}
