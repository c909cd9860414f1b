/*
 * Implements the provider interface over the local file system with java.io.File; the account
 * supplies the id, name, storage icon and root path. Listing comes in two forms: listFiles builds
 * one flat recursive list through listRecursive, while queryFiles returns a single directory and
 * searchFiles walks it depth-first, reporting matches to the task. writeFile hands the copy to
 * AndroidCallable on a background thread and polls it, aborting on low free space, on a stall past
 * the timeout, or when the task's listener fires. The cache helpers work on the activity's
 * external cache directory, and many interface methods are empty or return null or false.
 */
package net.mideren.filemanagerlib.Providers.Android;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import net.mideren.filemanagerlib.AppPreferences;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderData;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Providers.ProviderResult;
import net.mideren.filemanagerlib.Providers.VolumeList;
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.ProviderPair;
import net.mideren.filemanagerlib.types.FindResult;

public class AndroidProvider implements IProvider {

    /**
     * The id, name, icon and root methods read this field, so they need an instance built with the
     * account constructor.
     */
    private ProviderAccount providerAccount;

    public AndroidProvider()
    {
    }

    public AndroidProvider(ProviderAccount providerAccount)
    {
        this.providerAccount = providerAccount;
    }

    /**
     * Children are deleted first because File.delete removes only empty directories; keepFolder
     * spares only the top folder, never nested ones.
     */
    private void deleteRecursively(File f, boolean keepFolder)
    {
        if (f.isDirectory())
        {
            for (File file : f.listFiles())
            {
                if(file.isDirectory())
                    deleteRecursively(file, false);
                else file.delete();
            }
        }

        if(!keepFolder)
            f.delete();
    }

    /**
     * Folders whose names don't match searchText are descended but not listed. With
     * folderFirst each folder comes before its contents; otherwise its contents come first.
     */
    private void listRecursive(String dir, ArrayList<ProviderFile> filelist, boolean folderFirst, String searchText, ProviderPair providerPair)
    {
        // Entries are collected here first so they can be sorted before any recursion.
        ArrayList<ProviderFile> sortedlist = new ArrayList<ProviderFile>();

        File fdir = new File(dir);

        if(fdir!=null && fdir.listFiles() != null)
        {
            for (File file : fdir.listFiles())
            {
                // Folders skip the name filter so their contents can still be searched; the folder
                // itself is filtered again before it is added below.
                if(searchText != null && !file.isDirectory() && !file.getName().contains(searchText))
                    continue;

                ProviderFile pf = new ProviderFile();
                pf.setProviderId(getProviderId());
                pf.setParent(dir);
                pf.setFileName(file.getName());
                pf.setDirectory(file.isDirectory());
                pf.setHidden(file.isHidden());
                pf.setFileSize(file.length());
                sortedlist.add(pf);
            }
        }

        // With no providerPair the order is whatever File.listFiles returns.
        if(providerPair != null)
            FileSorter.sortList(sortedlist, providerPair.sortField, providerPair.sortOrder);

        for (ProviderFile file : sortedlist)
        {
            // Example without folderFirst: folder A holding a.txt yields a.txt, then A; with
            // folderFirst it yields A, then a.txt.
            if(!folderFirst)
            {
                if (file.isDirectory())
                    listRecursive(file.getFullPath(), filelist, folderFirst, searchText, providerPair);
            }

            if(searchText == null || file.getFileName().contains(searchText))
                filelist.add(file);

            if(folderFirst)
            {
                if (file.isDirectory())
                    listRecursive(file.getFullPath(), filelist, folderFirst, searchText, providerPair);
            }
        }
    }

    @Override
    public BufferedInputStream openStream(Context context, TaskInfo td) throws FileNotFoundException
    {
        // The stream is returned open; closing it is up to the caller.
        FileInputStream fis = new FileInputStream(new File(td.getCurrentSource().getFullPath()));
        BufferedInputStream bis = new BufferedInputStream(fis);

        return bis;
    }

    @Override
    public DataInputStream openDataStream(Context context, ProviderFile file) throws FileNotFoundException
    {
        FileInputStream fis = new FileInputStream(new File(file.getFullPath()));
        DataInputStream dis = new DataInputStream(fis);

        return dis;
    }

    @Override
    public int getProviderId()
    {
        return providerAccount.Id;
    }

    @Override
    public ProviderAccount getAccount() {
        return providerAccount;
    }

    @Override
    public int getIconRes()
    {
        // A null Uuid selects the phone icon and any other value the SD card icon; VolumeList sets
        // a Uuid only for removable volumes.
        return providerAccount.Uuid == null ? R.drawable.ic_phone_android_black_48dp : R.drawable.ic_sd_storage_black_48dp;
    }

    @Override
    public String getTypeName()
    {
        return getName();
    }

    @Override
    public String getName()
    {
        return providerAccount.Name;
    }

    @Override
    public String getDisplayName() {
        return "internal";
    }

    @Override
    public boolean isConnected()
    {
        return false;
    }

    @Override
    public void connect(Activity activity, ProviderAccount providerAccount)
    {

    }

    @Override
    public void load(Context context)
    {
    }

