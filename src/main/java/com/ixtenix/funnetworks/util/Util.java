/*
 * Static helpers that read device and environment facts: locale language, network type, CPU
 * frequency and core count, ABI and phone radio. It also keeps one generated reporting id in the
 * FunNetworks shared preferences and parses JSON files from the app's files folder with Gson.
 * Apart from that preference, the methods keep no state of their own.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.ixtenix.funnetworks.FunNetworks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Locale;
import java.util.UUID;

public class Util {

	private static final String CPU_MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	private static final String PREF_REPORTING_ID = "reportingId";

	public static String getO7LanguageCodeParam() {
		// Only the language, no country: en_US gives "en".
		return Locale.getDefault().getLanguage();
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which yields false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The CPU's top frequency in MHz, 0 when it can't be read. */
	public static int getCPUSpeed() {
		try (BufferedReader r = new BufferedReader(new FileReader(CPU_MAX_FREQ))) {
			// The file holds kHz, so "1800000" gives 1800; a missing file, an empty file or a
			// non-number lands in the catch and gives 0.
			return Integer.parseInt(r.readLine().trim()) / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getNumCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static boolean isNonARMArchitecture() {
		// For example "arm64-v8a" gives false and "x86" gives true.
		return !Build.CPU_ABI.startsWith("arm");
	}

	public static boolean hasPhoneRadio(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null service, as on a device without telephony, counts as no radio.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** An id made once and kept in the preferences. */
	public static String getReportingID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_REPORTING_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes at once, so later calls and later runs read back the same id.
			prefs.edit().putString(PREF_REPORTING_ID, id).commit();
		}
		return id;
	}

	/** Parses the JSON that the app saved under name in its files folder. */
	public static <T> T JSONToObj(Context context, String name, Class<T> type)
			throws IOException {
		// A missing file throws FileNotFoundException to the caller.
		try (Reader r = new FileReader(new File(context.getFilesDir(), name))) {
			return new Gson().fromJson(r, type);
		}
	}
}
