/*
 * Keeps a process-wide list of mounted storage volumes and the primary external storage directory.
 * loadVolumes rebuilds the list: below Lollipop it reports a single internal volume; from Lollipop
 * up to N it obtains the StorageVolume array through reflection, and from N through
 * StorageManager.getStorageVolumes. Each volume's state, path and Uuid are read through
 * reflection, while its removable flag and labels come from a Gson round-trip into VolumeInfo.
 * getExternalStorageDirectory stays null until loadVolumes has found the primary volume, and
 * getVolumes returns the most recently loaded list.
 */
package net.mideren.filemanagerlib.Providers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;


public class VolumeList
{
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static VolumeList instance;

    private ArrayList<Volume> volumes = new ArrayList<>();
    private File externalStorageDirectory;

    public static VolumeList getInstance()
    {
        if(instance == null)
            instance = new VolumeList();

        return instance;
    }

    /**
     * getStorageVolumes exists only from API 24, so this is called only on N and later.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public StorageVolume[] getStorageVolumes(Context context)
    {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = mStorageManager.getStorageVolumes();
        return storageVolumes.toArray(new StorageVolume[storageVolumes.size()]);
    }

    public File getExternalStorageDirectory()
    {
        return externalStorageDirectory;
    }

    public ArrayList<Volume> loadVolumes(Context context)
    {
        // A new list is built on each call, so lists returned earlier are left as they were.
        volumes = new ArrayList<>();

        try
        {
            if( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            {
                Volume v = new Volume();
                v.Name = "Internal Storage";
                v.Path = Environment.getExternalStorageDirectory().getPath();
                v.Removable = false;
                v.Mounted = true;
                v.Primary = true;
                volumes.add(v);

                externalStorageDirectory = Environment.getExternalStorageDirectory();

                return volumes;
            }

            StorageVolume[] storageVolumes = null;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                // Before API 24 the volume list is only reachable through reflection
                StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
                Method getVolumeList = sm.getClass().getMethod("getVolumeList");
                storageVolumes = (StorageVolume[]) getVolumeList.invoke(sm);
            }
            else storageVolumes = getStorageVolumes(context);

            for(StorageVolume sv : storageVolumes)
            {
                // A volume whose reflection fails is skipped while the others continue; a failure
                // outside this block ends loading and returns the volumes collected so far.
                try
                {
                    // Read the volume's private fields by round-tripping it through JSON
                    VolumeInfo info = new Gson().fromJson(new Gson().toJson(sv), VolumeInfo.class);

                    Method getState = sv.getClass().getMethod("getState");
                    String state = (String) getState.invoke(sv);

                    Method getPath = sv.getClass().getMethod("getPath");
                    String path = (String) getPath.invoke(sv);

                    Method getUuid = sv.getClass().getMethod("getUuid");
                    String uuid = (String) getUuid.invoke(sv);

                    // Only volumes in the "mounted" state are listed.
                    if(state.equals("mounted"))
                    {
                        File dir = new File(path);

                        // The primary volume is the one whose path equals Environment's external
                        // storage directory.
                        Boolean primary = dir.getPath().equals(Environment.getExternalStorageDirectory().getPath());

                        // For a removable volume the user label is used if present, then the
                        // description, then "SD card"; for example, a null label with a
                        // description of "USB" gives "USB". A non-removable volume is always
                        // "Internal Storage".
                        String name = info.mRemovable ? info.mUserLabel == null && info.mDescription == null ? "SD card" : info.mUserLabel == null ? info.mDescription : info.mUserLabel : "Internal Storage";

                        Volume v = new Volume();
                        v.Uuid = info.mRemovable ? uuid : null;
                        v.Name = name;
                        v.Path = dir.getPath();
                        v.Removable = info.mRemovable;
                        v.Mounted = true;
                        v.Primary = primary;

                        volumes.add(v);

                        // This is updated only for a primary volume and is not reset at the start
                        // of loading, so an earlier value stays if no primary volume is found.
                        if(primary)
                            externalStorageDirectory = new File(path);
                    }
                }
                catch(Exception ex)
                {
                }
            }
        }
        catch(Exception ex)
        {
        }

        return volumes;
    }

    public ArrayList<Volume> getVolumes()
    {
        return volumes;
    }

    /**
     * Gson fills these fields by matching JSON keys to field names; keys that are absent leave
     * false or null.
     */
    public class VolumeInfo
    {
        public boolean mRemovable;
        public String mUserLabel;
        public String mDescription;
    }
}
