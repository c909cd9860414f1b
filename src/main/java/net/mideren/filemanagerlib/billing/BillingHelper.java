package net.mideren.filemanagerlib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.BillingStore;

import java.util.ArrayList;

/**
 * The app's in-app billing client. It asks the store whether billing is supported, which items are
 * owned and what the items are, and runs the purchase flow. Listeners are called on the calling
 * thread. Queries before setup has succeeded, or after dispose, throw IllegalStateException.
 */
public class BillingHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    private static final int BAD_RESPONSE = -1002;
    private static final int SEND_INTENT_FAILED = -1004;
    private static final int USER_CANCELLED = -1005;

    private BillingStore store;
    private boolean setupDone;

    private int purchaseRequestCode;
    private String purchaseSku;
    private OnPurchaseFinishedListener purchaseListener;

    /**
     * The key would check the signatures of the store's purchase data. The store signs nothing, so
     * the key is unused and an item counts as owned only when the store itself lists it as owned.
     */
    public BillingHelper(Activity activity, String key) {
    }

    public void startSetup(OnSetupFinishedListener listener) {
        store = new BillingStore();

        int response = store.isBillingSupported();
        if (response == BillingStore.RESULT_OK) {
            setupDone = true;
            listener.onSetupFinished(new BillingResult(response, "Setup successful"));
        } else
            listener.onSetupFinished(new BillingResult(response, "In-app billing is unavailable (response: " + response + ")"));
    }

    /**
     * The owned purchases, and when querySkuDetails is set, the details of skus.
     */
    public Catalog queryInventory(boolean querySkuDetails, ArrayList<String> skus) {
        checkSetup();
        Catalog catalog = new Catalog();

        Bundle owned = store.getPurchases();
        checkResponse(owned, "Unable to read purchases");
        for (String sku : owned.getStringArrayList(BillingStore.ITEM_LIST))
            catalog.addPurchase(new Purchase(sku));

        if (querySkuDetails && skus != null && !skus.isEmpty()) {
            Bundle details = store.getSkuDetails(skus);
            checkResponse(details, "Unable to read item details");
            ArrayList<Bundle> detailList = details.getParcelableArrayList(BillingStore.DETAILS_LIST);
            for (Bundle detail : detailList)
                catalog.addItem(new CatalogItem(
                        detail.getString(BillingStore.DETAIL_SKU),
                        detail.getString(BillingStore.DETAIL_TYPE),
                        detail.getString(BillingStore.DETAIL_PRICE),
                        detail.getString(BillingStore.DETAIL_TITLE),
                        detail.getString(BillingStore.DETAIL_DESCRIPTION)));
        }
        return catalog;
    }

    /**
     * Asks the store to buy sku. A store that opens its purchase screen answers later through
     * handleActivityResult with requestCode; a refusal reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        checkSetup();

        Bundle answer = store.getBuyIntent(activity, sku);
        int response = answer.getInt(BillingStore.RESPONSE_CODE);
        if (response != BillingStore.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item (response: " + response + ")"), null);
            return;
        }

        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        try {
            PendingIntent buyIntent = answer.getParcelable(BillingStore.BUY_INTENT);
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException ex) {
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(SEND_INTENT_FAILED, "Unable to start the purchase"), null);
        }
    }

    /**
     * Takes the store's answer to a purchase started by launchPurchaseFlow; false for any other
     * result. The purchase succeeds only when the store then lists the item as owned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode)
            return false;

        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        int response = data == null ? BAD_RESPONSE : data.getIntExtra(BillingStore.RESPONSE_CODE, BillingStore.RESULT_OK);
        if (resultCode == Activity.RESULT_CANCELED)
            listener.onPurchaseFinished(new BillingResult(USER_CANCELLED, "Purchase cancelled"), null);
        else if (resultCode != Activity.RESULT_OK || response != BillingStore.RESULT_OK)
            listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item (response: " + response + ")"), null);
        else if (!queryInventory(false, null).hasPurchase(purchaseSku))
            listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "The store does not list the item as bought"), null);
        else
            listener.onPurchaseFinished(new BillingResult(BillingStore.RESULT_OK, "Purchase successful"), new Purchase(purchaseSku));
        return true;
    }

    public void dispose() {
        setupDone = false;
        store = null;
        purchaseListener = null;
    }

    private void checkSetup() {
        if (!setupDone)
            throw new IllegalStateException("In-app billing is not set up");
    }

    private void checkResponse(Bundle answer, String what) {
        int response = answer.getInt(BillingStore.RESPONSE_CODE);
        if (response != BillingStore.RESULT_OK)
            throw new IllegalStateException(what + " (response: " + response + ")");
    }
}
