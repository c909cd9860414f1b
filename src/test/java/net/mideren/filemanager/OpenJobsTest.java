/*
 * Robolectric tests that drive LocalMainActivity through opening a file: a plain tap, the Open
 * With list, the storage permission request, and a file on the SD card opened either directly
 * through its document URI or as a copy in the cache that is saved back. Each test builds a device
 * with start, registers fake viewer apps with installViewer, then reaches rows through list,
 * position and tap. Tests check the intents the activity queued, the latest dialog and the latest
 * toast. Background work only moves forward inside waitFor, which pumps services and the main
 * looper until a condition holds, so each check of asynchronous results goes through it.
 */
package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.views.FileListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening files: tap, Open With, the storage permission, and a file on the SD card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class OpenJobsTest {

    /** Installs an app whose activity views file:// data of the given MIME type. */
    static void installViewer(String packageName, String label, String mimeType) throws Exception {
        // The label goes in nonLocalizedLabel, which the package manager returns as the app's
        // label without a resource lookup, so the dialogs can show "Text Viewer" or "Text Editor".
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The activity name is the package plus ".Viewer", e.g. com.example.viewer gets
        // com.example.viewer.Viewer.
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        // CATEGORY_DEFAULT is added because implicit starts and default-only queries skip
        // activities whose filters lack it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both the file scheme and the exact MIME type must match for a VIEW intent to resolve to
        // this activity.
        filter.addDataScheme("file");
        filter.addDataType(mimeType);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Each of up to 500 rounds calls Device.startServices, advances the main looper by 100 ms of
     * clock and sleeps 10 ms of real time so other threads can run. That caps a wait at about 50 s
     * of looper time and 5 s of real sleep.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Device.startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // A last idle runs work posted just as the condition turned true, then the assert fails
        // the test if it never did.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * The loop keeps overwriting window, so with several windows the one at the highest child
     * index is searched.
     */
    static AbsListView list(LocalMainActivity activity) {
        WindowView window = null;
        for (int i = 0; i < activity.getDesktopView().getChildCount(); i++)
            if (activity.getDesktopView().getChildAt(i) instanceof WindowView)
                window = (WindowView) activity.getDesktopView().getChildAt(i);
        // Only a list backed by a FileListAdapter counts, so other AbsListViews inside the window
        // are skipped.
        for (int i = 0; i < window.getChildCount(); i++)
            if (window.getChildAt(i) instanceof AbsListView && ((AbsListView) window.getChildAt(i)).getAdapter() instanceof FileListAdapter)
                return (AbsListView) window.getChildAt(i);
        return null;
    }

    /**
     * Matches the display name exactly and returns -1 when no row has it; every item is cast to
     * ProviderFile.
     */
    static int position(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((ProviderFile) list.getAdapter().getItem(i)).getDisplayName()))
                return i;
        return -1;
    }

    static void tap(LocalMainActivity activity, String name) throws Exception {
        // The list fills asynchronously, so the row must exist before its position is read.
        waitFor(() -> position(list(activity), name) >= 0);
        AbsListView list = list(activity);
        int p = position(list, name);
        // The position doubles as the row id, and no row view is passed.
        list.performItemClick(null, p, p);
        // Runs the work the click posted so its effects are visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card's report.txt. */
    static File report() {
        // The card folder is a sibling of the internal storage root, under its parent, named
        // Device.SD_CARD.
        return new File(Environment.getExternalStorageDirectory().getParentFile(), Device.SD_CARD + "/report.txt");
    }

    /**
     * Starts the app on a device with notes.txt in internal storage and, with the SD card,
     * report.txt on the card, whose root the app was granted in the folder picker before.
     */
    static LocalMainActivity start(boolean storageGranted, boolean sdCard) throws Exception {
        Device.setUp();
        // Without this grant the permission stays denied, so opening Internal Storage triggers a
        // permission request.
        if (storageGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "hello".getBytes());
        if (sdCard) {
            Device.setUpSdCard();
            Files.write(report().toPath(), "draft".getBytes());
            // The tree URI names the card volume's root; %3A is the encoded colon after the volume
            // name. Taking the read and write grant stands for the earlier pick in the folder
            // picker.
            RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(
                    Uri.parse("content://com.android.externalstorage.documents/tree/" + Device.SD_CARD + "%3A"),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // visible() attaches the window so the lists lay out row views, which the long-click test
        // reads through getChildAt.
        LocalMainActivity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void tapFileSendsViewIntentToViewer() throws Exception {
        installViewer("com.example.viewer", "Text Viewer", "text/plain");
        LocalMainActivity activity = start(true, false);
        tap(activity, "Internal Storage");
        tap(activity, "notes.txt");

        // With exactly one matching viewer the intent names its package and carries a file URI to
        // notes.txt.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("com.example.viewer", sent.getPackage());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "notes.txt")), sent.getData());
    }

    @Test
    public void tapFileWithoutViewerToastsAndSendsNothing() throws Exception {
        LocalMainActivity activity = start(true, false);
        tap(activity, "Internal Storage");
        tap(activity, "notes.txt");

        // With no viewer installed nothing is started and a toast reports it instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No application found to view file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openWithListsViewersAndOpensWithTheOneTapped() throws Exception {
        installViewer("com.example.viewer", "Text Viewer", "text/plain");
        installViewer("com.example.editor", "Text Editor", "text/plain");
        LocalMainActivity activity = start(true, false);
        tap(activity, "Internal Storage");
        waitFor(() -> position(list(activity), "notes.txt") >= 0);
        AbsListView list = list(activity);
        int p = position(list, "notes.txt");
        // getChildAt counts only visible rows, so the row view is at p minus the first visible
        // position, e.g. row 3 with row 0 at the top is child 3.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
        // The long click starts an action mode whose menu holds Open With.
        activity.getActionMode().getMenu().performIdentifierAction(R.id.action_open_with, 0);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        List<String> labels = new ArrayList<>();
        // Each row is rendered through the dialog's adapter to read its title, since rows may not
        // be laid out yet.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            labels.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.OpenWithTitle)).getText().toString());
        int editor = labels.indexOf("Text Editor");
        // The label list is the failure message, so a mismatch shows which apps the dialog
        // offered.
        assertTrue(labels.toString(), editor >= 0 && labels.contains("Text Viewer"));
        rows.performItemClick(null, editor, editor);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.editor", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        // Picking an app both closes the dialog and ends the action mode.
        assertFalse(dialog.isShowing());
        assertNull(activity.getActionMode());
    }

    @Test
    public void storagePermissionGrantedOpensTheFolderThatAskedForIt() throws Exception {
        LocalMainActivity activity = start(false, false);
        tap(activity, "Internal Storage");
        // Opening the folder asks for the permission with request code 2222.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2222, request.requestCode);

        // The grant is set before the callback so a later permission check in the app succeeds;
        // Robolectric does not deliver the result itself, so it is called directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2222, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> position(list(activity), "notes.txt") >= 0);
    }

    /** With a text viewer installed, taps report.txt in the card's window. */
    static LocalMainActivity tapReportOnCard(boolean storageGranted) throws Exception {
        installViewer("com.example.viewer", "Text Viewer", "text/plain");
        LocalMainActivity activity = start(storageGranted, true);
        tap(activity, "SD card");
        tap(activity, "report.txt");
        return activity;
    }

    static ProviderFile row(LocalMainActivity activity, String name) {
        return (ProviderFile) list(activity).getAdapter().getItem(position(list(activity), name));
    }

    @Test
    public void sdCardFileOpensDirectlyWithGrantsAndTheWindowShowsItsNewSize() throws Exception {
        LocalMainActivity activity = tapReportOnCard(true);
        File report = report();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice dialog names the app it will use.
        assertEquals("Text Viewer", ((TextView) dialog.findViewById(R.id.ApplyAllApplication)).getText().toString());
        dialog.findViewById(R.id.ApplyAll).performClick();
        dialog.findViewById(R.id.OpenDirect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1004, sent.requestCode);
        assertEquals("com.example.viewer", sent.intent.getPackage());
        assertEquals("text/plain", sent.intent.getType());
        // assertEquals on the whole flag set means the intent carries exactly read and write
        // grants and no other flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, sent.intent.getFlags());
        // Opening directly leaves the card file untouched until the viewer writes.
        assertEquals("draft", new String(Files.readAllBytes(report.toPath())));
        // The data is a document URI inside the granted tree, the document id being the volume
        // name, encoded colon and file name.
        assertEquals("content://com.android.externalstorage.documents/tree/" + Device.SD_CARD + "%3A/document/" + Device.SD_CARD + "%3Areport.txt", sent.intent.getData().toString());

        // The viewer saves a longer text and returns.
        Files.write(report.toPath(), "final text".getBytes());
        // A fixed timestamp lets the row's date be compared exactly.
        report.setLastModified(1700000000000L);
        // Delivers RESULT_OK for the intent started for result, which makes the window refresh the
        // row: "final text" is 10 bytes against 5 for "draft".
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, row(activity, "report.txt").getFileSize());
        assertEquals(1700000000000L, row(activity, "report.txt").getDate());

        // The choice was remembered for the viewer: the next tap opens directly.
        tap(activity, "report.txt");
        // With ApplyAll checked, the tap starts the viewer for result again and assertSame shows
        // no new dialog was made.
        assertEquals(1004, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sdCardFileOpensAsTemporaryCopyAndChangesAreSavedBack() throws Exception {
        LocalMainActivity activity = tapReportOnCard(false);
        File report = report();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.ApplyAll).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.OpenTemporary).performClick();

        // The copy needs the storage permission, and goes on once it is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2222, request.requestCode);
        // Clears the next queued started activity, if any, so the later peek sees only what the
        // copy starts.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2222, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once permission arrives, a download dialog shows the file name while the copy runs.
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("report.txt", ((TextView) download.findViewById(R.id.DialogDownloadText)).getText().toString());

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        File copy = new File(sent.getData().getPath());
        assertEquals("com.example.viewer", sent.getPackage());
        // The copy lives in the external cache and is handed over as a file URI.
        assertTrue(copy.getPath(), copy.getPath().startsWith(activity.getExternalCacheDir().getPath()));
        assertEquals("draft", new String(Files.readAllBytes(copy.toPath())));
        assertFalse(download.isShowing());
        // The download dialog closes only after its progress reaches 100.
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.DialogTaskProgress)).getProgress());

        // The viewer saves the copy; the app asks whether to save it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Files.write(copy.toPath(), "final text".getBytes());
        // The last-modified time is moved 60 s ahead so it clearly differs from the copy's time at
        // launch.
        copy.setLastModified(System.currentTimeMillis() + 60000);
        // Waits until some dialog replaces the download one, which is the save-back question.
        waitFor(() -> ShadowDialog.getLatestDialog() != download);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save the changes to report.txt?", ((TextView) ask.findViewById(R.id.FileErrorMessage)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 10 bytes is the length of "final text", against 5 for "draft", so the length shows the
        // write landed.
        waitFor(() -> report.length() == 10);
        assertEquals("final text", new String(Files.readAllBytes(report.toPath())));
        waitFor(() -> row(activity, "report.txt").getFileSize() == 10);

        // The choice was remembered for the viewer: the next tap copies at once.
        tap(activity, "report.txt");
        // The remembered choice skips the choice dialog and goes straight to the download dialog.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.DialogDownloadText));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    /** Renames the file away, taps, waits for the copy's error and taps Retry with the file back. */
    static void failThenRetry(File file, Runnable tap) throws Exception {
        // Renaming within the same folder makes the file vanish for the copy; the results of both
        // renames are not checked.
        File gone = new File(file.getParentFile(), "gone.txt");
        file.renameTo(gone);
        tap.run();
        // Waits until the latest dialog's positive button reads Retry, i.e. the copy has failed
        // and offers to try again.
        waitFor(() -> "Retry".contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        // The file is restored before Retry so the second attempt can succeed.
        gone.renameTo(file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void copiesToAndFromTheCacheThatFailAreRetriedAndComplete() throws Exception {
        LocalMainActivity activity = tapReportOnCard(true);
        File report = report();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first failure is on copying the card file to the cache.
        failThenRetry(report, () -> choice.findViewById(R.id.OpenTemporary).performClick());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        File copy = new File(shadowOf(activity).getNextStartedActivity().getData().getPath());
        assertEquals("draft", new String(Files.readAllBytes(copy.toPath())));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Files.write(copy.toPath(), "final text".getBytes());
        copy.setLastModified(System.currentTimeMillis() + 60000);
        // Waits for the dialog asking whether to save the changes, found by its message view.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.FileErrorMessage) != null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second failure is on saving the copy back, with the copy itself renamed away.
        failThenRetry(copy, () -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // The copy's dialog closes once its end is handled, so nothing of it is left for the next test.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The retried save-back wrote the viewer's text to the card file.
        assertEquals("final text", new String(Files.readAllBytes(report.toPath())));
    }
}
