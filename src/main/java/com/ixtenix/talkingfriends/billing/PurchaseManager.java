package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.util.Pair;
import android.view.View;

import com.ixtenix.talkingfriends.billing.impl.R;

import java.util.List;
import java.util.Set;

public interface PurchaseManager {

    enum PurchaseState {
        PURCHASED, CANCELED, ERROR;

        /** The state from the number that the purchase database keeps. */
        public static PurchaseState valueOf(int index) {
            // The inverse of ordinal(). An index outside 0..2 throws
            // ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }

    class Util {
        /** Hides the purchase progress bar that the app shows, if it has one. */
        public static void hideProgressBar(final Activity activity) {
            // Views may only be touched on the UI thread, so this can be called from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View progressBar = activity.findViewById(R.id.purchaseProgressBar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }

        /** A pack whose id ends in digits (gold100) is consumable; any other item is bought once. */
        public static boolean isConsumable(String iapId) {
            // matches needs the whole id to fit, so only the last char decides: gold100 matches,
            // gold100a does not. An empty id does not match.
            return iapId.matches(".*\\d");
        }
    }

    boolean isBillingAvailable();

    List<PurchaseStateChangeData> readAllOrders();

    Set<String> getBoughtIapIds();

    void updatePrices(List<String> iapIds);

    void checkBillingSupported(List<String> iapIds);

    String getPrice(String iapId);

    Pair<Float, String> getPricePair(String iapId);

    String getStoreName();

    void consumeDebug();

    void consume(String iapId);

    boolean buy(String iapId);

    boolean buy(String iapId, String developerPayload);

    boolean quitWithCustomAd();
}
