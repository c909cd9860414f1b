// Stand-in for the Play Store's in-app billing service, answered in-process. It answers as a store
// where nothing has been paid: billing is supported, no purchase is owned, every asked sku is
// listed with a plain title, description and price, and a purchase is refused with
// RESULT_ITEM_UNAVAILABLE, as this store has nothing it can sell. Only a test's own call to
// setOwnedForTest lists an item as owned and lets its purchase open the store's purchase screen,
// whose answer the test gives; no main code calls the ...ForTest methods.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BillingStore {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    /** Every answer's response code. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /** getPurchases: the owned skus. */
    public static final String ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    /** getSkuDetails: one Bundle per sku, keyed by the DETAIL_ names. */
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String DETAIL_SKU = "productId";
    public static final String DETAIL_TYPE = "type";
    public static final String DETAIL_PRICE = "price";
    public static final String DETAIL_TITLE = "title";
    public static final String DETAIL_DESCRIPTION = "description";
    /** getBuyIntent: the PendingIntent of the store's purchase screen, when the answer is OK. */
    public static final String BUY_INTENT = "BUY_INTENT";

    private static final ArrayList<String> ownedForTest = new ArrayList<String>();
    private static boolean unavailableForTest;

    public int isBillingSupported() {
        return unavailableForTest ? RESULT_BILLING_UNAVAILABLE : RESULT_OK;
    }

    public Bundle getPurchases() {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(ITEM_LIST, new ArrayList<String>(ownedForTest));
        return answer;
    }

    public Bundle getSkuDetails(ArrayList<String> skus) {
        ArrayList<Bundle> details = new ArrayList<Bundle>();
        for (String sku : skus) {
            Bundle detail = new Bundle();
            detail.putString(DETAIL_SKU, sku);
            detail.putString(DETAIL_TYPE, "inapp");
            detail.putString(DETAIL_PRICE, "$0.99");
            detail.putString(DETAIL_TITLE, sku.replace('_', ' ') + " (File Manager)");
            detail.putString(DETAIL_DESCRIPTION, "Item " + sku + " of the stand-in store");
            details.add(detail);
        }

        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putParcelableArrayList(DETAILS_LIST, details);
        return answer;
    }

    /**
     * Nothing can be bought here: the answer is RESULT_ITEM_UNAVAILABLE, with no intent, unless a
     * test has set the item owned; then the answer holds the purchase screen's intent.
     */
    public Bundle getBuyIntent(Context context, String sku) {
        Bundle answer = new Bundle();
        if (ownedForTest.contains(sku)) {
            answer.putInt(RESPONSE_CODE, RESULT_OK);
            answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        } else
            answer.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
        return answer;
    }

    /** For tests only: lists sku among the owned purchases, and lets it be bought, until resetForTest. */
    public static void setOwnedForTest(String sku) {
        ownedForTest.add(sku);
    }

    /** For tests only: billing is answered as unavailable until resetForTest. */
    public static void setUnavailableForTest() {
        unavailableForTest = true;
    }

    /** For tests only: back to the unpaid store, nothing owned and billing available. */
    public static void resetForTest() {
        ownedForTest.clear();
        unavailableForTest = false;
    }
}
