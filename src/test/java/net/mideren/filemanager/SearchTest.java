/*
 * Tests a window's search field on internal storage: matches listed while typing, an empty result,
 * cancelling back to the folder, hidden files, opening a folder found by search, and renaming a
 * result. A search left waiting when newer keys arrive is checked too. Every test starts from the
 * same files, made before it runs. The type helper feeds text one key at a time, results waits for
 * a settled list, and waitingSearch watches thread stacks for a running SearchManager.search.
 */
package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Search.SearchManager;
import net.mideren.filemanagerlib.Window.WindowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class SearchTest {

    @Before
    public void files() throws Exception {
        // Music holds song.mp3 beside notes.txt, Notebook.md and .note; the name of .note starts
        // with a dot, which makes it hidden.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Music").mkdirs();
        new File(root, "Music/song.mp3").createNewFile();
        new File(root, "notes.txt").createNewFile();
        new File(root, "Notebook.md").createNewFile();
        new File(root, ".note").createNewFile();
    }

    /** Clears the search field and types the text key by key. */
    static void type(WindowView window, String text) {
        EditText field = (EditText) window.findViewById(R.id.WindowSearchText);
        // Cleared first so the new text replaces the last search. Appending one char at a time
        // makes each key a separate change, as typing would.
        field.setText("");
        for (char c : text.toCharArray())
            field.append(String.valueOf(c));
    }

    /** Waits, without running the main thread, until a search is or is no longer waiting. */
    static boolean waitingSearch(boolean waiting) {
        // Polls every 20 ms for up to 5 s, scanning every thread's stack for a frame in
        // SearchManager.search. When waiting for the search to end it runs Desk.idle so
        // main-thread work can let it finish; when waiting for one to start, the main thread is
        // left alone. Returns false on timeout or interrupt.
        long end = System.currentTimeMillis() + 5000;
        do {
            boolean found = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                for (StackTraceElement frame : stack)
                    found |= frame.getClassName().equals(SearchManager.class.getName()) && frame.getMethodName().equals("search");
            if (found == waiting)
                return true;
            if (!waiting)
                Desk.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    static List<String> results(WindowView window, int count) {
        // Waits for both the count and a hidden progress view, so a list still filling is not
        // taken as final. Sorting uses natural order, where upper case comes first: 'N' (78) is
        // before 'n' (110), so "Notebook" precedes "notes".
        Desk.waitFor(() -> Desk.names(window).size() == count && window.findViewById(R.id.TaskProgress).getVisibility() == View.GONE);
        List<String> names = Desk.names(window);
        names.sort(null);
        return names;
    }

    @Test
    public void searchListsMatchesFollowsTheTextTellsWhenNothingMatchesAndCancelBringsTheFolderBack() {
        Desk d = new Desk();
        WindowView window = WindowStateTest.openInternal(d, d.windows().get(0));
        window.findViewById(R.id.WindowSearchIcon).performClick();
        Desk.idle();
        type(window, "note");
        // "note" matches notes.txt and Notebook.md in any case, but not the hidden .note while
        // hidden files are off.
        assertEquals(Arrays.asList("Notebook", "notes"), results(window, 2));
        // The next keys come while the search for "so" waits for its provider: it is cancelled.
        type(window, "so");
        // Checks that a search thread sits inside search while "so" is pending; after "song" the
        // final list holds only song, and no search is left waiting.
        assertTrue(waitingSearch(true));
        type(window, "song");
        assertEquals(Arrays.asList("song"), results(window, 1));
        assertTrue(waitingSearch(false));
        type(window, "nothing");
        // "nothing" matches no file, so the window's message view is shown and the list is empty.
        Desk.waitFor(() -> window.findViewById(R.id.WindowMessage).isShown());
        assertEquals(Arrays.asList(), Desk.names(window));
        assertTrue(window.findViewById(R.id.WindowMessage).isShown());

        window.findViewById(R.id.WindowSearchCancel).performClick();
        Desk.idle();
        // Cancel restores the root listing without .note and hides the search field.
        assertEquals(Arrays.asList("Music", "Notebook", "notes"), Desk.names(window));
        assertEquals(View.GONE, window.findViewById(R.id.WindowSearchText).getVisibility());

        // With Hidden Files turned on, the upper-case "NOTE" also matches .note, giving three
        // results.
        WindowStateTest.menu(d, window, "Options", "Hidden Files");
        window.findViewById(R.id.WindowSearchIcon).performClick();
        type(window, "NOTE");
        assertEquals(Arrays.asList(".note", "Notebook", "notes"), results(window, 3));
    }

    @Test
    public void aFolderOpenedFromTheResultsListsItsFiles() {
        Desk d = new Desk();
        WindowView window = WindowStateTest.openInternal(d, d.windows().get(0));
        window.findViewById(R.id.WindowSearchIcon).performClick();
        type(window, "mus");
        assertEquals(Arrays.asList("Music"), results(window, 1));

        // Opening a folder from the results shows its contents and leaves search mode.
        Desk.list(window).performItemClick(Desk.list(window).getChildAt(0), 0, 0);
        Desk.waitFor(() -> Desk.names(window).contains("song"));
        assertEquals(Arrays.asList("song"), Desk.names(window));
        assertEquals(View.GONE, window.findViewById(R.id.WindowSearchText).getVisibility());
    }

    @Test
    public void aResultRenamedInTheResultsStaysWhileItMatchesInAnyCase() {
        Desk d = new Desk();
        WindowView window = WindowStateTest.openInternal(d, d.windows().get(0));
        window.findViewById(R.id.WindowSearchIcon).performClick();
        type(window, "Note");
        assertEquals(Arrays.asList("Notebook", "notes"), results(window, 2));

        // The row index equals the name's index because the list has not been scrolled.
        View notes = Desk.list(window).getChildAt(Desk.names(window).indexOf("notes"));
        d.longPress(notes);
        Desk.touch(d.activity.getWindow().getDecorView(), android.view.MotionEvent.ACTION_UP, 0, 0);
        d.action(R.id.action_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.FolderNameText)).setText("notes2.txt");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the rename job. "notes2" still contains "note" in any case, so it stays in the
        // results next to Notebook, and the file is renamed on disk.
        Desk.runTask();
        Desk.waitFor(() -> Desk.names(window).contains("notes2"));
        assertEquals(Arrays.asList("Notebook", "notes2"), results(window, 2));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "notes2.txt").exists());
    }
}

