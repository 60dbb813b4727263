/*
 * Stand-in for the in-app billing helper and the Play Store behind it (billing is not rebuilt
 * here). Setup succeeds; the store answers unpaid: the inventory holds no purchase and a purchase
 * flow ends in a failure result. Only a test's own call to recordPurchase makes a SKU owned.
 */
package com.drabedex.whatstat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    private static final Set<String> sOwnedSkus = new HashSet<String>();

    public boolean mAsyncInProgress = false;
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store now answers that this SKU is bought. */
    public static synchronized void recordPurchase(String sku) {
        sOwnedSkus.add(sku);
    }

    private static synchronized Inventory inventory() {
        Inventory inventory = new Inventory();
        for (String sku : sOwnedSkus)
            inventory.addPurchase(new Purchase(sku));
        return inventory;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null)
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mAsyncInProgress = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                if (!mDisposed)
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, requestCode, listener, "");
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase purchase = inventory().getPurchase(sku);
        if (purchase != null)
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        else
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "The store is not available"), null);
    }

    /** Purchase flows end at once here, so no activity result is ever theirs. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }
}
