/*
 * Robolectric tests that drive the file manager through its UI as a user would. Each test fills
 * external storage with files, starts the main activity, and then long-presses, taps, drags and
 * presses dialog buttons in its windows. It checks both the files on disk and the names the window
 * lists show. Copy and move jobs run on real threads, so waitFor alternates sleeping, advancing
 * the main looper and handing queued start requests to the task service until a condition holds.
 * start, directly or through startInInternal, must come before any window helper, because it sets
 * up the device and builds the activity.
 */
package net.mideren.filemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Desktop.DesktopView;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.VolumeList;
import net.mideren.filemanagerlib.Shortcut.ShortcutListView;
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Task.TaskView;
import net.mideren.filemanagerlib.menu.PopupMenuItem;
import net.mideren.filemanagerlib.Window.WindowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A fixed 800 by 600 dp landscape screen at mdpi (1 dp = 1 px) gives the windows the same layout
 * and pixel positions in every run, and front and the drag helpers depend on those positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class FileJobsTest {
    /**
     * The primary storage folder that Device.setUp registers as the Internal Storage volume; every
     * path given to file and text is relative to it.
     */
    final File ROOT = Environment.getExternalStorageDirectory();
    LocalMainActivity activity;

    @Before
    public void emptyStorage() {
        // all lists each folder after its contents, so every folder is already empty when delete
        // reaches it; File.delete cannot remove a folder that still has entries.
        for (File f : all(ROOT)) f.delete();
    }

    /**
     * Every file and folder under dir, depth-first, with each folder after its children; a null
     * from listFiles (a plain file) adds nothing.
     */
    static List<File> all(File dir) {
        List<File> out = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files) {
                out.addAll(all(f));
                out.add(f);
            }
        return out;
    }

    LocalMainActivity start() {
        // Permissions are granted before the activity is built, so its first storage read is
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Device.setUp();
        activity = Robolectric.buildActivity(LocalMainActivity.class).setup().visible().get();
        idle();
        // Robolectric records the activity's bindService calls among the started services.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Presses the positive button (button1) of the dialog the launch leaves on screen, so the
        // desktop takes the test's taps.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        return activity;
    }

    static void idle() {
        // Runs only the work already due on the main looper and leaves its clock alone, so delayed
        // messages such as long-press timers stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds or 20 seconds pass. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 s. Each round passes in real time for worker threads
        // and on the looper clock for delayed UI work, and it also delivers queued startService
        // intents, which the task service otherwise never receives. On timeout it returns quietly
        // and the caller's assertions report the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Device.startServices();
        }
        // Runs main-looper work posted after the condition became true, such as a list refresh.
        idle();
    }

    /**
     * Counts down n only on WindowView children, so other children of the desktop are skipped; for
     * example, n = 1 returns the second window in child order. Returns null when there are fewer
     * than n + 1 windows.
     */
    WindowView window(int n) {
        DesktopView desk = activity.getDesktopView();
        for (int i = 0; i < desk.getChildCount(); i++)
            if (desk.getChildAt(i) instanceof WindowView && n-- == 0) return (WindowView) desk.getChildAt(i);
        return null;
    }

    static AbsListView list(WindowView w) {
        // The shortcut list is also an AbsListView, so it is excluded by type.
        for (int i = 0; i < w.getChildCount(); i++)
            if (w.getChildAt(i) instanceof AbsListView && !(w.getChildAt(i) instanceof ShortcutListView)) return (AbsListView) w.getChildAt(i);
        return null;
    }

    /**
     * Reads the adapter, not the laid-out rows, so names below the visible part of the list are
     * included, in adapter order.
     */
    static List<String> names(WindowView w) {
        List<String> out = new ArrayList<>();
        AbsListView list = list(w);
        for (int i = 0; i < list.getCount(); i++) out.add(((ProviderFile) list.getAdapter().getItem(i)).getDisplayName());
        return out;
    }

    static View row(WindowView w, String name) {
        AbsListView list = list(w);
        // getChildAt counts only laid-out rows, so the adapter position is shifted by the first
        // visible one: position 42 with 40 first visible is child 2. A row scrolled out of view
        // gives null.
        int pos = names(w).indexOf(name);
        assertTrue(name + " in " + names(w), pos >= 0);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static void touch(View v, int action) {
        touch(v, action, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** A touch at (x, y) inside v, dispatched from the top of v's window as the screen does. */
    static void touch(View v, int action, float x, float y) {
        // getLocationInWindow gives v's offset in its window, for example (120, 80). Adding x and
        // y gives window coordinates, and the root view then hit-tests them down to whichever view
        // is on top there, as a real touch would.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
    }

    static void tap(View v) {
        // A tap at v's centre.
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        // Lets 200 ms of looper time pass after the up event, so delayed click handling runs
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Brings a window to the front with a tap on its top edge or bottom corner, whichever shows. */
    static void front(WindowView w) {
        // Tries two spots in turn. The first is the middle of the top edge, pushed down when the
        // window's top is above the desktop (top = -10 gives y = 13, which is 3 px on screen). The
        // second is the bottom-right corner, 3 px in. A spot counts as covered if it lies above
        // the desktop or inside any shown window later in child order, because later children draw
        // on top.
        DesktopView desk = w.getDesktop();
        for (int[] spot : new int[][] {{w.getWidth() / 2, Math.max(3, 3 - w.getTop())}, {w.getWidth() - 3, w.getHeight() - 3}}) {
            boolean covered = w.getTop() + spot[1] < 0;
            for (int i = desk.indexOfChild(w) + 1; i < desk.getChildCount(); i++)
                if (desk.getChildAt(i) instanceof WindowView && desk.getChildAt(i).isShown())
                    covered |= new android.graphics.Rect(desk.getChildAt(i).getLeft(), desk.getChildAt(i).getTop(), desk.getChildAt(i).getRight(), desk.getChildAt(i).getBottom()).contains(w.getLeft() + spot[0], w.getTop() + spot[1]);
            // Only the first uncovered spot is tapped; if both spots are covered nothing is tapped
            // and assertSame fails.
            if (!covered) {
                tap(w, spot[0], spot[1]);
                break;
            }
        }
        assertSame(w, desk.getActiveWindowView());
    }

    /** Opens a new window from the main menu and goes into the internal storage folder given. */
    WindowView newWindow(String... folders) throws InterruptedException {
        // clickMenuItem runs the options item directly, and the window it adds becomes the active
        // one, which is read right after.
        shadowOf(activity).clickMenuItem(R.id.action_new_window);
        idle();
        WindowView w = (WindowView) activity.getDesktopView().getActiveWindowView();
        // A new window first lists the storage volumes, so Internal Storage is opened before the
        // folders are opened one by one.
        open(w, "Internal Storage");
        for (String folder : folders)
            open(w, folder);
        return w;
    }

    static boolean tasksDone() {
        // Also true in the short gap before a queued job is counted, so callers pair it with a
        // check on the result itself.
        return TaskManager.getInstance().getPendingCount() == 0;
    }

    static void longPress(View v) {
        // The finger stays down for the long-press timeout plus the tap timeout and 50 ms more on
        // the looper clock, so the long-press check fires before the finger lifts.
        touch(v, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        touch(v, MotionEvent.ACTION_UP);
        idle();
    }

    void open(WindowView w, String name) throws InterruptedException {
        tap(row(w, name));
        // Waits until the path ends in name and every item has a laid-out row (child count at
        // least the item count), so row and names see the new folder's contents.
        waitFor(() -> w.getProviderPath().getLast().getDisplayName().equals(name) && list(w).getChildCount() >= list(w).getCount());
    }

    /** Opens the window's menu and taps its rows in turn, e.g. "View", "Details". */
    void windowMenu(WindowView w, String... labels) {
        // Each label is searched in every shown list of the desktop's menu popup, so a later label
        // is found in the submenu an earlier tap opened. The first match in each shown list is
        // tapped, and a label found nowhere is passed over without error.
        tap(w.findViewById(R.id.WindowMenu));
        for (String label : labels)
            for (View v : all(activity.getDesktopView().getMenuPopup()))
                if (v instanceof AbsListView && v.isShown())
                    for (int i = 0; i < ((AbsListView) v).getCount(); i++)
                        if (label.equals(((PopupMenuItem) ((AbsListView) v).getAdapter().getItem(i)).label)) {
                            tap(((AbsListView) v).getChildAt(i));
                            break;
                        }
    }

    static List<View> all(View v) {
        // The view itself comes first, then its descendants depth-first, each parent before its
        // children.
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Picks an item of the selection's action bar. */
    void action(int id) {
        // The action mode of the selection a long press began; performItemAction runs the item as
        // a tap on the action bar would.
        android.support.v7.view.ActionMode mode = activity.getActionMode();
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(id), 0);
        idle();
    }

    static AlertDialog dialog() {
        // Can be a dialog already dismissed; tests compare it by identity with an earlier one to
        // detect a new dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text a dialog shows: its message or the texts of its own view. */
    static String dialogText() {
        AlertDialog d = dialog();
        // Joining the message with the texts of the view lets one contains check work both for
        // plain message dialogs and for dialogs that show their text in their own layout, such as
        // the clash dialog.
        return shadowOf(d).getMessage() + " " + StartTest.texts(d.getWindow().getDecorView(), new ArrayList<String>());
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    File file(String path, int size) throws Exception {
        // A string of size NUL characters encodes back to size bytes, one byte each, so 3000 gives
        // a 3000-byte file.
        return file(path, new String(new byte[size]));
    }

    File file(String path, String text) throws Exception {
        File f = new File(ROOT, path);
        // Parent folders are created first, so nested paths such as Docs/Sub/a.txt work;
        // Files.write replaces any existing content.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    String text(String path) throws Exception {
        return new String(Files.readAllBytes(new File(ROOT, path).toPath()));
    }

    /** Selects the rows named in window w (a long press, then taps) and picks Copy or Move. */
    void pick(WindowView w, int action, String... rows) {
        // The long press starts the selection on the first row; later taps add rows while the
        // selection is active.
        longPress(row(w, rows[0]));
        for (int i = 1; i < rows.length; i++)
            tap(row(w, rows[i]));
        action(action);
    }

    /** Starts in the internal storage, picks the rows for Copy or Move and pastes them into Dest in a new window. */
    WindowView pasteIntoDest(int action, String... rows) throws Exception {
        // Dest must exist before the new window tries to open it. The paste is then picked while
        // that window is the active one, so Dest is the target; a move shows a confirmation dialog
        // next.
        new File(ROOT, "Dest").mkdirs();
        pick(startInInternal(), action, rows);
        WindowView dest = newWindow("Dest");
        action(R.id.action_paste);
        return dest;
    }

    /** Waits for the next dialog after the one shown now. */
    static AlertDialog nextDialog(AlertDialog shown) throws InterruptedException {
        // The comparison is by identity, so a new dialog with the same text still counts. After a
        // timeout the latest dialog is returned anyway, and the caller's assertion reports what is
        // shown.
        waitFor(() -> dialog() != shown && dialog().isShowing());
        return dialog();
    }

    /** Starts the app with window 0 showing the internal storage. */
    WindowView startInInternal() throws Exception {
        start();
        WindowView w = window(0);
        open(w, "Internal Storage");
        return w;
    }

    @Test
    public void browse() throws Exception {
        file("Docs/Sub/a.txt", 10);
        file("b.txt", 1500);
        WindowView w = startInInternal();
        // The window path is the real folder path on disk.
        assertEquals(ROOT.getPath(), w.getProviderPath().toPathString());
        assertEquals(List.of("b.txt", "Docs"), names(w));
        open(w, "Docs");
        open(w, "Sub");
        assertEquals(List.of("a.txt"), names(w));
        // The path bar has a crumb per folder; tapping Docs goes back up from Sub to Docs.
        tap(crumb(w, "Docs"));
        waitFor(() -> names(w).contains("Sub"));
        assertEquals(new File(ROOT, "Docs").getPath(), w.getProviderPath().toPathString());
        // Up goes one level, from Docs to the storage root.
        tap(w.findViewById(R.id.WindowUp));
        waitFor(() -> names(w).contains("Docs"));
        open(w, "Docs");
        // Source returns to the root of the window's storage from inside Docs, as the check below
        // confirms.
        tap(w.findViewById(R.id.WindowSource));
        waitFor(() -> names(w).contains("Docs"));
        assertEquals(ROOT.getPath(), w.getProviderPath().toPathString());

        // The file is deleted straight on disk, and the refresh button then reloads the list.
        new File(ROOT, "b.txt").delete();
        tap(w.findViewById(R.id.WindowRefresh));
        waitFor(() -> !names(w).contains("b.txt"));
        assertEquals(List.of("Docs"), names(w));

        // No tap follows, so the open window must pick up the new file by itself.
        File c = file("c.txt", 2048);
        waitFor(() -> names(w).contains("c.txt"));
        // The default view shows only the name without its extension.
        assertEquals(List.of("c"), StartTest.texts(row(w, "c.txt"), new ArrayList<String>()));
        windowMenu(w, "View", "Details");
        // The Details view adds date, time and size: 2048 bytes show as 2 KB. Date and time are
        // formatted the way the app formats them, so the check holds in any locale.
        assertEquals(List.of("c", DateFormat.getDateFormat(activity).format(c.lastModified()), DateFormat.getTimeFormat(activity).format(c.lastModified()), "2 KB"),
                StartTest.texts(row(w, "c.txt"), new ArrayList<String>()));
    }

    TextView crumb(WindowView w, String name) {
        // Searches the path bar depth-first and returns the first TextView with that exact text.
        for (View v : all(w.findViewById(R.id.WindowPathGroup)))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(name)) return (TextView) v;
        throw new AssertionError("no crumb " + name);
    }

    @Test
    public void newFolder() throws Exception {
        WindowView w = startInInternal();
        // The dialog's name field is filled and the positive button creates the folder in the
        // window's current path.
        windowMenu(w, "New Folder");
        ((EditText) dialog().findViewById(R.id.FolderNameText)).setText("Made");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> names(w).contains("Made"));
        assertTrue(new File(ROOT, "Made").isDirectory());
        assertEquals(List.of("Made"), names(w));

        windowMenu(w, "New Folder");
        AlertDialog ask = dialog();
        ((EditText) ask.findViewById(R.id.FolderNameText)).setText("Made");
        press(AlertDialog.BUTTON_POSITIVE);
        // No file appears when the name is refused, so the wait is on the error dialog replacing
        // the name dialog.
        waitFor(() -> dialog() != ask);
        assertTrue(dialogText(), dialogText().contains("A folder with that name already exists"));
    }

    @Test
    public void rename() throws Exception {
        file("b.txt", 5);
        new File(ROOT, "Docs").mkdirs();
        WindowView w = startInInternal();
        // The long press selects b.txt and enables Rename; the rename dialog uses the same name
        // field as New Folder.
        longPress(row(w, "b.txt"));
        action(R.id.action_rename);
        ((EditText) dialog().findViewById(R.id.FolderNameText)).setText("c.txt");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> names(w).contains("c.txt"));
        assertTrue(new File(ROOT, "c.txt").isFile());
        assertFalse(new File(ROOT, "b.txt").exists());
        assertEquals(List.of("c.txt", "Docs"), names(w));

        // Renaming a file to the name of an existing folder gets the folder error and leaves c.txt
        // where it was.
        longPress(row(w, "c.txt"));
        action(R.id.action_rename);
        AlertDialog ask = dialog();
        ((EditText) ask.findViewById(R.id.FolderNameText)).setText("Docs");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialog() != ask);
        assertTrue(dialogText(), dialogText().contains("A folder with that name already exists"));
        assertTrue(new File(ROOT, "c.txt").isFile());
    }

    /** Ending a selection redraws the rows unchecked where they were; the list does not jump to the top. */
    @Test
    public void endingASelectionKeepsTheRows() throws Exception {
        // Sixty files, f10 to f69: all two-digit, so name order matches number order, and enough
        // to scroll to position 40.
        for (int i = 10; i < 70; i++)
            file("f" + i + ".txt", 5);
        WindowView w = startInInternal();
        // Each view mode is checked in turn on the same folder.
        for (String view : new String[] {"Small Icons", "List"}) {
            windowMenu(w, "View", view);
            // first records where the list actually settled after setSelection, which is the
            // position that must survive.
            list(w).setSelection(40);
            idle();
            int first = list(w).getFirstVisiblePosition();
            // Child 2 is a row inside the scrolled region; finishing the action mode ends the
            // selection and redraws the rows.
            longPress(list(w).getChildAt(2));
            activity.getActionMode().finish();
            idle();
            // The view name is the assertion message, which tells which mode failed.
            assertEquals(view, first, list(w).getFirstVisiblePosition());
        }
    }

    @Test
    public void delete() throws Exception {
        file("b.txt", 5);
        file("Docs/Sub/a.txt", 5);
        file("keep.txt", 5);
        WindowView w = startInInternal();
        longPress(row(w, "b.txt"));
        // The tap adds Docs, a folder with a nested file, to the selection, so the delete must
        // remove a whole tree.
        tap(row(w, "Docs"));
        action(R.id.action_delete);
        // The confirmation counts the selected items, not the files inside Docs.
        assertTrue(dialogText(), dialogText().contains("delete these 2 items"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !new File(ROOT, "Docs").exists() && names(w).size() == 1);
        assertFalse(new File(ROOT, "b.txt").exists());
        assertFalse(new File(ROOT, "Docs").exists());
        assertEquals(List.of("keep.txt"), names(w));
    }

    @Test
    public void copy() throws Exception {
        file("b.txt", 3000);
        file("Docs/Sub/a.txt", 20);
        WindowView dest = pasteIntoDest(R.id.action_copy, "b.txt", "Docs");
        // Waits on the deepest copied file, the task queue and the Dest list, because each becomes
        // true at a different moment.
        waitFor(() -> new File(ROOT, "Dest/Docs/Sub/a.txt").exists() && tasksDone() && names(dest).size() == 2);
        assertEquals(3000, new File(ROOT, "Dest/b.txt").length());
        assertEquals(20, new File(ROOT, "Dest/Docs/Sub/a.txt").length());
        // A copy leaves the source in place.
        assertTrue(new File(ROOT, "b.txt").exists());
        assertEquals(List.of("b.txt", "Docs"), names(dest));
        // The task view hides again once the copy is done.
        assertFalse(activity.getDesktopView().isTaskViewVisible());
    }

    @Test
    public void move() throws Exception {
        file("b.txt", 3000);
        file("Docs/Sub/a.txt", 20);
        // Dest already holds Inner, which is used at the end as a subfolder of the folder being
        // moved.
        file("Dest/Inner/x.txt", 1);
        WindowView dest = pasteIntoDest(R.id.action_move, "b.txt", "Docs");
        WindowView w = window(0);
        // Unlike a copy, a move asks for confirmation before its task starts.
        assertTrue(dialogText(), dialogText().contains("move these 2 items"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Window 0 still shows the storage root, which after the move holds only Dest.
        waitFor(() -> !new File(ROOT, "Docs").exists() && tasksDone() && names(w).size() == 1);
        assertEquals(3000, new File(ROOT, "Dest/b.txt").length());
        assertEquals(20, new File(ROOT, "Dest/Docs/Sub/a.txt").length());
        assertFalse(new File(ROOT, "b.txt").exists());
        assertFalse(new File(ROOT, "Docs").exists());
        assertEquals(List.of("Dest"), names(w));
        assertEquals(List.of("b.txt", "Docs", "Inner"), names(dest));

        // A folder cannot move into its own subfolder.
        front(w);
        longPress(row(w, "Dest"));
        action(R.id.action_move);
        // Paste goes to the active window, so dest is brought to the front and opened into Inner,
        // which lies inside the Dest folder being moved.
        front(dest);
        open(dest, "Inner");
        action(R.id.action_paste);
        // The move is refused with a toast, and Inner's file stays in place.
        assertEquals("Destination folder cannot be a subfolder of the source folder", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(ROOT, "Dest/Inner/x.txt").exists());
    }

    /** Files a, b and c in the internal storage and an older a and b in Dest; window 1 shows Dest. */
    WindowView clash(int action) throws Exception {
        // Sources hold new x and targets old x, so the text of each result shows which version
        // survived.
        for (String name : new String[] {"a", "b", "c"})
            file(name + ".txt", "new " + name);
        file("Dest/a.txt", "old a");
        file("Dest/b.txt", "old b");
        WindowView dest = pasteIntoDest(action, "a.txt", "b.txt", "c.txt");
        AlertDialog shown = dialog();
        // A move must be confirmed first; a copy starts at once. In both cases the next dialog is
        // the clash on a.txt.
        if (action == R.id.action_move)
            press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText(), nextDialog(shown) != null && dialogText().contains("File \"a.txt\" already exists."));
        return dest;
    }

    /** Answers the dialog for the clash on a.txt and waits for the one on b.txt. */
    static void answerFirstClash(int button) throws InterruptedException {
        // The task asks about clashes one file at a time, a.txt before b.txt.
        AlertDialog first = dialog();
        press(button);
        assertTrue(dialogText(), nextDialog(first) != null && dialogText().contains("File \"b.txt\" already exists."));
    }

    @Test
    public void clashOverwritesOrSkipsEachFile() throws Exception {
        WindowView dest = clash(R.id.action_copy);
        // Overwrite for a.txt, then skip for b.txt; c.txt clashes with nothing and is copied
        // without a question.
        answerFirstClash(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> tasksDone() && names(dest).contains("c.txt"));
        assertEquals("new a", text("Dest/a.txt"));
        assertEquals("old b", text("Dest/b.txt"));
        assertEquals("new c", text("Dest/c.txt"));
        // A copy leaves every source unchanged, including the skipped one.
        assertEquals("new b", text("b.txt"));
    }

    @Test
    public void overwriteAllInMove() throws Exception {
        WindowView dest = clash(R.id.action_move);
        // With ApplyAll checked, one overwrite answers the a.txt clash and every later one, so no
        // second dialog is pressed.
        tap(dialog().findViewById(R.id.ApplyAll));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> tasksDone() && names(window(0)).isEmpty());
        for (String name : new String[] {"a", "b", "c"}) {
            assertEquals("new " + name, text("Dest/" + name + ".txt"));
            assertFalse(new File(ROOT, name + ".txt").exists());
        }
        assertEquals(List.of("a.txt", "b.txt", "c.txt"), names(dest));
    }

    @Test
    public void skipInMoveKeepsSourceAndApplyAllSkipsOnlyClashes() throws Exception {
        WindowView dest = clash(R.id.action_move);
        // Skip for a.txt; then ApplyAll with skip covers b.txt, while c.txt, which has no clash,
        // still moves.
        answerFirstClash(AlertDialog.BUTTON_NEGATIVE);
        tap(dialog().findViewById(R.id.ApplyAll));
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> !new File(ROOT, "c.txt").exists() && tasksDone() && names(dest).contains("c.txt"));
        // Skipped files stay unchanged in both places, and only c.txt leaves the root.
        assertEquals("old a", text("Dest/a.txt"));
        assertEquals("old b", text("Dest/b.txt"));
        assertEquals("new c", text("Dest/c.txt"));
        assertEquals("new a", text("a.txt"));
        assertEquals("new b", text("b.txt"));
        assertFalse(new File(ROOT, "c.txt").exists());
        assertEquals(List.of("a.txt", "b.txt", "Dest"), names(window(0)));
    }

    @Test
    public void otherFailureOffersTryAgainSkipCancel() throws Exception {
        file("b.txt", "text");
        new File(ROOT, "Dest").mkdirs();
        WindowView w = startInInternal();
        pick(w, R.id.action_copy, "b.txt");
        WindowView dest = newWindow("Dest");
        // The picked file is renamed away before the paste, so the task finds its source missing
        // and reports a failure that is not a clash.
        new File(ROOT, "b.txt").renameTo(new File(ROOT, "gone.txt"));
        AlertDialog shown = dialog();
        action(R.id.action_paste);
        AlertDialog error = nextDialog(shown);
        // That failure offers Try Again, Skip and Cancel on the positive, negative and neutral
        // buttons.
        assertEquals("Try Again", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Skip", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Cancel", error.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The file is put back before Try Again, so the retry succeeds.
        new File(ROOT, "gone.txt").renameTo(new File(ROOT, "b.txt"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> tasksDone() && names(dest).contains("b.txt"));
        assertEquals("text", text("Dest/b.txt"));
    }

    @Test
    public void verifiedCopyCountsBothPasses() throws Exception {
        // commit writes the preference at once, so it is already set when the paste starts the
        // task.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefVerifyCopy", true).commit();
        // Six million bytes keep the task running long enough for the waitFor rounds to sample its
        // verify pass.
        file("big.bin", 6_000_000);
        WindowView dest = pasteIntoDest(R.id.action_copy, "big.bin");
        // A one-element array lets the lambda keep a value across calls.
        int[] verifyProgress = {0};
        // Keeps the highest progress seen while the task reports it is validating. If one scale
        // spans both passes, verifying runs from 50 to 100, so anything above 50 shows the verify
        // pass adds to the copy's progress rather than starting again at 0.
        waitFor(() -> {
            for (TaskInfo task : TaskManager.getInstance().getTasks())
                if (task.isValidating()) verifyProgress[0] = Math.max(verifyProgress[0], (int) task.getProgress());
            return tasksDone() && names(dest).contains("big.bin");
        });
        assertEquals(6_000_000, new File(ROOT, "Dest/big.bin").length());
        assertTrue("progress while verifying " + verifyProgress[0], verifyProgress[0] > 50);
    }

    @Test
    public void verifiedMoveRemovesSourceOnceChecked() throws Exception {
        // prefVerifyMove turns on the check for moves, as prefVerifyCopy does for copies.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefVerifyMove", true).commit();
        file("b.txt", "text");
        pasteIntoDest(R.id.action_move, "b.txt");
        press(AlertDialog.BUTTON_POSITIVE);
        // The wait ends once the source is gone and no task is pending, and by then the target
        // must hold the text.
        waitFor(() -> !new File(ROOT, "b.txt").exists() && tasksDone());
        assertEquals("text", text("Dest/b.txt"));
        assertEquals(List.of("Dest"), names(window(0)));
    }

    @Test
    public void cancelStopsRunningTask() throws Exception {
        // Sixteen million bytes keep the copy running when the cancel tap arrives.
        file("big.bin", 16_000_000);
        pasteIntoDest(R.id.action_copy, "big.bin");
        // Waits until a task row is shown and its progress bar is above 0, which means the copy
        // has begun.
        waitFor(() -> taskRow() != null && ((ProgressBar) taskRow().findViewById(R.id.TaskProgress)).getProgress() > 0);
        assertTrue(activity.getDesktopView().isTaskViewVisible());
        tap(taskRow().findViewById(R.id.TaskDelete));
        waitFor(() -> !activity.getDesktopView().isTaskViewVisible());
        assertTrue(tasksDone());
        // The target's size is sampled before and after a 300 ms pause and must not change, so
        // nothing writes after the cancel, and the partial file is smaller than the source.
        long size = new File(ROOT, "Dest/big.bin").length();
        Thread.sleep(300);
        assertEquals(size, new File(ROOT, "Dest/big.bin").length());
        assertTrue(size < 16_000_000);
    }

    @Test
    public void lowSpaceStopsTheCopy() throws Exception {
        file("big.bin", 16_000_000);
        pasteIntoDest(R.id.action_copy, "big.bin");
        AlertDialog shown = dialog();
        // From here the storage reports no free space.
        Field dir = VolumeList.class.getDeclaredField("externalStorageDirectory");
        // Reflection swaps the field for a File whose getFreeSpace returns 0, so free space read
        // through it during the copy is 0.
        dir.setAccessible(true);
        dir.set(VolumeList.getInstance(), new File(ROOT.getPath()) {
            @Override public long getFreeSpace() { return 0; }
        });
        nextDialog(shown);
        // The next dialog after the one shown before the paste is the low-space warning, and the
        // partial target then stops growing.
        assertTrue(dialogText(), dialogText().contains("Available storage space is low"));
        long size = new File(ROOT, "Dest/big.bin").length();
        Thread.sleep(300);
        assertEquals(size, new File(ROOT, "Dest/big.bin").length());
        assertTrue(size < 16_000_000);
    }

    View taskRow() {
        // Task rows carry the tag TaskItem plus the task id. The first row that is shown is
        // returned, or null before any row is laid out.
        TaskView tasks = activity.getDesktopView().getTaskView();
        for (TaskInfo task : TaskManager.getInstance().getTasks()) {
            View row = tasks.findViewWithTag("TaskItem" + task.getTaskId());
            if (row != null && row.isShown()) return row;
        }
        return null;
    }

    @Test
    public void exitCancelsTaskNotYetStarted() throws Exception {
        file("b.txt", "text");
        pasteIntoDest(R.id.action_copy, "b.txt");
        // The task is queued but the service has not started it yet: only the main looper runs.
        for (int i = 0; i < 40 && tasksDone(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Back with a queued task asks first, since leaving cancels tasks.
        activity.onBackPressed();
        assertTrue(dialogText(), dialogText().contains("Exiting will cancel all tasks in progress."));
        press(AlertDialog.BUTTON_POSITIVE);
        // Start requests reach the service only after the exit was confirmed, and the copy must
        // then never produce Dest/b.txt.
        Device.startServices();
        Thread.sleep(200);
        idle();
        assertTrue(tasksDone());
        assertTrue(activity.isFinishing());
        assertFalse(new File(ROOT, "Dest/b.txt").exists());
    }

    /** Long-presses a row of window w and drags it to (x, y) inside target, as the system delivers a drag. */
    static void drag(WindowView w, String name, View target, float x, float y) {
        // Holding past the long-press timeout and then moving starts the drag as on a device. The
        // drag events are then built and dispatched directly from the root. DRAG_STARTED is at the
        // row's top-left and the other events are at (x, y) inside the target. The final argument,
        // the drag result, is true only for ACTION_DRAG_ENDED.
        View row = row(w, name);
        touch(row, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        touch(row, MotionEvent.ACTION_MOVE);
        // Window offsets of the row and the target turn the target-relative (x, y) into window
        // coordinates.
        int[] from = new int[2], to = new int[2];
        row.getLocationInWindow(from);
        target.getLocationInWindow(to);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            boolean started = action == DragEvent.ACTION_DRAG_STARTED;
            row.getRootView().dispatchDragEvent(DragEvent.obtain(action, started ? from[0] : to[0] + x, started ? from[1] : to[1] + y, 0, 0, 0, null, null, null, null, null, action == DragEvent.ACTION_DRAG_ENDED));
            idle();
        }
    }

    static void drag(WindowView w, String name, View target) {
        // Drops at the target's centre.
        drag(w, name, target, target.getWidth() / 2f, target.getHeight() / 2f);
    }

    @Test
    public void dragAndDrop() throws Exception {
        file("b.txt", "b");
        file("c.txt", "c");
        file("Docs/Sub/d.txt", "d");
        new File(ROOT, "Dest").mkdirs();
        WindowView w = startInInternal();
        WindowView dest = newWindow("Dest");
        front(w);
        // Onto the other window's list, where the front window leaves it uncovered: a copy, the default.
        AbsListView destList = list(dest);
        drag(w, "b.txt", destList, destList.getWidth() - 3, destList.getHeight() - 3);
        // The default action is a copy, so b.txt ends up in both places.
        waitFor(() -> tasksDone() && names(dest).contains("b.txt"));
        assertEquals("b", text("Dest/b.txt"));
        assertEquals("b", text("b.txt"));

        // With Move set, a drop asks for confirmation. Dropping onto the Docs row targets that
        // folder.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefDragAndDropAction", "Move").commit();
        AlertDialog shown = dialog();
        drag(w, "c.txt", row(w, "Docs"));
        assertTrue(dialogText(), nextDialog(shown) != null && dialogText().contains("move this file"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> tasksDone() && !names(w).contains("c.txt"));
        assertEquals("c", text("Docs/c.txt"));
        assertFalse(new File(ROOT, "c.txt").exists());

        open(w, "Docs");
        open(w, "Sub");
        shown = dialog();
        // Dropping onto a path-bar crumb moves into that folder, so d.txt goes from Sub up to
        // Docs.
        drag(w, "d.txt", crumb(w, "Docs"));
        nextDialog(shown);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> tasksDone() && names(w).isEmpty());
        assertEquals("d", text("Docs/d.txt"));
        assertFalse(new File(ROOT, "Docs/Sub/d.txt").exists());
    }
}
