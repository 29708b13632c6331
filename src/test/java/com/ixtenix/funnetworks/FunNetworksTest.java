/*
 * Checks the URL builders and saved-state readers of FunNetworks under Robolectric. setUp resets
 * the static configuration before every test, and the tests compare parts of the produced URLs
 * against the configured values. Some tests switch hosts through apps2 and the developer backend
 * marker. Others write preferences or files and check that they are read back.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppView;
import com.ixtenix.funnetworks.util.UserIdConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FunNetworksTest {

	private static final String PREFIX = FunNetworks.GRID_URL_PREFIX_V2;
	/**
	 * The grid prefix with the APPS_OUTFIT7 host swapped for APPS2_OUTFIT7, the form URLs take
	 * once apps2 is in use.
	 */
	private static final String APPS2_PREFIX = PREFIX.replace(FunNetworks.APPS_OUTFIT7,
			FunNetworks.APPS2_OUTFIT7);

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// FunNetworks keeps this configuration statically, so it is reset for every test; the
		// VideoGallery flag and iapu are not reset here, which is why gridUrlIsPrefixAndParameters
		// restores them itself.
		FunNetworks.setPackageName("com.example.app");
		FunNetworks.setVersion("2.1");
		FunNetworks.setUDID("udid-1");
		FunNetworks.setUseUid(false);
		FunNetworks.setBuild("free");
		FunNetworks.setGridURLPrefix(PREFIX);
		FunNetworks.setAssetsURLServicePrefix(FunNetworks.ASSETS_URL_SERVICE_PREFIX_V1);
		FunNetworks.setPingURLPrefix(FunNetworks.APPS_OUTFIT7_PING_URL);
		RateThisAppView.debugMode = false;
	}

	private static void assertContains(String url, String... parts) {
		for (String part : parts)
			assertTrue(url + " lacks " + part, url.contains(part));
	}

	private void writeMarker(File marker, String firstLine) throws Exception {
		marker.getParentFile().mkdirs();
		// Files.write replaces any earlier content, so the marker holds just this line and a
		// newline.
		Files.write(marker.toPath(), (firstLine + "\n").getBytes());
	}

	@Test
	public void gridUrlIsPrefixAndParameters() {
		FunNetworks.setBuild("pro");
		FunNetworks.setIapu(true);
		String url = FunNetworks.getGridUrl(activity);
		assertTrue(url, url.startsWith("https://" + FunNetworks.APPS_OUTFIT7
				+ "/rest/talkingFriends/v3/Android/?appname=com.example.app&model="));
		assertContains(url, "&iapu=true&", "&v=2.1&did=udid-1&last_update=0&newsTs=0&vsg=false&gridTs=0&",
				"&ssc=1.0&bld=pro&");
		assertFalse(url.contains("&aid="));

		// Trace: 5 becomes last_update, 6 becomes newsTs, and "p 1" is form-encoded as p+1. The
		// true flags add rp and zip compression, and the URL uses the APPS2 host.
		String full = FunNetworks.getGridUrl(5, 6, true, activity, true, true, "p 1");
		assertTrue(full, full.startsWith(APPS2_PREFIX + "/?"));
		assertContains(full, "&last_update=5&newsTs=6&", "&rp=true", "&compression=zip", "&pid=p+1");

		FunNetworks.setUseUid(true);
		// With setUseUid(true) the device id goes out as uid; with the new video gallery on, vsg
		// is left out.
		assertContains(FunNetworks.getGridUrl(0, 0, false, activity, false), "&uid=udid-1&");
		VideoGallery.setUseNewVideoGallery(true);
		assertFalse(FunNetworks.getGridUrl(activity).contains("vsg="));
		VideoGallery.setUseNewVideoGallery(false);
		FunNetworks.setIapu(false);
	}

	@Test
	public void assetsServiceAndPingUrls() {
		// The assets URL takes the APPS2 host for true, last_update from the first argument and
		// newsTs 0; the ping URL keeps its own prefix.
		String assets = FunNetworks.getAssetsURLServiceUrl(7, true, activity);
		assertTrue(assets, assets.startsWith(FunNetworks.ASSETS_URL_SERVICE_PREFIX_V1.replace(
				FunNetworks.APPS_OUTFIT7, FunNetworks.APPS2_OUTFIT7) + "/?appname=com.example.app&"));
		assertContains(assets, "&last_update=7&newsTs=0&");
		String ping = FunNetworks.getAppsPingUrl(activity);
		assertTrue(ping, ping.startsWith(FunNetworks.APPS_OUTFIT7_PING_URL + "/?appname=com.example.app&"));
	}

	@Test
	public void rateUrl() {
		// Built from the package name, version and udid set in setUp, the star count and
		// RateThisAppView.debugMode as devel.
		assertEquals(FunNetworks.RATE_THIS_APP_URL + "/?appId=com.example.app&v=2.1&lv=10.11&udid=udid-1"
				+ "&stars=4&devel=false", FunNetworks.getRateUrl(false, 4));
		RateThisAppView.debugMode = true;
		assertTrue(FunNetworks.getRateUrl(true, 5).endsWith("&stars=5&devel=true"));
	}

	@Test
	public void isSubscribedUrl() {
		// The flag picks the APPS2 host, and setUseUid switches the query key from udid to uid.
		assertEquals(FunNetworks.APPS_OUTFIT7_IS_SUBSCRIBED_URL.replace(FunNetworks.APPS_OUTFIT7,
				FunNetworks.APPS2_OUTFIT7) + "/?udid=udid-1", FunNetworks.getAppsIsSubscribedUrl(true));
		FunNetworks.setUseUid(true);
		assertEquals(FunNetworks.APPS_OUTFIT7_IS_SUBSCRIBED_URL + "/?uid=udid-1",
				FunNetworks.getAppsIsSubscribedUrl(false));
	}

	@Test
	public void newVideoGalleryUrl() {
		// The -tencent suffix yields appStore=tencent; the rId value, cut between &rId= and
		// &iBAD=, must be the same on a second call.
		FunNetworks.setGridURLPrefix(PREFIX + "-tencent");
		String url = FunNetworks.getNewVideoGalleryUrl(activity, false, 9);
		assertTrue(url, url.startsWith(FunNetworks.NEW_VIDEO_GALLERY_URL + "/?appId=com.example.app"
				+ "&appVersion=2.1&lv=10.11&udid=udid-1&devel=false&platform=android&appStore=tencent&model="));
		assertContains(url, "&vgTs=9&");
		String reportingId = url.substring(url.indexOf("&rId="), url.indexOf("&iBAD="));
		assertContains(FunNetworks.getNewVideoGalleryUrl(activity, false, 9), reportingId);

		// A -devel prefix gives devel=true and no appStore parameter.
		FunNetworks.setGridURLPrefix(PREFIX + "-devel");
		url = FunNetworks.getNewVideoGalleryUrl(activity, false, 0);
		assertContains(url, "&devel=true&platform=android&model=");
	}

	@Test
	public void interstitialUrlReadsSavedBillingState() {
		// The APPS2 host, devel and ts come first; iape reflects the boolean iape preference,
		// false until it is stored as true.
		String url = FunNetworks.getO7InterstitialUrl("http://" + FunNetworks.APPS_OUTFIT7 + "/ads",
				activity, true, 3);
		assertTrue(url, url.startsWith("http://" + FunNetworks.APPS2_OUTFIT7 + "/ads/?devel=false&ts="));
		assertContains(url, "&uid=udid-1&", "&last_update=3&", "&ssc=1.0&", "&iape=false&", "&o7msg=");
		activity.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean("iape", true).commit();
		assertContains(FunNetworks.getO7InterstitialUrl("http://x/ads", activity, false, 0), "&iape=true&");
	}

	@Test
	public void apps2SwitchesBackendHost() {
		// apps2 is off for a fresh activity; turning it on changes the authority,
		// replaceApps2Maybe and the grid URL together.
		assertFalse(FunNetworks.getUseApps2(activity));
		assertEquals(FunNetworks.APPS_OUTFIT7, FunNetworks.getProperAuthorityURI(activity));
		FunNetworks.setUseApps2(activity, true);
		assertTrue(FunNetworks.getUseApps2(activity));
		assertEquals(FunNetworks.APPS2_OUTFIT7, FunNetworks.getProperAuthorityURI(activity));
		assertEquals(APPS2_PREFIX, FunNetworks.replaceApps2Maybe(PREFIX, activity));
		assertTrue(FunNetworks.getGridUrl(activity).startsWith(APPS2_PREFIX + "/?"));
	}

	@Test
	public void developerBackendMarker() throws Exception {
		assertFalse(FunNetworks.getDevBackendMarker().exists());
		assertEquals(FunNetworks.RATE_THIS_APP_URL, FunNetworks.replaceApps2Maybe(FunNetworks.RATE_THIS_APP_URL, false));

		writeMarker(new File(android.os.Environment.getExternalStorageDirectory(), "Android/com.example.app.devel"),
				"o7be=localhost:8080");
		assertEquals(FunNetworks.RATE_THIS_APP_URL, FunNetworks.replaceApps2Maybe(FunNetworks.RATE_THIS_APP_URL, false));

		writeMarker(FunNetworks.getDevBackendMarker(), "o7be=localhost:8080");
		assertTrue(FunNetworks.getRateUrl(false, 1).startsWith("https://localhost:8080/rest/"));
		assertEquals("https://localhost:8080/rest/talkingFriends/v1/ping",
				FunNetworks.devMarkerReplaceUrl(FunNetworks.APPS_OUTFIT7_PING_URL));
		assertEquals("be.backend.example", FunNetworks.getProperAuthorityURI(activity));
		FunNetworks.setGridURLPrefix(PREFIX + "-tencent");
		assertEquals("https://be.backend.example/rest/talkingFriends/v3/Android-tencent",
				FunNetworks.getGridURLPrefix());
		FunNetworks.setGridURLPrefix(PREFIX);
		assertEquals(PREFIX, FunNetworks.getGridURLPrefix());

		// A marker whose line is not o7be= still moves the ping URL, to be.backend.example.
		writeMarker(FunNetworks.getDevBackendMarker(), "some other line");
		assertEquals("https://be.backend.example/rest/talkingFriends/v1/ping",
				FunNetworks.devMarkerReplaceUrl(FunNetworks.APPS_OUTFIT7_PING_URL));
	}

	@Test
	public void gridPrefixDevelHandling() {
		FunNetworks.setGridURLPrefix(PREFIX + "-devel");
		// -devel alone maps to GRID_URL_PREFIX_V2_DEVEL, while -devel-tencent just drops -devel.
		assertEquals(FunNetworks.GRID_URL_PREFIX_V2_DEVEL, FunNetworks.getGridURLPrefix());
		FunNetworks.setGridURLPrefix(PREFIX + "-devel-tencent");
		assertEquals(PREFIX + "-tencent", FunNetworks.getGridURLPrefix());
	}

	@Test
	public void savedStateIsReadBack() throws Exception {
		// getCC reads clientCountryCode from the jsonResponse file in the files folder and is null
		// without that file.
		assertNull(FunNetworks.getCC(activity));
		Files.write(new File(activity.getFilesDir(), "jsonResponse").toPath(),
				"{\"clientCountryCode\":\"SI\"}".getBytes());
		assertEquals("SI", FunNetworks.getCC(activity));

		assertEquals("nc = none, vg = none", FunNetworks.getContainerDebugInfo(activity));
		activity.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, 0).edit()
				.putString(SoftNewsManager.PREF_LOCAL_SHA1, "0123456789abcdef")
				.putString("videoGalleryLastExtractedZip", "fedcba9876.zip").commit();
		// The debug info shows the first 8 characters of each stored value: 0123456789abcdef gives
		// 01234567 and fedcba9876.zip gives fedcba98, with none when unset.
		assertEquals("nc = 01234567, vg = fedcba98", FunNetworks.getContainerDebugInfo(activity));

		assertFalse(FunNetworks.getAgeGateState(activity));
		assertEquals(FunNetworks.AGE_GATE_YEAR_OF_BIRTH_UNKNOWN, FunNetworks.getAgeGateYearOfBirth(activity));
		// Age gate values come from the com.ixtenix.agegate preferences; ageGateResponse 1 reads
		// as true.
		activity.getSharedPreferences("com.ixtenix.agegate", 0).edit().putInt("ageGateResponse", 1)
				.putInt("ageGateYearOfBirth", 2001).commit();
		assertTrue(FunNetworks.getAgeGateState(activity));
		assertEquals(2001, FunNetworks.getAgeGateYearOfBirth(activity));
	}

	@Test
	public void androidIdParam() {
		assertEquals("", FunNetworks.getAndroidIdParam(activity));
		// Each listed value yields no parameter, just like an unset id.
		for (String dropped : new String[] { "9774d56d682e549c", "null", " " }) {
			Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, dropped);
			assertEquals("", FunNetworks.getAndroidIdParam(activity));
		}
		// The id is trimmed, so " abc " is hashed as abc into 40 hex digits; the anid form with
		// false sends abc raw.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, " abc ");
		String uid = UserIdConverter.udidToUid("abc", activity);
		assertTrue(uid.matches("[0-9a-f]{40}"));
		assertFalse(uid.equals(UserIdConverter.udidToUid("abd", activity)));
		assertEquals("&aid=" + uid, FunNetworks.getAndroidIdParam(activity));
		assertEquals("&anid=abc", FunNetworks.getAndroidIdParam(activity, "anid", false));
		// The grid URL carries both forms.
		assertContains(FunNetworks.getGridUrl(activity), "&aid=" + uid + "&", "&anid=abc&");
	}

	@Test
	public void linkHandOff() {
		final List<String> opened = new ArrayList<String>();
		// Each link call goes to its interface in call order. With null interfaces each call logs
		// one error instead, and exactly those two errors appear in the log.
		FunNetworks.setOpenItemThroughLinkInterface(opened::add);
		FunNetworks.setOpenTalkingAppLinkInterface(opened::add);
		FunNetworks.openItemThroughLink("hat");
		FunNetworks.openTalkingAppLink("com.example.other");
		assertEquals(List.of("hat", "com.example.other"), opened);

		FunNetworks.setOpenItemThroughLinkInterface(null);
		FunNetworks.setOpenTalkingAppLinkInterface(null);
		FunNetworks.openItemThroughLink("hat");
		FunNetworks.openTalkingAppLink("com.example.other");
		List<String> errors = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.type == android.util.Log.ERROR)
				errors.add(item.msg);
		assertEquals(List.of("No interface set to open link in wardrobe!",
				"No interface set to open talking app link!"), errors);
	}
}
