/*
 * Browser activity for the local build: it supplies fixed billing, analytics and purchase
 * identifiers, and on each content refresh it reinitialises the shared local provider list with
 * itself as context.
 */
package net.mideren.filemanager;

import java.util.ArrayList;

import net.mideren.filemanager.Providers.LocalProviderList;
import net.mideren.filemanagerlib.BaseBrowserActivity;

public class LocalMainActivity extends BaseBrowserActivity {
    @Override
    public String getBillingKey() {
        return "YOUR_BILLING_PUBLIC_KEY";
    }

    @Override
    public void refreshContent() {
        LocalProviderList.getInstance().initialize(this);
    }

    @Override
    public String getAnalyticsId() {
        return "YOUR_ANALYTICS_TRACKING_ID";
    }

    @Override
    public ArrayList<String> getPurchaseSkus() {
        // A fresh list is built on each call, holding only the "ad_free" item that getPurchaseSku
        // also returns.
        ArrayList<String> ids = new ArrayList<>();
        ids.add("ad_free");
        return ids;
    }

    @Override
    public String getPurchaseSku() {
        return "ad_free";
    }
}