    @Override
    public String getRootPath(Context context)
    {
        return null;
    }

    @Override
    public String resolvePath(Context context, String fullPath)
    {
        return null;
    }

    @Override
    public void authenticate(Activity activity, String id, ProviderAccount providerAccount)
    {
    }

    @Override
    public void setToken(String token)
    {
    }

    @Override
    public ProviderFile getRootFile(Context context)
    {
        // RootPathName is split into parent and name, and the entry is marked as a root directory
        // labelled with the account name.
        ProviderFile root = new ProviderFile();

        File f = new File(providerAccount.RootPathName);

        root.setProviderId(getProviderId());
        root.setLabel(getTypeName());
        root.setParent(f.getParent());
        root.setFileName(f.getName());
        root.setDirectory(true);
        root.setRoot(true);

        return root;
    }

    @Override
    public ProviderData getData(Context context)
    {
        return null;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void pause()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void resume()
    {
    }

    @Override
    public void upload(Context context, TaskInfo td) throws Exception {
        File file = new File(td.getCurrentTarget().getFullPath());

        // Creates a folder rather than copying data; File.mkdir returns false when the folder
        // already exists or its parent is missing.
        if(!file.mkdir())
            throw new Exception("Unable to create folder.");

        td.getCurrentTarget().setDate(new File(td.getCurrentTarget().getFullPath()).lastModified());
    }

    @Override
    public void writeFile(Context context, BufferedInputStream inputStream, TaskInfo td) throws Exception
    {
        File targetFile = new File(td.getCurrentTarget().getFullPath());
        // FileOutputStream creates the target or truncates an existing one before the copy starts.
        FileOutputStream fos = new FileOutputStream(targetFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos);

        ExecutorService executor = Executors.newCachedThreadPool();

        AndroidCallable task = new AndroidCallable(td, targetFile, inputStream, bos, AppPreferences.getBufferSize(context));
        Future<Integer> future = executor.submit(task);
        // shutdown stops new submissions but lets the submitted copy run, and the thread ends when
        // it finishes.
        executor.shutdown();

        // When the listener fires, the future is cancelled with interruption, which stops the copy
        // loop and ends the watch loop below.
        td.setListener(new TaskInfo.Listener()
        {
            @Override public void onUpdate()
            {
                future.cancel(true);
            }
        });

        final long bufflength = 1024;
        long lastTimerCheck = 0;
        long lastCompleted = 0;

        // Watch the copy: abort on low free space or when no progress is made within the timeout
        while(!future.isCancelled() && !task.isComplete() )
        {
            // The threshold is 1024 * 128 = 131072 bytes, measured on the primary external storage
            // directory; VolumeList.loadVolumes must have set that directory before this runs.
            if(VolumeList.getInstance().getExternalStorageDirectory().getFreeSpace() < (bufflength * 128))
            {
                future.cancel(true);
                // Every failure path, including the rethrown copy error below, flags the target
                // with setOverwrite(true) before throwing.
                td.getCurrentTarget().setOverwrite(true);
                throw new Exception("Available storage space is low.  Aborting operation.");
            }

            // lastTimerCheck counts sleep time, not wall time. For example, with a 10000 ms
            // timeout the check runs after about 10100 ms of sleeps, and the copy fails if
            // startBytes hasn't moved since the previous check.
            if(lastTimerCheck > AppPreferences.getTimeoutMillis(context))
            {
                // lastCompleted starts at 0, so a copy that writes no bytes in the first timeout
                // window fails.
                if(td.getCurrentEntry().startBytes == lastCompleted)
                {
                    future.cancel(true);
                    td.getCurrentTarget().setOverwrite(true);
                    throw new TimeoutException();
                }

                lastCompleted = td.getCurrentEntry().startBytes;
                lastTimerCheck = 0;
            }

            // Polling every 100 ms means a cancel, a stall or low space is noticed within about
            // that long.
            Thread.sleep(100);
            lastTimerCheck += 100;
        }

        if(task.getError() != null)
        {
            td.getCurrentTarget().setOverwrite(true);
            // The copy thread's exception is rethrown here on the caller's thread.
            throw task.getError();
        }
    }

    @Override
    public void move(Context context, TaskInfo td) throws Exception
    {
        File fromFile = new File(td.getCurrentSource().getFullPath());
        File toFile = new File(td.getCurrentTarget().getFullPath());

        // File.renameTo fails across file systems, for example between two volumes, and that case
        // raises the exception below.
        Boolean success = fromFile.renameTo(toFile);

        if(success)
            td.getCurrentTarget().setHidden(td.getCurrentTarget().getFileName().startsWith("."));
        else throw new Exception("Unable to rename file.");
    }

    @Override
    public void delete(Context context, TaskInfo td) throws Exception
    {
        File file = new File(td.getCurrentSource().getFullPath());

        // Unlike clearCache this does not recurse, so a non-empty folder cannot be deleted.
        if(!file.delete())
        {
            if(td.getCurrentSource().isDirectory())
                throw new Exception("Unable to delete folder.");
            else throw new Exception("Unable to delete file.");
        }
    }

    @Override
    public boolean canWrite()
    {
        return false;
    }

    @Override
    public ArrayList<ProviderFile> listFiles(Context context, ProviderFile root, boolean folderFirst, String searchText, ProviderPair providerPair)
    {
        ArrayList<ProviderFile> entries = new ArrayList<ProviderFile>();

        // The root itself is never filtered by searchText; it goes first with folderFirst and last
        // otherwise, matching the folder order listRecursive uses.
        if(folderFirst)
            entries.add(root);

        listRecursive(root.getFullPath(), entries, folderFirst, searchText, providerPair);

        if(!folderFirst)
            entries.add(root);

        return entries;
    }

    @Override
    public ProviderResult queryFiles(Context context, ProviderPath providerPath, boolean showHidden, IProviderTask iProviderTask) throws Exception
    {
        ArrayList<ProviderFile> files = new ArrayList<>();

        File fdir = new File(providerPath.toPathString());

        if(fdir!=null)
        {
            // A missing path throws, but an unreadable folder, where listFiles returns null, gives
            // an empty result.
            if(!fdir.exists())
                throw new Exception("Path not found");

            File[] fileList = fdir.listFiles();

            if(fileList != null)
            {
                for (File file : fileList)
                {
                    // On cancellation the loop stops and the entries gathered so far are still
                    // returned.
                    if(iProviderTask != null && iProviderTask.isTaskCancelled())
                        break;

                    if(file.isHidden() && !showHidden)
                        continue;

                    ProviderFile pf = new ProviderFile();
                    pf.setProviderId(getProviderId());
                    pf.setParent(file.getParent());
                    pf.setFileName(file.getName());
                    pf.setDirectory(file.isDirectory());
                    pf.setHidden(file.isHidden());
                    // Folders report size 0 rather than File.length, whose value for a directory
                    // is not defined.
                    pf.setFileSize(file.isDirectory() ? 0 : file.length());
                    pf.setDate(file.lastModified());

                    files.add(pf);
                }
            }
        }

        return new ProviderResult(files, null);
    }

    @Override
    public FindResult getFileInfo(Context context, TaskInfo td, ProviderFile pf)
    {
        // Besides the result, a found entry's date is refreshed on pf.
        File sourceFile = new File(pf.getFullPath());

        if(sourceFile!=null && sourceFile.exists())
        {
            pf.setDate(sourceFile.lastModified());
            return sourceFile.isDirectory() ? FindResult.FolderFound : FindResult.FileFound;
        }
        else return FindResult.NotFound;
    }

    @Override
    public void searchFiles(Context context, ProviderPath providerPath, String searchText, boolean showHidden, IProviderTask providerTask) throws Exception
    {
        // Depth-first: each folder is listed through queryFiles, and a matching folder is reported
        // before its contents.
        for (ProviderFile file:queryFiles(context, providerPath, showHidden, providerTask).Files)
        {
            if(providerTask != null && providerTask.isTaskCancelled())
                break;

            // The file name is lower-cased before the contains test, while searchText is used as
            // given.
            if(searchText == null || file.getFileName().toLowerCase().contains(searchText))
            {
                file.setPath(providerPath);
                file.setParent(providerPath.toPathString());
                providerTask.onFileCompleted(file);
            }

            if(!file.isDirectory())
                continue;

            // A copy is extended so the loop's providerPath stays unchanged for later siblings.
            ProviderPath nextPath = new ProviderPath(providerPath);
            nextPath.append(file);
            searchFiles(context, nextPath, searchText, showHidden, providerTask);
        }
    }

    public boolean isCacheEmpty(Activity activity)
    {
        File dir = new File(activity.getExternalCacheDir().getPath());

        if(dir!=null)
        {
            File[] files = dir.listFiles();
            // An unreadable cache folder, where listFiles returns null, counts as empty.
            return files == null || files.length == 0;
        }

        return true;
    }

    public void clearCache(Activity activity)
    {
        // keepFolder is true, so the cache folder itself remains and only its contents go.
        deleteRecursively(new File(activity.getExternalCacheDir().getPath()), true);
    }

    public class CacheInfo
    {
        public long FileSize;
        public long ThumbnailSize;

        public int FileCount;
        public int ThumbnailCount;
    }

    /**
     * Only files exactly one level inside subfolders of the cache are counted: cache/a/x.jpg
     * counts, while cache/y.tmp and cache/a/b/z.jpg do not.
     */
    public CacheInfo getCacheInfo(Activity activity)
    {
        CacheInfo info = new CacheInfo();

        File dir = new File(activity.getExternalCacheDir().getPath());

        if(dir!=null)
        {
            File[] files = dir.listFiles();

            if (files != null)
            {
                for (int x = 0; x < files.length; x++)
                {
                    if(!files[x].isDirectory())
                        continue;

                    File[] files2 = files[x].listFiles();
                    for (int y = 0; y < files2.length; y++)
                    {
                        if (!files2[y].isDirectory())
                        {
                            info.FileCount++;
                            info.FileSize += files2[y].length();
                        }
                    }
                }
            }
        }

        return info;
    }

}
