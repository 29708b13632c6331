/*
 * Drives the billing flow on a Robolectric activity. It sets the static FunNetworks configuration
 * and prints the resulting grid URL, then registers a listener on a fresh EventBus. It then builds
 * a TencentPurchaseManager from that bus, a one-item price list and the store settings. The click
 * on the latest dialog's neutral button needs a dialog to be showing by then. In the LoginView
 * dialog that button is the QQ choice: it dismisses the dialog and calls YSDKApi.login with
 * ePlatform.QQ. Only after that are the price read and the purchase started.
 */
package com.ixtenix.example;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.billing.tencent.TencentPurchaseManager;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The app's part: run with mvn -B test -Dtest=Example (Robolectric plays the device). */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        FunNetworks.setPackageName(activity.getPackageName());
        FunNetworks.setVersion("1.0");
        FunNetworks.setUDID("example-device");
        FunNetworks.setGridURLPrefix(FunNetworks.GRID_URL_PREFIX_V2);
        System.out.println("Grid URL: " + FunNetworks.getGridUrl(activity));

        EventBus eventBus = new EventBus();
        // The listener casts the event data to PurchaseStateChangeData, so firing -202 with any
        // other data type throws ClassCastException inside fireEvent.
        eventBus.addListener(-202, new EventListener() {
            @Override
            public void onEvent(int eventId, Object eventData) {
                PurchaseStateChangeData data = (PurchaseStateChangeData) eventData;
                System.out.println("Purchase of " + data.getItemId() + ": " + data.getPurchaseState());
            }
        });

        // Maps each iap id to its attributes; gold100 ends in a digit, so
        // PurchaseManager.Util.isConsumable counts it as consumable.
        Map<String, Map<String, String>> priceList = new HashMap<>();
        Map<String, String> gold = new HashMap<>();
        gold.put("price", "1");
        gold.put("name", "100 gold");
        priceList.put("gold100", gold);
        Map<String, String> settings = new HashMap<>();
        settings.put("MIDAS_APPID", "1450000000");
        settings.put("MIDAS_APPKEY", "example-key");
        settings.put("STATISTIC_ENABLE", "false"); // no purchase report to the backend from the example

        PurchaseManager store = new TencentPurchaseManager(activity, eventBus, priceList, settings);
        // The user picks QQ in the login view that the store shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.o7AlertDialogButtonNeutral).performClick();
        System.out.println("Buying gold100 for " + store.getPrice("gold100"));
        store.buy("gold100");
    }
}
