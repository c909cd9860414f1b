/*
 * Robolectric test of the Properties dialog, first for a file and then for the folder that holds
 * it, on internal storage. It builds a Music folder holding a 2048-byte file and a Live subfolder
 * with a 1024-byte file. It opens Music, long-presses the file and checks each field by its view
 * id. It then closes the dialog, goes up one level and checks the folder's counts and total size.
 */
package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Window.WindowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class PropertiesTest {

    /**
     * Casts the view found under the id in the dialog to TextView and returns its text as a
     * String.
     */
    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static AlertDialog properties(Desk d, WindowView window, String name) {
        // The row's child index is taken from its index in the list's names, which holds only
        // while the list is not scrolled and the row is on screen.
        d.longPress(Desk.list(window).getChildAt(Desk.names(window).indexOf(name)));
        // An ACTION_UP at 0,0 on the activity's decor view releases the long press before
        // Properties is chosen from the action menu.
        Desk.touch(d.activity.getWindow().getDecorView(), android.view.MotionEvent.ACTION_UP, 0, 0);
        d.action(R.id.action_properties);
        // The latest dialog shown is taken to be the Properties dialog; the cast fails if it is
        // another kind.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFileShowsTypeSizeLocationAndDateAFolderCountsWhatItHolds() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        new File(music, "Live").mkdirs();
        WindowStateTest.write(new File(music, "song.mp3"), 2048);
        WindowStateTest.write(new File(music, "Live/encore.mp3"), 1024);
        // Only the date's leading part is checked below, so the time part, which depends on zone
        // and format, does not matter.
        new File(music, "song.mp3").setLastModified(1700049600000L); // 15 Nov 2023, noon UTC
        Desk d = new Desk();
        WindowView window = WindowStateTest.openInternal(d, d.windows().get(0));
        AbsListView list = Desk.list(window);
        // Opens the first row, which the test takes to be Music, then waits for its listing; rows
        // show "song" without its extension, while the dialog's name field keeps it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Desk.waitFor(() -> Desk.names(window).contains("song"));

        AlertDialog file = properties(d, window, "song");
        assertEquals("song.mp3", text(file, R.id.PropertiesFileName));
        assertEquals("audio/mpeg", text(file, R.id.PropertiesMimeType));
        // 2048 bytes divided by 1024 gives 2.0 KB, followed by the exact byte count with a
        // grouping comma.
        assertEquals("2.0 KB  (2,048 bytes)", text(file, R.id.PropertiesSize));
        assertEquals("/Music", text(file, R.id.PropertiesLocation));
        assertTrue(text(file, R.id.PropertiesModified).startsWith("11/15/23"));
        file.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Desk.idle();

        window.findViewById(R.id.WindowUp).performClick();
        Desk.waitFor(() -> Desk.names(window).contains("Music"));
        AlertDialog dialog = properties(d, window, "Music");
        // The folder's contents are counted after the dialog opens, so the test waits for the
        // final text. song.mp3 and Live/encore.mp3 make 2 files and Live is 1 folder. 2048 + 1024
        // = 3072 bytes, which is 3.0 KB. Music sits at the storage root, so its location is "/".
        Desk.waitFor(() -> text(dialog, R.id.PropertiesContains).equals("2 Files, 1 Folder"));
        assertEquals("Music", text(dialog, R.id.PropertiesFileName));
        assertEquals("Folder", text(dialog, R.id.PropertiesMimeType));
        assertEquals("2 Files, 1 Folder", text(dialog, R.id.PropertiesContains));
        assertEquals("3.0 KB  (3,072 bytes)", text(dialog, R.id.PropertiesSize));
        assertEquals("/", text(dialog, R.id.PropertiesLocation));
    }
}
