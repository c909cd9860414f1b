package net.mideren.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): LocalMainActivity on the device of Device.setUp with its SD card, run until idle, and
 * a screenshot of the screen in target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Device.setUp();
        Device.setUpSdCard();
        LocalMainActivity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screenshot: " + Device.screenshot(activity, "target/screenshot.png").getAbsolutePath());
    }
}
