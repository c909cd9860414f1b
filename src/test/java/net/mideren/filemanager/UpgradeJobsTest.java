/*
 * Exercises the ad banner and the upgrade purchase flow against BillingStore, using the test hooks
 * that are called before or after the desktop starts. buyFirstItem taps Upgrade and picks the only
 * item offered; answerPurchaseScreen feeds the purchase screen's result back in. resetStore clears
 * the store after each test, so owned or unavailable states do not carry over.
 */
package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;

import net.mideren.filemanagerlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class UpgradeJobsTest {

    /**
     * Kept after start() so that a test can drive a configuration change on the same activity.
     */
    private ActivityController<LocalMainActivity> controller;

    private LocalMainActivity start() {
        Device.setUp();
        controller = Robolectric.buildActivity(LocalMainActivity.class).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ViewGroup banner(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.AdViewLayout);
    }

    private static boolean upgradeShown(LocalMainActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_upgrade).isVisible();
    }

    /** Toolbar > Upgrade, then a tap on the dialog's first item. */
    private static void buyFirstItem(LocalMainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_upgrade);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists exactly one item, whose row shows its name, description and price.
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        assertEquals(Arrays.asList("ad free", "Item ad_free of the stand-in store", "$0.99"),
                StartTest.texts(dialog.getListView().getChildAt(0), new ArrayList<String>()));
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerPurchaseScreen(Activity activity, int resultCode) {
        // The purchase screen must have been launched through an IntentSender. Its result is then
        // delivered by calling the protected onActivityResult through reflection, with request
        // code 1001.
        assertTrue(shadowOf(activity).getLastIntentSenderRequest() != null);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                ClassParameter.from(int.class, 1001), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, new Intent()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetStore() {
        BillingStore.resetForTest();
    }

    @Test
    public void unpaidStartKeepsOneBannerAcrossRotation() {
        LocalMainActivity activity = start();
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // After the rotation there is still exactly one AdView in the banner, not a second one
        // added by the new configuration.
        controller.configurationChange(portrait);

        assertEquals(1, banner(activity).getChildCount());
        assertTrue(banner(activity).getChildAt(0) instanceof AdView);
    }

    @Test
    public void unpaidPurchaseIsRefusedWithItsMessageAndTheBannerStays() {
        LocalMainActivity activity = start();
        buyFirstItem(activity);

        // Without an owned item, buying fails with response 4; the banner and the Upgrade item
        // stay.
        assertEquals("Unable to buy item (response: 4)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, banner(activity).getChildCount());
        assertTrue(upgradeShown(activity));
    }

    @Test
    public void ownedItemStartsWithoutBannerOrUpgrade() {
        // Owned before the start, so the desktop shows no banner and no Upgrade item from the
        // beginning.
        BillingStore.setOwnedForTest("ad_free");
        LocalMainActivity activity = start();

        assertEquals(0, banner(activity).getChildCount());
        assertFalse(upgradeShown(activity));
    }

    @Test
    public void cancelledPurchaseSaysNothingAndSuccessfulOneRemovesBannerAndUpgrade() {
        LocalMainActivity activity = start();
        // Set as owned only after the start, so the banner is present when the purchase begins.
        BillingStore.setOwnedForTest("ad_free");

        buyFirstItem(activity);
        answerPurchaseScreen(activity, Activity.RESULT_CANCELED);
        // A cancelled purchase shows no toast and leaves the banner in place.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, banner(activity).getChildCount());

        buyFirstItem(activity);
        answerPurchaseScreen(activity, Activity.RESULT_OK);
        assertEquals(0, banner(activity).getChildCount());
        assertFalse(upgradeShown(activity));
    }

    @Test
    public void storeThatFailsSetupShowsItsMessageAndTheBanner() {
        // Marking the store unavailable before the start makes setup fail with response 3, and the
        // banner still shows.
        BillingStore.setUnavailableForTest();
        LocalMainActivity activity = start();

        assertEquals("In-app billing is unavailable (response: 3)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, banner(activity).getChildCount());
    }
}
