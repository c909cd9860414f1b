/*
 * Drives the settings, accounts, cache and exit flows through Robolectric, always starting from
 * the desktop activity as the app's launch does. The static helpers build on each other: start()
 * launches the desktop and accepts its first dialog, settings() taps the toolbar item, and next()
 * launches whichever activity the previous one requested, using the intent that was captured.
 * find, row and tap locate preference rows by their title text. Posted work runs only when the
 * main looper is idled, so most steps end with idle(). After each test, accounts that
 * storedAccount wrote are deleted from the database and the provider list is reloaded. Other
 * helpers build an account screen, or files in the external cache, for the tests that need them.
 */
package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import net.mideren.filemanagerlib.AppPreferences;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Service.TaskService;
import net.mideren.filemanagerlib.SizeFormatter;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Settings.AccountsActivity;
import net.mideren.filemanagerlib.Settings.CacheActivity;
import net.mideren.filemanagerlib.Settings.ProviderActivity;
import net.mideren.filemanagerlib.Settings.RegisterActivity;
import net.mideren.filemanagerlib.Settings.SettingsActivity;
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Task.TaskType;
import net.mideren.filemanagerlib.WebView.DocumentViewActivity;
import net.mideren.filemanagerlib.WebView.WebViewActivity;
import net.mideren.filemanagerlib.database.AccountDao;
import net.mideren.filemanagerlib.database.DatabaseHelper;
import net.mideren.filemanagerlib.database.ExternalDao;
import net.mideren.filemanagerlib.database.ShortcutStore;
import net.mideren.filemanagerlib.database.ThumbnailStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, accounts, cache and exit, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class SettingsJobsTest {

    /**
     * Runs the tasks already posted to the main looper, so that dialogs, list refreshes and
     * finished callbacks exist before the next lookup or assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The desktop after its start, terms accepted. */
    static ActivityController<LocalMainActivity> start() {
        Device.setUp();
        // setup() runs create, start, post-create and resume; visible() attaches the window, so
        // views are laid out and clicks and findViewById work as on a device.
        ActivityController<LocalMainActivity> desktop = Robolectric.buildActivity(LocalMainActivity.class).setup().visible();
        // The terms dialog is posted during start, so it only exists once the looper has run.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return desktop;
    }

    /** Starts the activity the last one asked for, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The shadow keeps a queue of started intents, and this call takes the oldest one off it,
        // so each call uses up one start; if nothing was started the intent is null and the next
        // line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps its extras, so the new screen gets the same data
        // a real launch would give it.
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** The settings screen, opened from the desktop's toolbar. */
    static SettingsActivity settings(ActivityController<LocalMainActivity> desktop) {
        // clickMenuItem calls the desktop's options item handler for this id, which starts
        // SettingsActivity; next() then picks up that start.
        shadowOf(desktop.get()).clickMenuItem(R.id.action_settings);
        return next(desktop.get(), SettingsActivity.class);
    }

    /**
     * Returns the adapter position of the first Preference whose title text equals title, and
     * skips any other kind of item. String.valueOf turns a null title into "null", so an untitled
     * row never matches. A missing row fails the test with an AssertionError that names it.
     */
    static int find(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle())))
                return i;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Gives back the Preference object itself, so tests can read its summary after the screen has
     * updated it.
     */
    static Preference row(Activity activity, String title) {
        ListView list = activity.findViewById(android.R.id.list);
        return (Preference) list.getAdapter().getItem(find(list, title));
    }

    /** Taps the preference row with this title. */
    static void tap(Activity activity, String title) {
        ListView list = activity.findViewById(android.R.id.list);
        int i = find(list, title);
        // A freshly built row view is passed to performItemClick so that the list's item click
        // listener runs the preference's own click handling, the same as a finger tap.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
    }

    /** Stored accounts outlive the test in ProviderList's static list: drop them and reload. */
    @After
    public void forgetAccounts() {
        // Each stored account is deleted by its id through AccountDao, one at a time.
        Context context = RuntimeEnvironment.getApplication();
        for (ProviderAccount account : new AccountDao().getAccounts(context))
            new AccountDao().deleteAccount(context, account.Id);
        // getInstance can return null when nothing has created the list, and the reload is skipped
        // in that case.
        if (ProviderList.getInstance() != null)
            ProviderList.getInstance().loadProviders(context);
    }

    @Test
    public void settingsToolbarPreferencesChangeTheDesktopToolbar() {
        ActivityController<LocalMainActivity> desktop = start();
        Toolbar toolbar = desktop.get().findViewById(R.id.my_toolbar);
        // At the first start the settings item has no icon and the toolbar shows the app title.
        assertNull(toolbar.getMenu().findItem(R.id.action_settings).getIcon());
        assertEquals("File Manager", String.valueOf(toolbar.getTitle()));

        SettingsActivity settings = settings(desktop);
        // Pausing and stopping the desktop while settings is in front, then restarting and
        // resuming it, follows the lifecycle path that runs when the user comes back from
        // settings.
        desktop.pause().stop();
        // Each tap toggles one row, so the two taps flip both options from their starting values.
        tap(settings, "Show button text");
        tap(settings, "Show app title");
        assertEquals("1.0", row(settings, "Version").getSummary());
        desktop.restart().resume();
        idle();

        // The desktop's existing toolbar shows the change after the restart: an icon on the
        // settings item and no title.
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings).getIcon());
        assertNull(toolbar.getTitle());
    }

    @Test
    public void licenceAndPrivacyRowsOpenTheirPages() {
        ActivityController<LocalMainActivity> desktop = start();
        SettingsActivity settings = settings(desktop);
        // Each pair is a row title and the asset file it must show; the page title must match the
        // row title.
        String[][] pages = {{"End-User License Agreement", "end_user_license_agreement.html"}, {"Privacy Policy", "privacy_policy.html"}};
        for (String[] page : pages) {
            tap(settings, page[0]);
            // next() uses up this start, so on the second pass it sees only the Privacy Policy
            // intent.
            DocumentViewActivity view = next(settings, DocumentViewActivity.class);
            assertEquals(page[0], view.getTitle());
            assertEquals("file:///android_asset/" + page[1], shadowOf((WebView) view.findViewById(R.id.webView1)).getLastLoadedUrl());
        }
    }

    @Test
    public void filesAndDefaultsSettingsReachTheirReaders() {
        ActivityController<LocalMainActivity> desktop = start();
        // Stores an entry for an outside viewer package before settings opens; the reset must
        // remove it, which is checked further down.
        new ExternalDao().saveExternal(desktop.get(), "com.example.viewer", true);
        SettingsActivity settings = settings(desktop);

        tap(settings, "Verify copied files");
        tap(settings, "Verify moved files");
        tap(settings, "Drag and drop action");
        // The drag action row opens a list dialog, and item 1 is picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // Reset runs after the verify rows and the drag action were changed, so the assertions
        // check the values the reset itself leaves behind, not the ones tapped in.
        tap(settings, "Reset application defaults");

        assertEquals("Settings have been reset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(new ExternalDao().getOpenTemporary(desktop.get(), "com.example.viewer"));
        assertTrue(AppPreferences.isVerifyCopy(desktop.get()) && AppPreferences.isVerifyMove(desktop.get()));
        assertEquals(TaskType.MOVE, desktop.get().getDragAction());
    }

    /** An SD card account the app stored when the card was last in, loaded as at the next start. */
    static int storedAccount(String name, String uuid) {
        Context context = RuntimeEnvironment.getApplication();
        int id = (int) new AccountDao().insertAccount(context, "External", name, null, "/storage/" + uuid, null, null,
                0, null, System.currentTimeMillis(), uuid, false);
        ProviderList.getInstance().loadProviders(context);
        return id;
    }

    /** The account screen, opened as an Accounts row opens it. */
    static ProviderActivity accountScreen(int id) {
        // The account object goes in the "Account" extra, and the screen reads it from there when
        // it is built.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProviderActivity.class);
        intent.putExtra("Account", new AccountDao().getAccount(RuntimeEnvironment.getApplication(), id));
        ProviderActivity screen = Robolectric.buildActivity(ProviderActivity.class, intent).setup().visible().get();
        idle();
        return screen;
    }

    @Test
    public void accountsScreenListsAddAccountWithTheProvidersOfThisBuild() {
        start();
        storedAccount("SD Card", "1234-ABCD");
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().visible().get();
        idle();
        ListView list = accounts.findViewById(android.R.id.list);
        // One SD card account is stored, yet the list holds a single row, and that row is Add
        // Account.
        assertEquals(1, list.getAdapter().getCount());

        tap(accounts, "Add Account");
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add Account", shadowOf(add).getTitle());
        // The add dialog offers no providers in this build.
        assertEquals(0, add.getListView().getAdapter().getCount());
        add.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(add.isShowing());
    }

    @Test
    public void accountRenameRefusesEmptyAndTakenNamesAndStoresTheNewOne() {
        start();
        // A second account is stored so that "Backup" is a name already in use.
        int id = storedAccount("SD Card", "1234-ABCD");
        storedAccount("Backup", "5678-EF01");
        ProviderActivity screen = accountScreen(id);
        assertEquals("SD Card", row(screen, "Display Name").getSummary());

        tap(screen, "Display Name");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText value = edit.findViewById(R.id.DialogValue);
        value.setText("");
        // A key-up event is dispatched after setText so that the dialog's key handling runs on the
        // new text; with empty text the OK button stays disabled.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        value.setText("Backup");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_P));
        // A name that is taken opens a second dialog instead of saving. Closing that dialog leaves
        // the edit dialog open and the stored name unchanged.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name already in use.", shadowOf(refused).getMessage());
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(edit.isShowing());
        assertEquals("SD Card", new AccountDao().getAccount(screen, id).Name);

        // No key event follows this time: the button is still enabled from the "Backup" text, so
        // the click goes through with "Photos".
        value.setText("Photos");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(edit.isShowing());
        assertEquals("Photos", row(screen, "Display Name").getSummary());
        assertEquals("Photos", new AccountDao().getAccount(screen, id).Name);
        // The new name reaches the database, the row summary and the provider that is already
        // loaded.
        assertEquals("Photos", ProviderList.getInstance().getProviderById(id).getName());
    }

    @Test
    public void accountDeleteRemovesTheAccountAndItsShortcuts() throws Exception {
        start();
        int id = storedAccount("SD Card", "1234-ABCD");
        Context context = RuntimeEnvironment.getApplication();
        // The shortcut points at the account's root, stored as the Gson JSON of a ProviderPath
        // under the account's id, so deleting the account must also delete it.
        ProviderPath root = new ProviderPath();
        root.append(ProviderList.getInstance().getProviderById(id).getRootFile(context));
        new ShortcutStore().addShortcut(context, id, "SD Card", new Gson().toJson(root), null);
        ProviderActivity screen = accountScreen(id);

        shadowOf(screen).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete SD Card?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sleeps and idles in turns, at most 100 times 50 ms (5 s), so that work ending on another
        // thread can post back and finish the screen; the loop stops as soon as the screen is
        // finishing.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();

        assertTrue(screen.isFinishing());
        // For a deleted id, getAccount returns an object with a null Name, not null itself.
        assertNull(new AccountDao().getAccount(context, id).Name);
        assertNull(ProviderList.getInstance().getProviderById(id));
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        // The shortcuts table is counted with SQL directly, so the check does not depend on
        // ShortcutStore.
        assertEquals(0, DatabaseUtils.longForQuery(db, "select count(*) from shortcuts where providerId = ?", new String[]{String.valueOf(id)}));
        db.close();
    }

    @Test
    public void reauthenticateOpensRegisterAndTheSignInPageOpens() {
        start();
        ProviderActivity screen = accountScreen(storedAccount("SD Card", "1234-ABCD"));
        shadowOf(screen).clickMenuItem(R.id.action_reauthenticate);
        // Reauthenticate opens RegisterActivity and finishes the account screen behind it.
        assertEquals("Reauthenticate", next(screen, RegisterActivity.class).getTitle());
        assertTrue(screen.isFinishing());

        // The sign-in page is opened directly with the FTP provider name, and its first step is a
        // contacts permission request.
        Intent intent = new Intent(screen, WebViewActivity.class).putExtra("ProviderName", "FTP");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().visible().get();
        idle();
        assertEquals("Add Account", page.getTitle());
        assertEquals("android.permission.READ_CONTACTS", shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Writes size zero bytes to path under the external cache directory, creating any missing
     * parent folders, and returns the file.
     */
    static File cached(String path, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void cacheScreenCountsAndClearsCachedFilesAfterConfirmation() throws Exception {
        ActivityController<LocalMainActivity> desktop = start();
        // Two files in different subfolders, 300 and 200 bytes: the summary must count across
        // folders and read 2 files and 500 bytes.
        cached("copies/report.txt", 300);
        cached(".thumbnails/A1B2C3D4.png", 200);
        SettingsActivity settings = settings(desktop);
        tap(settings, "Cache");
        CacheActivity cache = next(settings, CacheActivity.class);
        assertEquals("Files: 2     Size: " + SizeFormatter.formatSizeWithBytes(500), row(cache, "Clear cache").getSummary());

        tap(cache, "Clear cache");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt is searched for among all shown text views of the dialog window, not read
        // through the dialog's message.
        assertTrue(StartTest.texts(confirm.getWindow().getDecorView(), new ArrayList<String>()).contains("Delete files from cache?"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Nothing at all is left in the cache directory, not even the subfolders.
        assertEquals(0, cache.getExternalCacheDir().list().length);
        assertEquals("Files: 0     Size: " + SizeFormatter.formatSizeWithBytes(0), row(cache, "Clear cache").getSummary());

        // Once the cache is empty, clearing it shows a message instead of asking for confirmation.
        tap(cache, "Clear cache");
        assertEquals("Cache is already empty", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backWithPendingTasksAsksThenCancelsThemAndClearsTheCache() throws Exception {
        ActivityController<LocalMainActivity> desktop = start();
        Context context = RuntimeEnvironment.getApplication();
        File copy = cached("copies/report.txt", 300);
        // The thumbnail is registered in ThumbnailStore, and then a cache file with the same name
        // is created, so the exit must remove both the row and the file.
        File thumbnail = new File(new ThumbnailStore().addThumbnail(context, "/sdcard/photo.jpg", 1L));
        cached(".thumbnails/" + thumbnail.getName(), 200);
        // A one-element array lets the anonymous connection hand the service back to the test.
        TaskService[] service = new TaskService[1];
        context.bindService(new Intent(context, TaskService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((TaskService.LocalBinder) binder).getService();
            }
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, which fills service[0].
        idle();
        // A copy still listing its files, as runTransfer queues it; the system starts the service.
        TaskInfo task = new TaskInfo(TaskType.COPY);
        task.setSearching(true);
        TaskManager.getInstance().addTask(task);
        // addTask asked for the service to start; the test takes that intent from the application
        // shadow and passes it to onStartCommand itself, with start id 1.
        service[0].onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // Polls up to 250 times 20 ms (5 s) until the service has attached an operation to the
        // task.
        for (int i = 0; i < 250 && task.operation == null; i++)
            Thread.sleep(20);

        desktop.get().onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exiting will cancel all tasks in progress.  Exit?", shadowOf(ask).getMessage());
        // Answering No keeps the desktop open and the task pending.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(desktop.get().isFinishing());
        assertEquals(1, TaskManager.getInstance().getPendingCount());

        desktop.get().onBackPressed();
        // Answering Yes exits, cancels the task's operation, empties the pending count and clears
        // the cache.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        task.setSearching(false);
        assertTrue(desktop.get().isFinishing());
        assertTrue(task.operation.isCancelled());
        assertEquals(0, TaskManager.getInstance().getPendingCount());
        assertFalse(copy.exists());
        assertNull(new ThumbnailStore().getThumbnailPath(context, "/sdcard/photo.jpg", 1L));
    }

    @Test
    public void backKeepsTheCacheWhenClearUponExitingIsOff() throws Exception {
        ActivityController<LocalMainActivity> desktop = start();
        File copy = cached("copies/report.txt", 300);
        // Toggling this row changes the exit behaviour. With no task pending, back then finishes
        // without a question and the cached copy survives.
        tap(settings(desktop), "Clear cache upon exiting");

        desktop.get().onBackPressed();
        assertTrue(desktop.get().isFinishing());
        assertTrue(copy.exists());
    }
}
