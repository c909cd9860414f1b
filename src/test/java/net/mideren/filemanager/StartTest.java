/*
 * Starts the desktop on a set-up device and checks the first screen: the Home window, the terms
 * dialog, an ad banner and a visible Upgrade item. texts() collects the shown text of a view tree,
 * and the other tests use it too.
 */
package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import net.mideren.filemanagerlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class StartTest {

    /**
     * Walks the tree depth first and adds the text of each TextView that is shown, in layout
     * order; hidden views and views inside hidden parents are left out.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown())
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void startShowsDesktopWithHomeWindowTermsAndAdBanner() {
        Device.setUp();
        LocalMainActivity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> desktop = texts(activity.findViewById(R.id.DesktopView), new ArrayList<String>());
        assertTrue(desktop.toString(), desktop.contains("Home"));
        // Once in the window's list and once in its shortcuts panel.
        assertEquals(desktop.toString(), 2, desktop.stream().filter("Internal Storage"::equals).count());

        // The terms dialog is open, because start() in the other tests accepts it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LinearLayout banner = (LinearLayout) activity.findViewById(R.id.AdViewLayout);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_upgrade).isVisible());
    }
}
