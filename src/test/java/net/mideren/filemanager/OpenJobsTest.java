package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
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
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.VolumeList;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.views.FileListAdapter;
import net.mideren.filemanagerlib.watcher.WatcherRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening files (issue 6): tap, Open With, the storage permission, and a file on the SD card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class OpenJobsTest {

    /** Installs an app whose activity views file:// data of the given MIME type. */
    static void installViewer(String packageName, String label, String mimeType) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType(mimeType);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AbsListView list(LocalMainActivity activity) {
        WindowView window = null;
        for (int i = 0; i < activity.getDesktopView().getChildCount(); i++)
            if (activity.getDesktopView().getChildAt(i) instanceof WindowView)
                window = (WindowView) activity.getDesktopView().getChildAt(i);
        for (int i = 0; i < window.getChildCount(); i++)
            if (window.getChildAt(i) instanceof AbsListView && ((AbsListView) window.getChildAt(i)).getAdapter() instanceof FileListAdapter)
                return (AbsListView) window.getChildAt(i);
        return null;
    }

    static int position(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((ProviderFile) list.getAdapter().getItem(i)).getDisplayName()))
                return i;
        return -1;
    }

    static void tap(LocalMainActivity activity, String name) throws Exception {
        waitFor(() -> position(list(activity), name) >= 0);
        AbsListView list = list(activity);
        int p = position(list, name);
        list.performItemClick(null, p, p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new app process: the app's singletons from an earlier test in this JVM are dropped. */
    static void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{ProviderList.class, TaskManager.class, VolumeList.class, WatcherRegistry.class})
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
    }

    static LocalMainActivity start(boolean storageGranted) throws Exception {
        freshProcess();
        Device.setUp();
        if (storageGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "hello".getBytes());
        LocalMainActivity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void tapFileSendsViewIntentToViewer() throws Exception {
        installViewer("com.example.viewer", "Text Viewer", "text/plain");
        LocalMainActivity activity = start(true);
        tap(activity, "Internal Storage");
        tap(activity, "notes.txt");

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("com.example.viewer", sent.getPackage());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "notes.txt")), sent.getData());
    }

    @Test
    public void tapFileWithoutViewerToastsAndSendsNothing() throws Exception {
        LocalMainActivity activity = start(true);
        tap(activity, "Internal Storage");
        tap(activity, "notes.txt");

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No application found to view file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openWithListsViewersAndOpensWithTheOneTapped() throws Exception {
        installViewer("com.example.viewer", "Text Viewer", "text/plain");
        installViewer("com.example.editor", "Text Editor", "text/plain");
        LocalMainActivity activity = start(true);
        tap(activity, "Internal Storage");
        waitFor(() -> position(list(activity), "notes.txt") >= 0);
        AbsListView list = list(activity);
        int p = position(list, "notes.txt");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
        activity.getActionMode().getMenu().performIdentifierAction(R.id.action_open_with, 0);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            labels.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.OpenWithTitle)).getText().toString());
        int editor = labels.indexOf("Text Editor");
        assertTrue(labels.toString(), editor >= 0 && labels.contains("Text Viewer"));
        rows.performItemClick(null, editor, editor);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.editor", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        assertFalse(dialog.isShowing());
        assertNull(activity.getActionMode());
    }

    @Test
    public void storagePermissionGrantedOpensTheFolderThatAskedForIt() throws Exception {
        LocalMainActivity activity = start(false);
        tap(activity, "Internal Storage");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2222, request.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2222, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> position(list(activity), "notes.txt") >= 0);
        assertTrue(position(list(activity), "notes.txt") >= 0);
    }
}
