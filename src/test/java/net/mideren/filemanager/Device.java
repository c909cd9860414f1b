package net.mideren.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.VolumeList;
import net.mideren.filemanagerlib.Service.TaskService;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.watcher.WatcherRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device as the app finds it under Robolectric: its primary storage volume, the app's task
 * service for bindService and startService, and a screenshot of what the screen shows.
 */
public class Device {
    private static TaskService service;
    /** The windows of the test that runs, which the next one takes down. */
    private static WindowManagerGlobal windows;

    /**
     * Hands the intents of startService calls to the task service, as the system does. Robolectric
     * lists bindService calls there too, so a test clears that list once the activity has bound
     * (FileJobsTest.start).
     */
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            service.onStartCommand(intent, 0, 1);
    }

    public static void setUp() {
        // Work an earlier test left on the main looper (a pending frame of its windows) runs
        // first, against the singletons it was made for.
        shadowOf(Looper.getMainLooper()).idle();
        // Its windows then stop, as when the app goes to the background, so work that its threads
        // post later lays out nothing against the emptied singletons.
        if (windows != null)
            windows.setStoppedState(null, true);
        windows = WindowManagerGlobal.getInstance();
        // Its local broadcast receivers go with it, so a broadcast that its threads send later
        // reaches none of them.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        try {
            Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            receivers.setAccessible(true);
            for (Object receiver : ((Map<?, ?>) receivers.get(broadcasts)).keySet().toArray())
                broadcasts.unregisterReceiver((BroadcastReceiver) receiver);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Each test is a new app process, so the app's singletons start empty: the providers and
        // volumes of an earlier test's storage, its folder watchers and the task manager's
        // pending updates are gone.
        try {
            for (Class<?> type : new Class<?>[] {ProviderList.class, TaskManager.class, VolumeList.class,
                    WatcherRegistry.class, LayoutMetrics.class})
                for (Field field : type.getDeclaredFields())
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }

        Context context = RuntimeEnvironment.getApplication();
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolume.Builder("primary",
                Environment.getExternalStorageDirectory(), "Internal Storage", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setPrimary(true).build());

        service = Robolectric.buildService(TaskService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, TaskService.class), service.onBind(new Intent(context, TaskService.class)));
    }

    /** Draws the activity and the dialogs shown over it into a PNG file. */
    public static File screenshot(Activity activity, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The SD card's uuid; as on a phone, its folder beside the primary storage is named by it. */
    public static final String SD_CARD = "1A2B-3C4D";

    /**
     * A removable SD card, mounted, and the system's documents provider that serves the volumes'
     * folders (stubs/com/android/externalstorage). Returns the card's folder.
     */
    public static File setUpSdCard() {
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create("com.android.externalstorage.documents");
        return sdCardVolume(Environment.MEDIA_MOUNTED);
    }

    /** Mounts or unmounts the card and sends the system's media broadcast. */
    public static void mountSdCard(boolean mounted) {
        File dir = sdCardVolume(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(mounted ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(dir)));
    }

    private static File sdCardVolume(String state) {
        File dir = new File(Environment.getExternalStorageDirectory().getParentFile(), SD_CARD);
        dir.mkdirs();
        StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] volumes = storage.getStorageVolumes().toArray(new StorageVolume[0]);
        shadowOf(storage).resetStorageVolumeList();
        for (StorageVolume volume : volumes)
            if (!SD_CARD.equals(volume.getUuid()))
                shadowOf(storage).addStorageVolume(volume);
        shadowOf(storage).addStorageVolume(new StorageVolume.Builder(SD_CARD, dir, "SD card", Process.myUserHandle(), state)
                .setRemovable(true).setUuid(SD_CARD).build());
        return dir;
    }
}
