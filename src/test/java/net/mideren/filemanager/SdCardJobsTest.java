/*
 * Robolectric tests of a removable SD card reached through the document tree picker. They cover
 * opening the card from Home, rejecting wrong picks, and browsing, creating, renaming and deleting
 * on the card. They also cover copying and moving between the card and internal storage, asking
 * again for a lost grant, searching inside folders, unmount and mount, and a primary-volume change
 * that needs a restart. Each test calls Device.setUp, usually sets up the card, then starts the
 * activity. The static helpers drive the UI by row name: find a window's file list, read its rows,
 * tap, long-press, use the window menu, fill name dialogs and answer the picker. Much of the work
 * finishes later, so every step is checked through waitFor.
 */
package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.mideren.filemanagerlib.Desktop.DesktopView;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Shortcut.ShortcutListView;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.menu.PopupMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class SdCardJobsTest {

    /**
     * Tests append the card id and "%3A", an encoded colon, to name the card's root; text after
     * the colon names a folder inside it.
     */
    static final String TREE = "content://com.android.externalstorage.documents/tree/";

    /**
     * Polls up to 1000 rounds with 10 ms sleeps, about ten seconds plus work. Each round starts
     * pending services and drains the main looper. After the loop it drains once more and asserts,
     * so a timeout fails the test instead of passing silently. An interrupted sleep is ignored.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Device.startServices();
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The window opened first (Home at the start). */
    static WindowView window(LocalMainActivity activity) {
        return activity.getDesktopView().findWindowById(1);
    }

    /** A touch on the window, which makes it the active one. */
    static void touch(WindowView window) {
        // ACTION_CANCEL rather than ACTION_UP ends the gesture without completing a tap, so no row
        // or button under the point is clicked.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
    }

    /** Long-presses the name in one window, Copy or Move, then pastes in the other window. */
    static void transfer(LocalMainActivity activity, WindowView from, String name, int action, WindowView to) {
        // Paste goes through the activity's action mode again, so Copy or Move must leave an
        // action mode open. The touch comes first so the destination window is the active one when
        // Paste runs.
        longPress(from, name);
        activity.getActionMode().getMenu().performIdentifierAction(action, 0);
        touch(to);
        activity.getActionMode().getMenu().performIdentifierAction(R.id.action_paste, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first AbsListView under the view, skipping ShortcutListView so
     * the window's shortcut list is passed over for its file list; returns null if none is found.
     */
    static AbsListView list(View view) {
        if (view instanceof AbsListView && !(view instanceof ShortcutListView))
            return (AbsListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView list = list(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    static List<String> rows(WindowView window) {
        List<String> names = new ArrayList<>();
        AbsListView list = list(window);
        // Reads the adapter's items rather than child views, so rows off screen are included;
        // gives an empty list while no adapter is set. Each item must be a ProviderFile.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(((ProviderFile) list.getAdapter().getItem(i)).getDisplayName());
        return names;
    }

    static String title(WindowView window) {
        return ((TextView) window.findViewById(R.id.WindowTitleText)).getText().toString();
    }

    static void tap(WindowView window, String name) {
        waitFor(() -> rows(window).contains(name));
        AbsListView list = list(window);
        int position = rows(window).indexOf(name);
        // Clicks by adapter position with a null view, using the position as the row id too.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPress(WindowView window, String name) {
        waitFor(() -> rows(window).contains(name));
        AbsListView list = list(window);
        int position = rows(window).indexOf(name);
        // Calls the long-click listener directly. The child view is found at position minus the
        // first visible position, because the list's children are only its visible rows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window's own menu (its title bar's Menu button), then the item with this label. */
    static void windowMenu(WindowView window, String label) {
        // The popup's list is found under the desktop's menu popup, so the window's parent must be
        // the DesktopView. Every item whose label matches is clicked.
        window.findViewById(R.id.WindowMenu).performClick();
        AbsListView menu = list(((DesktopView) window.getParent()).getMenuPopup());
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (label.equals(((PopupMenuItem) menu.getAdapter().getItem(i)).label))
                menu.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the name into the open name dialog (New Folder, Rename) and presses OK. */
    static void enterName(String name) {
        ((TextView) dialog().findViewById(R.id.FolderNameText)).setText(name);
        // Both calls fetch the latest dialog, which must still be the name dialog when OK is
        // pressed.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void answerPicker(Activity activity, String tree) {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next activity started for a result, which consumes it, so each call answers a
        // new request. It checks that the request is the document-tree picker and returns
        // RESULT_OK with the tree URI as its data. Idling before lets the app start the picker;
        // idling after lets it handle the result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app with the card, opens it from Home and picks the folders given in the picker. */
    static LocalMainActivity openCard(String... picks) {
        // The activity is built, set up and made visible, and the looper is drained so Home's rows
        // are in place before the tap.
        LocalMainActivity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        tap(window(activity), "SD card");
        // The first opening of the card asks for access; OK on that dialog starts the picker.
        assertEquals("Action Required", shadowOf(dialog()).getTitle());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each wrong pick yields a message dialog whose OK brings the picker back. The last answer
        // is always the card's root, which opens it.
        for (String pick : picks) {
            answerPicker(activity, pick);
            assertEquals("Root directory of SD card was not selected", shadowOf(dialog()).getMessage());
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        answerPicker(activity, TREE + Device.SD_CARD + "%3A");
        return activity;
    }

    @Test
    public void browseNewFolderRenameAndDeleteOnCard() throws Exception {
        Device.setUp();
        File music = new File(Device.setUpSdCard(), "Music");
        music.mkdir();
        new File(music, "a.mp3").createNewFile();
        LocalMainActivity activity = openCard();
        WindowView window = window(activity);
        tap(window, "Music");
        waitFor(() -> rows(window).contains("a.mp3"));

        windowMenu(window, "New Folder");
        enterName("Albums");
        // Checks the disk and the listing together, because the folder is made by a job and the
        // rows refresh only after it ends.
        waitFor(() -> new File(music, "Albums").isDirectory() && rows(window).contains("Albums"));

        longPress(window, "a.mp3");
        // Rename uses the same name dialog and field as New Folder, so enterName serves both.
        activity.getActionMode().getMenu().performIdentifierAction(R.id.action_rename, 0);
        enterName("b.mp3");
        waitFor(() -> new File(music, "b.mp3").exists() && rows(window).contains("b.mp3") && !rows(window).contains("a.mp3"));

        longPress(window, "Albums");
        activity.getActionMode().getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Delete asks for confirmation first; the positive button confirms it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(music, "Albums").exists() && !rows(window).contains("Albums"));
    }

    @Test
    public void copyToCardAndMoveFromCard() throws Exception {
        Device.setUp();
        // Read access is granted before the activity starts, here and in the other test that lists
        // internal storage's contents; the first test works only on the card.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File internal = Environment.getExternalStorageDirectory();
        Files.write(new File(internal, "notes.txt").toPath(), "notes".getBytes());
        File card = Device.setUpSdCard();
        new File(card, "Music").mkdir();
        Files.write(new File(card, "Music/song.mp3").toPath(), "song".getBytes());
        LocalMainActivity activity = openCard();
        WindowView cardWindow = window(activity);
        waitFor(() -> rows(cardWindow).contains("Music"));
        // A new window opens and becomes the active one; its Home is then used to open Internal
        // Storage.
        shadowOf(activity).clickMenuItem(R.id.action_new_window);
        WindowView internalWindow = (WindowView) activity.getDesktopView().getActiveWindowView();
        tap(internalWindow, "Internal Storage");

        transfer(activity, internalWindow, "notes.txt", R.id.action_copy, cardWindow);
        waitFor(() -> rows(cardWindow).contains("notes.txt") && new File(card, "notes.txt").exists());
        assertEquals("notes", new String(Files.readAllBytes(new File(card, "notes.txt").toPath())));
        // A copy leaves the source in place.
        assertTrue(new File(internal, "notes.txt").exists());

        transfer(activity, cardWindow, "Music", R.id.action_move, internalWindow);
        // The move asks for confirmation. The wait then checks that the folder left the card's
        // disk and listing and reached the internal window, and the nested file's content shows
        // the folder moved whole.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(internalWindow).contains("Music") && !new File(card, "Music").exists() && !rows(cardWindow).contains("Music"));
        assertEquals("song", new String(Files.readAllBytes(new File(internal, "Music/song.mp3").toPath())));
    }

    @Test
    public void aCopyToTheCardWhoseGrantIsGoneAsksForAccessThenCarriesOn() throws Exception {
        Device.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "notes".getBytes());
        File card = Device.setUpSdCard();
        LocalMainActivity activity = openCard();
        WindowView cardWindow = window(activity);
        shadowOf(activity).clickMenuItem(R.id.action_new_window);
        WindowView internalWindow = (WindowView) activity.getDesktopView().getActiveWindowView();
        tap(internalWindow, "Internal Storage");
        // Drops the persisted read and write grant on the card's root, so the next write to the
        // card finds no access.
        activity.getContentResolver().releasePersistableUriPermission(Uri.parse(TREE + Device.SD_CARD + "%3A"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        transfer(activity, internalWindow, "notes.txt", R.id.action_copy, cardWindow);
        // The copy job itself must ask for access again, so the test waits for that dialog. After
        // the picker returns the root, the copy finishes with no second paste.
        waitFor(() -> dialog().isShowing() && "Action Required".equals(shadowOf(dialog()).getTitle()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerPicker(activity, TREE + Device.SD_CARD + "%3A");
        waitFor(() -> new File(card, "notes.txt").exists() && rows(cardWindow).contains("notes.txt"));
    }

    @Test
    public void aListingWithSearchTextLooksInsideFoldersWhoseNamesDoNotMatch() throws Exception {
        Device.setUp();
        File card = Device.setUpSdCard();
        new File(card, "Music").mkdir();
        new File(card, "Music/song.mp3").createNewFile();
        LocalMainActivity activity = openCard();
        waitFor(() -> rows(window(activity)).contains("Music"));
        // Finds the provider of the last element in the window's path, which is the card's, and
        // calls listFiles on it directly from the root.
        IProvider provider = ProviderList.getInstance().getProviderById(window(activity).getProviderPath().getLast().getProviderId());
        List<String> found = new ArrayList<>();
        for (ProviderFile file : provider.listFiles(activity, provider.getRootFile(activity), true, "song", null))
            found.add(file.getFileName());
        // Expects an entry named by the card id followed by song.mp3, which was found inside
        // Music; Music itself is absent because its name does not contain "song".
        assertEquals(List.of(Device.SD_CARD, "song.mp3"), found);
    }

    @Test
    public void unmountAndMountUpdateHomeTheCardWindowAndShortcuts() {
        Device.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        new File(Device.setUpSdCard(), "Music").mkdir();
        LocalMainActivity activity = openCard();
        WindowView cardWindow = window(activity);
        waitFor(() -> rows(cardWindow).contains("Music"));
        shadowOf(activity).clickMenuItem(R.id.action_new_window);
        WindowView home = (WindowView) activity.getDesktopView().getActiveWindowView();
        waitFor(() -> rows(home).contains("SD card"));
        // Makes the card window the active one again before the unmount.
        touch(cardWindow);
        // The shortcut adapter is kept so the test can show that a new adapter object is set after
        // unmount.
        Object shortcuts = ((ListView) home.findViewById(R.id.WindowShortcuts)).getAdapter();

        Device.mountSdCard(false);
        // After unmount, Home drops the card's row, and the card window falls back to Internal
        // Storage without showing Music.
        waitFor(() -> !rows(home).contains("SD card") && title(cardWindow).equals("Internal Storage") && !rows(cardWindow).contains("Music"));
        assertNotSame(shortcuts, ((ListView) home.findViewById(R.id.WindowShortcuts)).getAdapter());

        Device.mountSdCard(true);
        waitFor(() -> rows(home).contains("SD card"));
    }

    @Test
    public void primaryVolumeChangeAsksForRestartAndRestartLoadsTheProvidersAnew() {
        Device.setUp();
        LocalMainActivity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().visible().get();
        waitFor(() -> rows(window(activity)).contains("Internal Storage"));
        // The primary storage is now a removable card (a phone that takes its card as primary).
        StorageManager storage = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        // Replaces the volume list with one volume at the external storage path, marked primary
        // and removable. The media-mounted broadcast then makes the app ask for a restart.
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolume.Builder("5E6F-7A8B", Environment.getExternalStorageDirectory(), "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setPrimary(true).setRemovable(true).setUuid("5E6F-7A8B").build());
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("The storage configuration has changed.  App restart required.", shadowOf(dialog()).getMessage());
        // OK finishes the activity and sets an alarm. The test reads the intent saved in that
        // alarm's pending intent, checks that it launches LocalMainActivity and starts a new
        // activity with it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent launch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LocalMainActivity.class.getName(), launch.getComponent().getClassName());

        LocalMainActivity restarted = Robolectric.buildActivity(LocalMainActivity.class, launch).setup().visible().get();
        // The restarted Home shows the primary as "SD card" and no "Internal Storage", so the
        // providers were built from the new volume list.
        waitFor(() -> rows(window(restarted)).contains("SD card") && !rows(window(restarted)).contains("Internal Storage"));
    }

    @Test
    public void openingTheCardAsksForItsRootAndSaysSoWhenAnotherFolderIsPicked() {
        Device.setUp();
        new File(Device.setUpSdCard(), "Music").mkdir();
        // A folder of the card, another volume's root, a folder of another provider, then the root.
        LocalMainActivity activity = openCard(TREE + Device.SD_CARD + "%3AMusic", TREE + "primary%3A",
                "content://com.android.providers.downloads.documents/tree/downloads");
        // After each wrong pick is rejected and the root is given, the window shows the card by
        // title and lists its Music folder.
        waitFor(() -> title(window(activity)).equals("SD card") && rows(window(activity)).contains("Music"));
    }
}
