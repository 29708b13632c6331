/*
 * Acts as the base billing manager for China stores. It reads prices and names from a supplied
 * price list, keeps the ids of bought items in a local purchase database, and reacts to ids fired
 * on an event bus. The constructor loads bought ids from the database, registers its listeners,
 * reads the app label and the STATISTIC_ENABLE setting, and then tries to load a Jinke
 * implementation by reflection. The protected purchaseStateChange records purchases and fires
 * -202. onEvent handles -202 by logging analytics and, when statistics are on, calling
 * reportToO7Backend. Every database access locks on the PurchaseDatabase class.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Pair;

import com.jinke.demand.JinkeInterface;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Log;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Subclasses supply the store-specific parts and report results through purchaseStateChange, which
 * this class turns into bus events.
 */
public abstract class ChinaPurchaseManager implements PurchaseManager, EventListener {
    private static final String TAG = ChinaPurchaseManager.class.getName();

    protected final Activity activity;
    private String gameKey;
    private String channelKey;
    protected String openID;
    protected final EventBus eventBus;
    /**
     * Filled from the database at construction and grown by purchaseStateChange; getBoughtIapIds
     * hands out this same set, not a copy.
     */
    protected final Set<String> boughtIapIds;

    /**
     * Static and not final, so a subclass that reassigns it changes the suffix for every instance;
     * getPrice appends it to the raw price.
     */
    protected static String CURRENCY = "元";
    /**
     * Used as the analytics parameter key, as the store name, and as the second segment of
     * orderId.
     */
    protected static String ANALYTICS_BILLING_PARAM_KEY = "china_unnamed";
    protected Map<String, Map<String, String>> priceList;
    protected Map<String, String> settingsList;
    /**
     * Stays empty until setAccountId is called; reportToO7Backend only sends it when it is
     * non-empty.
     */
    private String accountId = "";
    protected String orderId;

    protected String gameName = "holy_shit!";

    protected boolean isBillingInitialized = false;

    /**
     * Defaults to true, so statistics stay on unless STATISTIC_ENABLE is exactly "false".
     */
    private boolean doStatistcs = true;
    private boolean doTrack = false;
    protected String lastTransaction_iapId = "";
    /**
     * Set by buy from the price list entry of the item being bought.
     */
    protected Double price = 0.0;

    ////////////////////////////////////////////////////////////////////////////
    // ------------------------------Jinke----------------------------------- //
    ////////////////////////////////////////////////////////////////////////////
    private JinkeInterface mJinkeInterface = null;

    public ChinaPurchaseManager(Activity activity, EventBus eventBus, Map<String, Map<String, String>> priceList, Map<String, String> settingsList) {
        Log.d(TAG, "China Common PurchaseManager constructor");
        this.activity = activity;
        this.eventBus = eventBus;
        this.settingsList = settingsList;
        this.priceList = priceList;

        gameKey = KeyHouse.getGameKey(activity);
        channelKey = KeyHouse.getStoreKey();

        boughtIapIds = readPurchasedItems(); // do this before registering event
        // listener

        eventBus.addListener(-10, this);
        // Every id registered here must appear in onEvent's switch, because its default branch
        // throws IllegalStateException.
        eventBus.addListener(-1, this);
        eventBus.addListener(-2, this);
        eventBus.addListener(-6, this);
        eventBus.addListener(-202, this);
        eventBus.addListener(-200, this);
        eventBus.addListener(-3, this);
        eventBus.addListener(-4, this);
        eventBus.addListener(-12, this);
        eventBus.addListener(-13, this);
        eventBus.addListener(-9, this);

        // 统计应用名称
        if (activity.getApplicationInfo().nonLocalizedLabel != null) {
            // Prefers the non-localized label and falls back to the loaded label; the result
            // becomes the first segment of orderId.
            gameName = activity.getApplicationInfo().nonLocalizedLabel.toString();
        } else {
            gameName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        }

        // Only the exact strings "false" and "true" change the flag; a missing key or any other
        // value keeps the default of true. settingsList must not be null.
        if (settingsList.containsKey("STATISTIC_ENABLE") && settingsList.get("STATISTIC_ENABLE").equals("false")) {
            doStatistcs = false;
        } else if (settingsList.containsKey("STATISTIC_ENABLE") && settingsList.get("STATISTIC_ENABLE").equals("true")) {
            doStatistcs = true;
        }

        // 增加用户中心
        userCenterLogin();
    }

    /**
     * Empty by default, so subclasses can override it.
     */
    protected void initStatistSdk() {
    }

