/*
 * Keeps two SQLite tables through a SQLiteOpenHelper. history gets one row per reported order, and
 * purchased holds one row per product with its count of PURCHASED orders. updatePurchase writes
 * the history row first and then recomputes that count from history, so the purchased table is
 * derived from history and never incremented in place.
 */
package com.ixtenix.talkingfriends.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;

/** The order history and the quantity of each bought product. */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for existing files instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String HISTORY_TABLE = "history";
    private static final String PURCHASED_TABLE = "purchased";

    private final SQLiteOpenHelper helper;

    public PurchaseDatabase(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // history has no key on _id, so reporting the same order id twice adds two rows
                // and counts twice if both are PURCHASED.
                db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (_id TEXT, productId TEXT, state INTEGER,"
                        + " purchaseTime INTEGER, developerPayload TEXT)");
                db.execSQL("CREATE TABLE " + PURCHASED_TABLE + " (_id TEXT PRIMARY KEY, quantity INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Adds the order to the history and sets the product's quantity to its number of purchased
     * orders; returns that quantity.
     */
    public synchronized int updatePurchase(String orderId, String productId, PurchaseState state,
                                           long purchaseTime, String developerPayload) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues order = new ContentValues();
        order.put("_id", orderId);
        order.put("productId", productId);
        // Stored as the ordinal, so reordering PurchaseState would change how existing rows read
        // back through PurchaseState.valueOf(int).
        order.put("state", state.ordinal());
        order.put("purchaseTime", purchaseTime);
        order.put("developerPayload", developerPayload);
        db.insert(HISTORY_TABLE, null, order);

        // Counts only PURCHASED rows: after two PURCHASED orders and one CANCELED for gold100,
        // quantity is 2.
        int quantity = (int) DatabaseUtils.queryNumEntries(db, HISTORY_TABLE, "productId=? AND state=?",
                new String[]{productId, String.valueOf(PurchaseState.PURCHASED.ordinal())});
        if (quantity == 0) {
            // A product with no purchased order loses its row, so queryAllPurchasedItems lists
            // only owned products.
            db.delete(PURCHASED_TABLE, "_id=?", new String[]{productId});
        } else {
            ContentValues purchased = new ContentValues();
            purchased.put("_id", productId);
            purchased.put("quantity", quantity);
            // replace overwrites the existing row because _id is the primary key.
            db.replace(PURCHASED_TABLE, null, purchased);
        }
        return quantity;
    }

    public Cursor queryAllHistoryItems() {
        // The caller owns the returned cursor and must close it.
        return helper.getReadableDatabase().query(HISTORY_TABLE, null, null, null, null, null, null);
    }

    public Cursor queryAllPurchasedItems() {
        return helper.getReadableDatabase().query(PURCHASED_TABLE, null, null, null, null, null, null);
    }

    public void close() {
        helper.close();
    }
}
