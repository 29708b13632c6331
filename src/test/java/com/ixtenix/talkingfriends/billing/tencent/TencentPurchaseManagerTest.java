/*
 * Robolectric tests for TencentPurchaseManager that drive it through the YSDK and Midas stubs, a
 * real EventBus and a local HTTPS server. setUp starts the server and points the dev-backend
 * marker file at its port. The server records each request as "path body" in requests and answers
 * pay-check calls with payAnswer. Tests then assert on three things: the purchase events collected
 * from id -202, the YSDK calls the stub logs under tag "YSDKApi", and the dialogs Robolectric
 * tracks. Results that come back through the server thread arrive on the main looper, so those
 * tests wait in awaitPurchase.
 */
package com.ixtenix.talkingfriends.billing.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class TencentPurchaseManagerTest {
    private static final String PAY_CHECK_PATH = "/rest/talkingFriends/v1/china/tencent/pay-check";
    private static final String REPORT_PATH = "/rest/talkingFriends/v1/china/purchase-report";

    /**
     * Filled by the -202 listener in firing order, so index 0 is the first purchase event of the
     * test.
     */
    private final List<PurchaseStateChangeData> purchases = new ArrayList<>();
    /**
     * Written on the server's handler thread and read by the test thread, hence a blocking queue
     * that tests poll with a timeout.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Read on the server thread for every pay-check request; a test must set it before the
     * purchase starts.
     */
    private volatile String payAnswer = "{\"result\":\"success\"}";
    /**
     * Handed to every manager that newManager builds, so entries put by a test before newManager,
     * such as STATISTIC_ENABLE, take effect.
     */
    private final Map<String, String> settings = new HashMap<>();
    /**
     * Built once and kept for all tests in the JVM, so keytool runs at most once.
     */
    private static SSLContext tls;
    private HttpsServer server;
    private Activity activity;
    private EventBus eventBus;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the marker file.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        // Process-wide default, so every HttpsURLConnection in the manager trusts the self-signed
        // certificate of this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        // One catch-all context handles every path, including the report path that just gets "{}".
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = (path.equals(PAY_CHECK_PATH) ? payAnswer : "{}").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent so the client reads the whole answer without chunking.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();

        // setup() takes the activity through create, start and resume, as the manager needs a live
        // activity for its dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FunNetworks.setPackageName(activity.getPackageName());
        FunNetworks.setVersion("1.0");
        FunNetworks.setUDID("udid-1");
        File marker = FunNetworks.getDevBackendMarker();
        marker.getParentFile().mkdirs();
        Files.write(marker.toPath(), ("o7be=127.0.0.1:" + server.getAddress().getPort()).getBytes());

        eventBus = new EventBus();
        // Purchase state changes come on id -202; the cast fails the test if another payload type
        // is fired there.
        eventBus.addListener(-202, (id, data) -> purchases.add((PurchaseStateChangeData) data));
        settings.put("MIDAS_APPID", "1450000000");
        settings.put("MIDAS_APPKEY", "secret");
        // Both flags are static and outlive a test, so each test resets them; otherwise a paid
        // answer or an unfinished purchase would leak into the next test.
        YSDKApi.setAnswerPaid(false);
        TencentPurchaseManager.purchaseInProgress = false;
    }

    @After
    public void tearDown() {
        server.stop(0);
        YSDKApi.setAnswerPaid(false);
    }

    /** A TLS context whose key and trust are one self-signed certificate for 127.0.0.1, made once by keytool. */
    private static SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("server", ".p12");
            // Only the unique name is kept; keytool has to create the store itself rather than
            // read an empty file.
            store.delete();
            String password = "changeit";
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", password, "-alias", "server", "-keyalg", "RSA",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
            // A nonzero keytool exit fails the test here, before the store is read.
            assertEquals(0, keytool.waitFor());
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password.toCharArray());
            }
            store.delete();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same store gives the trust, so the client trusts exactly this one certificate.
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    /**
     * Each call builds a new manager. Construction shows the platform dialog and logs onCreate and
     * handleIntent, and it sees any orders an earlier manager saved. Recharge amounts in the tests
     * are ten times these prices: unlock at 6 gives "recharge 60", gold100 at 1 gives "recharge
     * 10".
     */
    private TencentPurchaseManager newManager() {
        Map<String, Map<String, String>> priceList = new HashMap<>();
        priceList.put("unlock", Map.of("price", "6", "name", "Unlock all"));
        priceList.put("gold100", Map.of("price", "1", "name", "100 gold"));
        return new TencentPurchaseManager(activity, eventBus, priceList, settings);
    }

    /**
     * Fails unless the newest dialog is showing before the click and closed after it.
     */
    private static Dialog clickOnLoginView(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    /**
     * Messages come in call order and include every YSDK call of the test so far, unless a test
     * clears ShadowLog.
     */
    private static List<String> ysdkCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YSDKApi")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Idles the main looper and sleeps 10 ms, up to 500 times (about 5 s), until count events
     * exist. It then requires exactly count, so an extra event also fails the test. It returns the
     * newest event.
     */
    private PurchaseStateChangeData awaitPurchase(int count) throws InterruptedException {
        for (int i = 0; i < 500 && purchases.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, purchases.size());
        return purchases.get(count - 1);
    }

    /**
     * Feeds the Midas callback by hand and returns only the newest event. A CANCELED event that
     * buy fires while logged out is therefore skipped.
     */
    private PurchaseStateChangeData buyThroughMidas(TencentPurchaseManager manager, String iapId, int resultCode) {
        manager.buy(iapId);
        APMidasResponse response = new APMidasResponse();
        response.resultCode = resultCode;
        manager.MidasPayCallBack(response);
        return purchases.get(purchases.size() - 1);
    }

    @Test
    public void startSetsUpYsdkAndShowsLoginView() {
        newManager();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_choose_platform_title),
                ((TextView) dialog.findViewById(R.id.o7AlertDialogTitle)).getText().toString());
        assertEquals("QQ", ((TextView) dialog.findViewById(R.id.o7AlertDialogButtonNeutral)).getText().toString());
        // Only the two setup calls have reached YSDK; no login starts before a button is pressed.
        assertEquals(List.of("onCreate", "handleIntent"), ysdkCalls());
        dialog.findViewById(R.id.o7AlertDialogButtonClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loginResumesPendingPurchase() throws Exception {
        TencentPurchaseManager manager = newManager();
        Dialog first = ShadowDialog.getLatestDialog();
        // Buying while logged out cancels at once with a first event, and it shows a new login
        // dialog, which is why the dialog clicked next is not the first one.
        manager.buy("gold100");
        assertEquals(PurchaseState.CANCELED, purchases.get(0).getPurchaseState());
        assertNotSame(first, clickOnLoginView(R.id.o7AlertDialogButtonPositive));
        assertTrue(ysdkCalls().contains("login WX"));
        // The positive button logs in with WX; the stub answers success at once, so the pending
        // gold100 (price 1, recharge 10) resumes without a second buy call. The stub then answers
        // unpaid, which gives the second CANCELED.
        assertTrue(ysdkCalls().contains("recharge 10"));
        assertEquals(PurchaseState.CANCELED, awaitPurchase(2).getPurchaseState());
    }

    @Test
    public void failedLoginLeavesUserLoggedOut() {
        TencentPurchaseManager manager = newManager();
        clickOnLoginView(R.id.o7AlertDialogButtonNeutral);
        UserLoginRet failed = new UserLoginRet();
        failed.flag = -1;
        // The failure notice comes after the stub's successful QQ login and must leave the user
        // logged out again.
        manager.OnLoginNotify(failed);
        manager.buy("gold100");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PurchaseState.CANCELED, purchases.get(0).getPurchaseState());
        assertFalse(ysdkCalls().contains("recharge 10"));
    }

    @Test
    public void paidPurchaseIsCheckedWithPayServer() throws Exception {
        TencentPurchaseManager manager = newManager();
        clickOnLoginView(R.id.o7AlertDialogButtonNeutral);
        // With a paid answer the manager goes on to check the purchase with the pay server before
        // it fires PURCHASED.
        YSDKApi.setAnswerPaid(true);
        manager.buy("unlock");
        PurchaseStateChangeData data = awaitPurchase(1);
        assertEquals(PurchaseState.PURCHASED, data.getPurchaseState());
        assertEquals("unlock", data.getItemId());
        assertTrue(ysdkCalls().contains("recharge 60"));
        String check = requests.poll(5, TimeUnit.SECONDS);
        // The form body carries the app id from settings, the platform, the item and its price;
        // only the prefix up to sig= is checked, not the signature.
        assertTrue(check, check.startsWith(PAY_CHECK_PATH + " appId=1450000000&platform=qq&itemId=unlock&price=6&sig="));
        assertEquals(Set.of("unlock"), manager.getBoughtIapIds());
    }

    @Test
    public void failedPayCheckEndsInError() throws Exception {
        // A fail answer from the pay server must give ERROR and record nothing as bought.
        payAnswer = "{\"result\":\"fail\"}";
        TencentPurchaseManager manager = newManager();
        clickOnLoginView(R.id.o7AlertDialogButtonNeutral);
        YSDKApi.setAnswerPaid(true);
        manager.buy("unlock");
        assertEquals(PurchaseState.ERROR, awaitPurchase(1).getPurchaseState());
        assertTrue(manager.getBoughtIapIds().isEmpty());
    }

    @Test
    public void midasCallbacks() {
        TencentPurchaseManager manager = newManager();
        // Result code 0 maps to PURCHASED, 2 to CANCELED and -1 to ERROR.
        assertEquals(PurchaseState.PURCHASED, buyThroughMidas(manager, "gold100", 0).getPurchaseState());
        assertEquals(PurchaseState.CANCELED, buyThroughMidas(manager, "gold100", 2).getPurchaseState());
        assertEquals(PurchaseState.ERROR, buyThroughMidas(manager, "gold100", -1).getPurchaseState());

        clickOnLoginView(R.id.o7AlertDialogButtonNeutral);
        // After a QQ login, the Midas need-login callback must drop the login, so the next buy
        // shows the dialog and makes no recharge.
        manager.MidasPayNeedLogin();
        manager.buy("gold100");
        assertFalse(ysdkCalls().contains("recharge 10"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void purchaseIsReported() throws Exception {
        List<Object> reported = new ArrayList<>();
        eventBus.addListener(-205, (id, data) -> reported.add(data));
        TencentPurchaseManager manager = newManager();
        clickOnLoginView(R.id.o7AlertDialogButtonNeutral);
        YSDKApi.setAnswerPaid(true);
        manager.buy("gold100");
        awaitPurchase(1);

        // The pay check is sent before the report, so the queue yields them in that order.
        assertTrue(requests.poll(5, TimeUnit.SECONDS).startsWith(PAY_CHECK_PATH));
        String report = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(report, report.startsWith(REPORT_PATH + " "));
        JsonObject json = JsonParser.parseString(report.substring(REPORT_PATH.length() + 1)).getAsJsonObject();
        assertEquals("gold100", json.get("itemId").getAsString());
        assertEquals("PURCHASED", json.get("purchaseState").getAsString());
        assertEquals("1", json.get("price").getAsString());
        assertEquals("udid-1", json.get("userId").getAsString());

        // Event -205 carries a pair of the item id and a JSON string that holds productId.
        Pair<?, ?> purchaseData = (Pair<?, ?>) reported.get(0);
        assertEquals("gold100", purchaseData.first);
        assertTrue(purchaseData.second.toString().contains("\"productId\":\"gold100\""));
        assertEquals("InAppPurchaseCompleted tencent=gold100",
                ShadowLog.getLogsForTag(Analytics.class.getName()).get(0).msg);
    }

    @Test
    public void noReportWhenStatisticsAreOff() throws Exception {
        settings.put("STATISTIC_ENABLE", "false");
        List<Object> reported = new ArrayList<>();
        eventBus.addListener(-205, (id, data) -> reported.add(data));
        TencentPurchaseManager manager = newManager();
        assertEquals(PurchaseState.PURCHASED, buyThroughMidas(manager, "gold100", 0).getPurchaseState());
        assertTrue(reported.isEmpty());
        // Waits 300 ms to show that no request at all reaches the server when statistics are off.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void ordersAndBoughtItemsAreKeptAcrossRestart() {
        TencentPurchaseManager manager = newManager();
        for (String iapId : new String[]{"unlock", "unlock", "gold100", "gold100"}) {
            // Four PURCHASED callbacks: unlock twice, gold100 twice.
            buyThroughMidas(manager, iapId, 0);
        }
        TencentPurchaseManager restarted = newManager();
        // A fresh manager reads back what the first saved; the set holds each id once.
        assertEquals(Set.of("unlock", "gold100"), restarted.getBoughtIapIds());
        List<String> ordered = new ArrayList<>();
        for (PurchaseStateChangeData order : restarted.readAllOrders()) {
            assertEquals(PurchaseState.PURCHASED, order.getPurchaseState());
            ordered.add(order.getItemId());
        }
        // Three orders survive out of four purchases: the repeated unlock is kept once, while both
        // gold100 orders are kept, in purchase order.
        assertEquals(List.of("unlock", "gold100", "gold100"), ordered);
    }

    @Test
    public void priceList() {
        PurchaseManager manager = newManager();
        // The price string "6" becomes "6元" and the pair (6f, "rmb"); unknown ids give null from
        // both.
        assertEquals("6元", manager.getPrice("unlock"));
        assertEquals(Pair.create(6f, "rmb"), manager.getPricePair("unlock"));
        assertNull(manager.getPrice("missing"));
        assertNull(manager.getPricePair("missing"));
        assertEquals("100 gold", ((TencentPurchaseManager) manager).getName("gold100"));
        assertEquals("tencent", manager.getStoreName());
    }

    @Test
    public void billingCheckSavesIape() {
        List<Integer> fired = new ArrayList<>();
        eventBus.addListener(-200, (id, data) -> fired.add(id));
        // The check fires -200 exactly once. It also leaves a flag that FunNetworks then puts into
        // the V2 interstitial URL as iape=true.
        newManager().checkBillingSupported(List.of("unlock"));
        assertEquals(List.of(-200), fired);
        FunNetworks.setGridURLPrefix(FunNetworks.GRID_URL_PREFIX_V2);
        assertTrue(FunNetworks.getO7InterstitialUrl("http://x/ads", activity, false, 0).contains("&iape=true&"));
    }

    @Test
    public void lifecycleEventsReachYsdk() {
        newManager();
        // Drops the construction-time calls so only the lifecycle calls below are compared.
        ShadowLog.clear();
        eventBus.fireEvent(-1);
        eventBus.fireEvent(-2);
        eventBus.fireEvent(-4);
        eventBus.fireEvent(-12);
        eventBus.fireEvent(-13, new Intent());
        eventBus.fireEvent(-9, new ActivityResult(7, Activity.RESULT_OK, null));
        eventBus.fireEvent(-6);
        // Event ids map to YSDK calls: -1 resume, -2 pause, -4 stop, -12 restart, -13
        // handleIntent, -9 onActivityResult (7 and RESULT_OK, which is -1), and -6 destroy.
        assertEquals(List.of("onResume", "onPause", "onStop", "onRestart", "handleIntent",
                "onActivityResult 7 -1", "onDestroy"), ysdkCalls());

        // Event -10 must finish the activity and kill the process, which ShadowProcess records
        // instead of doing.
        eventBus.fireEvent(-10);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
