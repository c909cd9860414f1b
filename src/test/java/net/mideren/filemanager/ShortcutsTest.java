/*
 * Checks the shortcuts panel of a desktop window through Desk: switching its style, pinning a
 * dragged folder, reordering, opening, renaming, properties and deleting. stored() reads the
 * labels that ShortcutStore holds, in order, and labels() reads what the panel shows, so each step
 * checks that the database and the view agree. Drags are a long press followed by Desk.dragTo at a
 * y offset inside the target, and that offset decides where the item lands.
 */
package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Shortcut.ShortcutItem;
import net.mideren.filemanagerlib.Shortcut.ShortcutListView;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.database.ShortcutStore;
import net.mideren.filemanagerlib.database.WindowStore;
import net.mideren.filemanagerlib.types.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class ShortcutsTest {

    /**
     * Labels in the order getShortcuts returns them, which is the order that reordering must
     * change.
     */
    static List<String> stored(Desk d) {
        List<String> out = new ArrayList<>();
        for (ShortcutItem item : new ShortcutStore().getShortcuts(d.activity))
            out.add(item.label);
        return out;
    }

    /**
     * Reads only the rows currently laid out as children. A label that is not visible is recorded
     * as "", so icon-only mode shows up as empty strings.
     */
    static List<String> labels(AbsListView panel) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            View text = panel.getChildAt(i).findViewById(R.id.ShortcutText);
            out.add(text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : "");
        }
        return out;
    }

    @Test
    public void panelSwitchesStyleOpensPinsReordersRenamesAndDeletes() {
        // A Music folder in external storage gives the Internal Storage listing a folder to drag.
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        Desk d = new Desk();
        WindowView window = WindowStateTest.openInternal(d, d.windows().get(0));
        AbsListView panel = (AbsListView) window.findViewById(R.id.WindowShortcuts);
        assertEquals("Internal Storage", window.getTitle());

        // Less shows icons only, More brings the labels back.
        window.findViewById(R.id.ShortcutsClosed).performClick();
        Desk.idle();
        // Closed mode shows both shortcuts without labels, and the state is saved to WindowStore
        // for the first window.
        assertEquals(Arrays.asList("", ""), labels(panel));
        assertEquals(PanelState.Closed, new WindowStore().getWindows(d.activity).get(0).open);
        window.findViewById(R.id.ShortcutsOpen).performClick();
        Desk.idle();
        assertEquals(Arrays.asList("Home", "Internal Storage"), labels(panel));

        // A folder dragged below the shortcuts is pinned there.
        View music = Desk.list(window).getChildAt(0);
        d.longPress(music);
        // Dropping 10 px above the panel's bottom edge, below the last shortcut, adds the folder
        // at the end.
        d.dragTo(music, panel, panel.getHeight() - 10);
        assertEquals(Arrays.asList("Home", "Internal Storage", "Music"), stored(d));
        assertEquals(Arrays.asList("Home", "Internal Storage", "Music"), labels(panel));

        // A shortcut dragged to the top moves there.
        d.longPress(panel.getChildAt(2));
        // Dropping onto y=2 of the first row puts the dragged shortcut before it.
        d.dragTo(panel.getChildAt(2), panel.getChildAt(0), 2);
        assertEquals(Arrays.asList("Music", "Home", "Internal Storage"), stored(d));
        assertEquals(Arrays.asList("Music", "Home", "Internal Storage"), labels(panel));

        // Tapping it opens its folder.
        panel.performItemClick(panel.getChildAt(0), 0, 0);
        // The folder opens asynchronously, so the test waits for the title to change.
        Desk.waitFor(() -> "Music".equals(window.getTitle()));
        assertEquals("Music", window.getTitle());

        d.longPress(panel.getChildAt(0));
        d.action(R.id.action_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.FolderNameText)).setText("Songs");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Desk.idle();
        assertEquals(Arrays.asList("Songs", "Home", "Internal Storage"), stored(d));
        assertEquals(Arrays.asList("Songs", "Home", "Internal Storage"), labels(panel));

        d.longPress(panel.getChildAt(2));
        d.action(R.id.action_properties);
        AlertDialog properties = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third shortcut, Internal Storage, reports "Local Storage" as its type.
        assertEquals("Local Storage", ((TextView) properties.findViewById(R.id.PropertiesMimeType)).getText().toString());
        properties.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Desk.idle();

        d.longPress(panel.getChildAt(0));
        // Delete removes the shortcut at once, with no confirmation dialog.
        d.action(R.id.action_delete);
        assertEquals(Arrays.asList("Home", "Internal Storage"), stored(d));
        assertEquals(Arrays.asList("Home", "Internal Storage"), labels(panel));
    }

    @Test
    public void reorderKeepsEachShortcutsStoredPath() {
        Desk d = new Desk();
        // Provider id -1, an empty path as JSON, and "start" as the last argument, which
        // getShortcuts returns as path.
        new ShortcutStore().addShortcut(d.activity, -1, "Start", new Gson().toJson(ProviderPath.createEmpty()), "start");
        AbsListView panel = (AbsListView) d.windows().get(0).findViewById(R.id.WindowShortcuts);
        d.longPress(panel.getChildAt(1));
        // Moves Internal Storage from position 1 to the top; Start must keep "start" at its new
        // index 2.
        d.dragTo(panel.getChildAt(1), panel.getChildAt(0), 2);
        assertEquals(Arrays.asList("Internal Storage", "Home", "Start"), stored(d));
        assertEquals("start", new ShortcutStore().getShortcuts(d.activity).get(2).path);
    }

    @Test
    public void dropLineDrawsWhileTheListScrollsUnderAHeldFolder() {
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        Desk d = new Desk();
        // Twenty more shortcuts, 22 in all, make the panel overflow so that it has to scroll.
        for (int i = 0; i < 20; i++)
            new ShortcutStore().addShortcut(d.activity, -1, "Start " + i, new Gson().toJson(ProviderPath.createEmpty()), null);
        WindowView window = WindowStateTest.openInternal(d, d.windows().get(0));
        window.refreshShortcuts();
        ShortcutListView panel = (ShortcutListView) window.findViewById(R.id.WindowShortcuts);
        Desk.idle();
        // Position 21 is the last shortcut, so the panel is scrolled to its end.
        panel.setSelection(21);
        Desk.idle();

        // A folder held at the panel's top edge: the panel scrolls up under it.
        View music = Desk.list(window).getChildAt(0);
        d.longPress(music);
        // The folder is held at y=2 on the panel and not dropped, so the panel keeps scrolling
        // while the drag lasts.
        d.dragTo(music, panel, 2, false);
        // Three seconds on the looper clock let the scrolling run all the way back to the top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, panel.getFirstVisiblePosition());
        // Drawing while the drag is still held must finish without throwing.
        panel.draw(new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
