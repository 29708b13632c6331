/*
 * Turns a purchase's info map and state into one flat JSON object, posts it to the purchase report
 * URL and returns the HTTP status; callers learn only the status, not the response body.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Reports purchases to the backend. */
public class O7ChinaStatisticUtil {
    private static final String TAG = O7ChinaStatisticUtil.class.getName();

    public static final String PURCHASE_REPORT_URL = "https://" + FunNetworks.APPS_OUTFIT7
            + "/rest/talkingFriends/v1/china/purchase-report";

    /** Posts the purchase info and its state as JSON; returns the HTTP status, -1 when the request fails. */
    public static int statisticReport(Activity activity, EventBus eventBus, Map<String, String> purchaseInfo,
                                      PurchaseState purchaseState) {
        JsonObject report = new JsonObject();
        // Every value goes in as a string; a key named purchaseState is overwritten by the next
        // line, since addProperty replaces members.
        for (Map.Entry<String, String> entry : purchaseInfo.entrySet()) {
            report.addProperty(entry.getKey(), entry.getValue());
        }
        // name() gives text such as PURCHASED, not the ordinal that PurchaseDatabase stores.
        report.addProperty("purchaseState", purchaseState.name());
        try {
            // As the tests check for the grid prefix, replaceApps2Maybe with the activity swaps
            // the APPS_OUTFIT7 host for APPS2_OUTFIT7 once FunNetworks.setUseApps2(activity, true)
            // was called.
            URL url = new URL(FunNetworks.replaceApps2Maybe(PURCHASE_REPORT_URL, activity));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Error statuses such as 500 are returned as they are, and a reply that is not valid
            // HTTP gives -1. Only IOException is caught, so other exceptions reach the caller.
            int status = connection.getResponseCode();
            connection.disconnect();
            return status;
        } catch (IOException e) {
            Log.e(TAG, "statisticReport", e);
            return -1;
        }
    }
}
