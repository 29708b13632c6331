/*
 * Immutable record of one order's state change, with every field set once by the constructor; the
 * example's listener receives it as EventBus data and reads the item id and state.
 */
package com.ixtenix.talkingfriends.billing;

import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;

public class PurchaseStateChangeData {
    private final String orderId;
    private final PurchaseState purchaseState;
    private final String itemId;
    private final int quantity;
    private final long purchaseTime;
    private final String developerPayload;
    private final boolean justRestore;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public PurchaseStateChangeData(String orderId, PurchaseState purchaseState, String itemId, int quantity,
                                   long purchaseTime, String developerPayload, boolean justRestore) {
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.itemId = itemId;
        this.quantity = quantity;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.justRestore = justRestore;
    }

    public String getOrderId() {
        return orderId;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean getJustRestore() {
        return justRestore;
    }

    /** This store's order id is its purchase token. */
    public String getPurchaseToken() {
        return orderId;
    }
}
