/*
 * Holds the app id, key and platform in static fields set by Init and Login, and PayHttp reads
 * them. PayHttp builds a form body from the app id, platform, item id and price, and signs it with
 * HMAC-SHA256 under the app key. It posts the body with the hex signature appended and returns the
 * server's reply as text. Any failure, from an unset field to a non-200 status, comes back as the
 * fixed fail JSON rather than an exception.
 */
package com.ixtenix.talkingfriends.billing.tencent;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Log;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Checks a payment with the pay server. */
public class LcaoHttpUrl {
    private static final String TAG = LcaoHttpUrl.class.getName();

    public static final String PAY_CHECK_URL = "https://" + FunNetworks.APPS_OUTFIT7
            + "/rest/talkingFriends/v1/china/tencent/pay-check";
    private static final String FAILED = "{\"result\":\"fail\"}";

    /**
     * Shared by every caller; the last Init and Login win.
     */
    private static String appId;
    private static String appKey;
    private static String platform;

    public static void Init(String appId, String appKey) {
        LcaoHttpUrl.appId = appId;
        LcaoHttpUrl.appKey = appKey;
    }

    /** platform: "qq" or "wx". */
    public static void Login(String platform) {
        LcaoHttpUrl.platform = platform;
    }

    /** Returns the pay server's answer, {"result":"success"} when it confirms the payment. */
    public static String PayHttp(String iapId, String price) {
        try {
            // Before Init or Login a field is null, so encode or getBytes throws and the catch
            // returns FAILED.
            String params = "appId=" + URLEncoder.encode(appId, "UTF-8")
                    + "&platform=" + URLEncoder.encode(platform, "UTF-8")
                    + "&itemId=" + URLEncoder.encode(iapId, "UTF-8")
                    + "&price=" + URLEncoder.encode(price, "UTF-8");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // %064x left-pads with zeros, so a digest whose first byte is 0 still gives 64 hex
            // digits; signum 1 keeps the BigInteger positive.
            String sig = String.format("%064x",
                    new BigInteger(1, mac.doFinal(params.getBytes(StandardCharsets.UTF_8))));

            URL url = new URL(FunNetworks.replaceApps2Maybe(PAY_CHECK_URL, false));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // sig is appended after signing, so only params is covered by it.
                out.write((params + "&sig=" + sig).getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return FAILED;
            }
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \\A delimiter makes the whole body one token; an empty body throws
                // NoSuchElementException, which also becomes FAILED.
                return in.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            Log.e(TAG, "PayHttp", e);
            return FAILED;
        }
    }
}