    /**
     * Dispatches bus events; ids that are registered but need no work still need a case so the
     * default branch does not throw.
     */
    @Override
    public void onEvent(int eventId, Object eventData) {
        switch (eventId) {
            case -200: {
                // Marks the "iape" preference the first time -200 arrives; later events skip the
                // write because the flag is already true.
                SharedPreferences settings = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
                if (!settings.getBoolean("iape", false)) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("iape", true);
                    editor.commit();
                }

                break;
            }
            case -202: {
                PurchaseStateChangeData data = (PurchaseStateChangeData) eventData;
                String itemId = data.getItemId();
                Log.i(TAG, "Event BILLING_PURCHASE_STATE_CHANGE handle, iap item ID is: " + itemId);
                switch (data.getPurchaseState()) {
                    case PURCHASED://购买完成
                        // Restored purchases are neither logged nor reported, so only fresh
                        // purchases count.
                        if (!data.getJustRestore()) {
                            Analytics.logEvent("InAppPurchaseCompleted", new Object[]{
                                    ANALYTICS_BILLING_PARAM_KEY, itemId});
                            if (doStatistcs) {
                                reportToO7Backend(data, PurchaseState.PURCHASED);
                            }
                        }
                        break;
                    // Unlike PURCHASED, cancellations are logged and reported regardless of the
                    // restore flag.
                    case CANCELED://购买取消
                        Analytics.logEvent("InAppPurchaseCanceled", new Object[]{
                                ANALYTICS_BILLING_PARAM_KEY, itemId});
                        if (doStatistcs) {
                            reportToO7Backend(data, PurchaseState.CANCELED);
                        }
                        break;
                    // Errors go only to the statistics report, with no Analytics event.
                    case ERROR://购买失败
                        if (doStatistcs) {
                            reportToO7Backend(data, PurchaseState.ERROR);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }

            case -1: {
                if (doTrack) {
                }
                break;
            }
            case -2: {
                if (doTrack) {
                }
                break;
            }
            case -4: {
                if (doTrack) {
                }
                break;
            }
            case -6: {
                if (doTrack) {
                }
                break;
            }
            case -12: {
                if (doTrack) {
                }
                break;
            }
            // These registered ids are accepted and ignored.
            case -13:
            case -9:
            case -3:
                break;
            // -10 leads to the immediate quit in quitWithCustomAd.
            case -10: {
                quitWithCustomAd();
                break;
            }
            default:
                throw new IllegalStateException("Unknown eventId=" + eventId);
        }
    }

    @Override
    public boolean isBillingAvailable() {
        return true;
    }

    @Override
    public List<PurchaseStateChangeData> readAllOrders() {
        Log.d(TAG, "readAllOrders");

        // Locking on the class serializes this read with the other database users in this class,
        // across instances and threads.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(activity);
            try {
                Cursor cursor = db.queryAllHistoryItems();
                List<PurchaseStateChangeData> dataList = new LinkedList<PurchaseStateChangeData>();
                // A null cursor yields an empty list rather than null.
                if (cursor == null) {
                    return dataList;
                }
                try {
                    int idColumn = cursor
                            .getColumnIndexOrThrow("_id");
                    int productIdColumn = cursor
                            .getColumnIndexOrThrow("productId");
                    int stateColumn = cursor
                            .getColumnIndexOrThrow("state");
                    int timeColumn = cursor
                            .getColumnIndexOrThrow("purchaseTime");
                    int developerPayloadColumn = cursor
                            .getColumnIndexOrThrow("developerPayload");

                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idColumn);
                        String productId = cursor.getString(productIdColumn);
                        // The state is stored as an int and mapped back through
                        // PurchaseState.valueOf.
                        PurchaseState state = PurchaseState.valueOf(cursor
                                .getInt(stateColumn));
                        long purchaseTime = cursor.getLong(timeColumn);
                        String developerPayload = cursor
                                .getString(developerPayloadColumn);

                        PurchaseStateChangeData data = new PurchaseStateChangeData(
                                id, state, productId, developerPayloadColumn,
                                purchaseTime, developerPayload, false);
                        dataList.add(data);
                    }
                } finally {
                    // Closed in finally, so the cursor is released even when getColumnIndexOrThrow
                    // fails on a missing column.
                    cursor.close();
                }

                return dataList;
            } finally {
                // Runs even on the early return for a null cursor, so the database is always
                // closed.
                db.close();
            }
        }
    }

    @Override
    public Set<String> getBoughtIapIds() {
        // Returns the live set that purchaseStateChange adds to.
        return boughtIapIds;
    }

    @Override
    public void updatePrices(List<String> iapIds) {
        // do nothing
    }

    /**
     * Fires -200 on the UI thread only after isBillingInitialized is true; before that the call
     * does nothing and the "iape" flag is not set.
     */
    @Override
    public void checkBillingSupported(List<String> iapIds) {
        // 无法确定针对某项ID的收费是否支持
        if (isBillingInitialized)
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    eventBus.fireEvent(-200);

                }
            });
    }

    @Override
    public String getPrice(String iapId) {
        // 返回格式：价格 用户币种单位（例如：6元）
        String price = null;
        // A missing iapId makes priceList.get return null, and the NullPointerException from the
        // log line is caught, so the method returns null. A price of "6" yields "6元".
        try {
            Log.d(TAG, "getPrice " + iapId + " -> " + priceList.get(iapId).get("price"));
            price = priceList.get(iapId).get("price") + CURRENCY;
        } catch (NullPointerException e) {
            Log.d(TAG, "getPrice " + iapId + " null");
        }
        return price;
    }

    protected String getAmount(String iapId) {
        String amount = null;
        try {
            // Returns the raw price string with no currency, or null when the item is absent.
            if (priceList.get(iapId) != null) {
                amount = priceList.get(iapId).get("price");
            } else {
                Log.d(TAG, "该计费点不存在:" + iapId);
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "getPrice " + iapId + " null");
        }
        return amount;
    }

    protected void setAccountId(String uid) {
        this.accountId = uid;
    }

    /**
     * Follows the same pattern as getPrice: it returns null when the item is missing, because the
     * NullPointerException is caught.
     */
    public String getName(String iapId) {
        String name = null;
        try {
            Log.d(TAG, "getName " + iapId + " -> " + priceList.get(iapId).get("name"));
            name = priceList.get(iapId).get("name");
        } catch (NullPointerException e) {
            Log.d(TAG, "getName " + iapId + " null");
        }
        return name;
    }

    @Override
    public Pair<Float, String> getPricePair(String iapId) {
        Log.d(TAG, "getPricePair " + iapId);
        // A price of "6" gives the pair (6.0, "rmb"); a price that is not numeric makes
        // Float.valueOf throw NumberFormatException, which is not caught here.
        return getAmount(iapId) != null ? new Pair<>(Float.valueOf(getAmount(iapId)), "rmb") : null;
    }

    @Override
    public String getStoreName() {
        Log.d(TAG, "getStoreName " + ANALYTICS_BILLING_PARAM_KEY);
        return ANALYTICS_BILLING_PARAM_KEY;
    }

    @Override
    public void consumeDebug() {
        // Passes null to consume, which only logs.
        consume(null);
    }

    @Override
    public void consume(String iapId) {
        Log.d(TAG, "consume " + iapId);
    }

    @Override
    public boolean buy(String iapId, String developerPayload) {
        // Only remembers the item, builds the statistics order id and reads the price; it starts
        // no payment itself and returns true even when that work fails.
        Log.e("tracer","ChinaPurchaseManager buy method iap id: " + iapId);
        lastTransaction_iapId = iapId;
        if (doStatistcs) {
            try {
                // The order number is the first 7 characters of a random UUID string.
                String orderNumber = UUID.randomUUID().toString().substring(0, 7);

                // 后台统计关键字顺序：游戏软件名称_渠道标记_版本_系统UUID_随机序号
                String versionName = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0).versionName;
                // The order id has the form gameName_storeKey_versionName_UDID_orderNumber, joined
                // in that order.
                orderId = gameName + "_" +  ANALYTICS_BILLING_PARAM_KEY +"_" + versionName + "_" + FunNetworks.getUDID() + "_" + orderNumber;

                // A missing price entry or a non-numeric price throws here; the catch below logs
                // it, and price keeps its previous value.
                price = Double.valueOf(priceList.get(iapId).get("price"));
                if (doTrack) {
                }
            } catch (Exception e) {
                Log.e(TAG, "Jinke Statistic purchase request send, Exception:" + e);
            }
        }
        return true;
    }

    //假退出，不做任何清理操作，直接退出
    @Override
    public boolean quitWithCustomAd() {
        // Moves the task back first, then finishes the activity and kills the process on the UI
        // thread, with no cleanup.
        activity.moveTaskToBack(true);
        android.util.Log.e("-----", "---quitWithCustomAd");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        return true;
    }

    protected void purchaseStateChange(PurchaseState purchaseState,
                                       String productId) {
        Log.e("tracer", "ChinaPurchaseManager purchaseStateChange iap id: " + productId);
        Log.d(TAG, "purchaseStateChange " + purchaseState.toString()
                + " sku " + productId);

        long purchaseTime = System.currentTimeMillis();
        // The token joins the product id and the current time, so for product "gold" it reads
        // "gold_" followed by the milliseconds.
        String purchaseToken = productId + "_" + purchaseTime;

        String developerPayload = null;
        int quantity = 0;

        // A purchase is stored only for consumables or items not yet bought. A repeat
        // non-consumable returns early, so no -202 fires. Non-PURCHASED states skip the database
        // and fire with quantity 0.
        if (purchaseState == PurchaseState.PURCHASED) {

            if (PurchaseManager.Util.isConsumable(productId)
                    || !getBoughtIapIds().contains(productId)) {
                synchronized (PurchaseDatabase.class) {
                    PurchaseDatabase db = new PurchaseDatabase(activity);
                    quantity = db.updatePurchase(purchaseToken, productId,
                            purchaseState, purchaseTime, developerPayload);
                    // Added inside the lock, after the database row is written.
                    boughtIapIds.add(productId);
                    db.close();
                }
            } else {
                return;
            }
        }
        PurchaseStateChangeData data = new PurchaseStateChangeData(
                purchaseToken, purchaseState, productId, quantity,
                purchaseTime, developerPayload, false);

        // This instance listens for -202 itself, so onEvent handles the analytics and reporting
        // that follow.
        eventBus.fireEvent(-202, data);
    }

    /**
     * Collects the _id column of every purchased row; it runs in the constructor, before any
     * listener is registered.
     */
    private Set<String> readPurchasedItems() {
        Log.d(TAG, "readPurchasedItems()");

        synchronized (PurchaseDatabase.class) {
            final PurchaseDatabase db = new PurchaseDatabase(activity);
            try {
                final Cursor c = db.queryAllPurchasedItems();
                final Set<String> result = new HashSet<String>();
                if (c == null) {
                    return result;
                }
                try {
                    final int idColumn = c
                            .getColumnIndexOrThrow("_id");
                    while (c.moveToNext()) {
                        final String productId = c.getString(idColumn);
                        result.add(productId);
                    }
                } finally {
                    c.close();
                }
                return result;
            } finally {
                db.close();
            }
        }

    }

    /**
     * Fires -205 on the UI thread with a pair of the item id and a JSON string. A new background
     * thread then sends the purchase details through O7ChinaStatisticUtil, so the network work
     * stays off the caller's thread.
     */
    private void reportToO7Backend(final PurchaseStateChangeData data, final PurchaseState purchaseState) {
        final String itemid = data.getItemId();
        final JsonObject originalPurchaseData = new JsonObject();
        originalPurchaseData.addProperty("orderId", data.getOrderId());
        originalPurchaseData.addProperty("packageName", activity.getPackageName());
        originalPurchaseData.addProperty("productId", itemid);
        // The token property is added only when one exists; the other three fields are always set.
        if (data.getPurchaseToken() != null) {
            originalPurchaseData
                    .addProperty("token", data.getPurchaseToken());
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eventBus.fireEvent(-205,
                        new Pair<>(itemid,
                                originalPurchaseData.toString()));
            }
        });
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> purchaseInfo = new HashMap<>();

                purchaseInfo.put("itemId", itemid);
                purchaseInfo.put("userId", FunNetworks.getUDID());
                purchaseInfo.put("purchaseToken", data.getPurchaseToken());
                // Sends the raw price-list amount with the fixed currency code CNY, not the
                // CURRENCY suffix.
                purchaseInfo.put("price", priceList.get(itemid).get("price"));
                purchaseInfo.put("currency", "CNY");
                if (!accountId.isEmpty()) {
                    purchaseInfo.put("accountId", accountId);
                }

                int result = O7ChinaStatisticUtil.statisticReport(activity,
                        eventBus, purchaseInfo, purchaseState);
                // Only the result 200 counts as success; any other result is logged as a warning
                // and not retried.
                if (result == 200) {
                    Log.d(TAG, "O7 data track successful ");
                } else {
                    Log.w(TAG, "O7 purchase data track fail, code:" + result);
                }
            }
        }.start();
    }

    private void userCenterLogin() {
        try {
            // Loads the Jinke implementation by name; it must have a public no-argument
            // constructor for newInstance.
            Class<?> clazz = Class.forName("com.jinke.demand.JinkeRealize");
            mJinkeInterface = (JinkeInterface) clazz.newInstance();
        } catch (Exception e) {
            // Any failure, including a missing class, is logged only, and mJinkeInterface stays
            // null.
            Log.e("reflect", "反射类出现异常 com.jinke.demand.JinkeRealize");
        }
    }
}
