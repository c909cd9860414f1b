/*
 * Checks that a window's view mode, sort and options change its file list at once, are stored for
 * the window, and come back when the activity starts again. It also checks that a picture's
 * thumbnail is remade after the picture changes. Each test builds a Desk over the files that
 * files() writes to the primary storage. It opens that storage in the desktop's first window
 * through the window's shortcut list, then drives the window's menu by entry labels.
 */
package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.database.WindowStore;
import net.mideren.filemanagerlib.types.SortField;
import net.mideren.filemanagerlib.types.SortOrder;
import net.mideren.filemanagerlib.types.ViewMode;
import net.mideren.filemanagerlib.views.FileListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WindowStateTest {

    @Before
    public void files() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Music").mkdirs();
        // The sizes give the Size sort a known order: 3000 bytes for big.bin and 5 for notes.txt,
        // while the encoded PNG is expected to fall between them.
        write(new File(root, "notes.txt"), 5);
        write(new File(root, "big.bin"), 3000);
        // A dot file, which the list hides until the Hidden Files option is set.
        write(new File(root, ".hidden"), 1);
        try (FileOutputStream out = new FileOutputStream(new File(root, "photo.png"))) {
            // A 64 by 32 picture, twice as wide as tall, so the thumbnail's scaling can be checked
            // from its proportions.
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    static WindowView openInternal(Desk d, WindowView window) {
        AbsListView shortcuts = (AbsListView) window.findViewById(R.id.WindowShortcuts);
        // Taps the second shortcut as the one that opens Internal Storage. The wait ends once the
        // folder's rows show Music.
        shortcuts.performItemClick(shortcuts.getChildAt(1), 1, 1);
        Desk.waitFor(() -> Desk.names(window).contains("Music"));
        return window;
    }

    static void menu(Desk d, WindowView window, String... labels) {
        window.findViewById(R.id.WindowMenu).performClick();
        for (String label : labels)
            d.menu(label);
    }

    @Test
    public void viewSortAndOptionsChangeTheListAtOnceAndAreKeptForTheWindow() {
        Desk d = new Desk();
        WindowView window = openInternal(d, d.windows().get(0));
        // By default the labels have no extensions and the dot file is hidden. Here the order is
        // by name, ignoring case.
        assertEquals(Arrays.asList("big", "Music", "notes", "photo"), Desk.names(window));
        menu(d, window, "View", "Details");
        menu(d, window, "Sort", "Size");
        menu(d, window, "Sort", "Descending");
        menu(d, window, "Options", "Extensions");
        Desk.idle();
        assertTrue(Desk.list(window) instanceof FileListView);
        assertEquals(View.VISIBLE, Desk.list(window).getChildAt(0).findViewById(R.id.ShortcutSize).getVisibility());
        // With Size and Descending, the order runs from the 3000-byte file through the picture and
        // the 5-byte file, and the folder comes last.
        assertEquals(Arrays.asList("big.bin", "photo.png", "notes.txt", "Music"), Desk.names(window));

        // Thumbnails: the picture's row shows the picture, scaled to the icon's width.
        menu(d, window, "Options", "Thumbnails");
        Desk.idle();
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) Desk.list(window).getChildAt(Desk.names(window).indexOf("photo.png")).findViewById(R.id.ShortcutImage)).getDrawable()).getBitmap();
        int width = d.activity.getResources().getDimensionPixelSize(R.dimen.window_icon_width);
        assertEquals(width, thumbnail.getWidth());
        // The longer side is scaled to the icon width, so 64 by 32 becomes width by width/2.
        assertEquals(width / 2, thumbnail.getHeight());

        menu(d, window, "Options", "Hidden Files");
        // Polls with waitFor instead of a single idle, until the dot file's row appears.
        assertTrue(Desk.waitFor(() -> Desk.names(window).contains(".hidden")));
        menu(d, window, "Options", "Shortcuts");
        Desk.idle();
        assertEquals(View.GONE, window.findViewById(R.id.WindowShortcuts).getVisibility());

        // Reads the stored state of the first window, so the settings are known to be saved and
        // not only shown.
        WindowStore.WindowState state = new WindowStore().getWindows(d.activity).get(0);
        assertEquals(ViewMode.Detail, state.view);
        assertEquals(SortField.Size, state.sort);
        assertEquals(SortOrder.Descending, state.direction);
        assertTrue(state.showExtensions && state.showThumbnails && state.hidden && !state.showShortcuts);
    }

    @Test
    public void aPictureChangedSinceItsThumbnailGetsANewOne() throws Exception {
        Desk d = new Desk();
        WindowView window = openInternal(d, d.windows().get(0));
        menu(d, window, "Options", "Thumbnails");
        Desk.idle();
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(32, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Moves the date forward a minute, so the wait below can tell the rewritten file from the
        // old one by its date alone.
        photo.setLastModified(photo.lastModified() + 60000);
        window.findViewById(R.id.WindowRefresh).performClick();
        // The folder watcher may report the write before the new date; its later report waits out
        // the 250 ms debounce on the main looper's clock.
        assertTrue(Desk.waitFor(() -> {
            // Each poll advances the main looper's clock by 250 ms, so a watcher report held by
            // the debounce gets delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ProviderFile) Desk.list(window).getItemAtPosition(Desk.names(window).indexOf("photo"))).getDate() == photo.lastModified();
        }));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) Desk.list(window).getChildAt(Desk.names(window).indexOf("photo")).findViewById(R.id.ShortcutImage)).getDrawable()).getBitmap();
        int width = d.activity.getResources().getDimensionPixelSize(R.dimen.window_icon_width);
        assertEquals(width / 2, thumbnail.getWidth());
        // The new picture is 32 by 64, so the same rule now gives width/2 by width.
        assertEquals(width, thumbnail.getHeight());
    }

    @Test
    public void windowsComeBackAtTheNextStart() {
        Desk d = new Desk();
        WindowView window = openInternal(d, d.windows().get(0));
        menu(d, window, "View", "List");
        menu(d, window, "Sort", "Descending");
        menu(d, window, "Options", "Extensions");
        WindowsTest.longPress(window, 200, 30);
        // Dragging from (200, 30) to (240, 50) moves the window away from where it opened, so
        // restoring its position is a real check.
        Desk.touch(window, android.view.MotionEvent.ACTION_MOVE, 240, 50);
        Desk.touch(window, android.view.MotionEvent.ACTION_UP, 240, 50);
        Desk.idle();
        Rect rect = new Rect(window.getWindowPosition());
        org.robolectric.Shadows.shadowOf(d.activity).clickMenuItem(R.id.action_new_window);
        Desk.idle();
        // Destroying the activity should store the two windows that the next activity has to
        // restore.
        d.controller.pause().stop().destroy();

        // Passes false so Device.setUp does not run. That keeps the stored windows and the granted
        // permissions, as a restart of the same app would.
        Desk next = new Desk(false);
        assertTrue(Desk.waitFor(() -> next.windows().size() == 2 && Desk.names(next.windows().get(0)).contains("Music")));
        WindowView back = next.windows().get(0);
        assertEquals("Internal Storage", back.getTitle());
        assertEquals(rect, back.getWindowPosition());
        assertEquals(rect.width(), back.getWidth());
        assertEquals(ViewMode.List, back.getView());
        assertTrue(Desk.list(back) instanceof FileListView);
        // Descending by name, ignoring case, with extensions shown: photo, notes, Music, big.
        assertEquals(Arrays.asList("photo.png", "notes.txt", "Music", "big.bin"), Desk.names(back));
        // The window opened from the action bar comes back second, still titled Home.
        assertEquals("Home", next.windows().get(1).getTitle());
    }
}
