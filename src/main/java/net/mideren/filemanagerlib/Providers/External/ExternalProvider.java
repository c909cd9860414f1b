/*
 * Exposes a storage volume, either the primary one or one named by the account's Uuid, through
 * Android's document-tree API. Every operation first turns a path string into a DocumentFile with
 * resolveDocument and then looks up the child by name. Listing, search and recursive collection
 * build ProviderFile entries from those documents. writeFile opens content-resolver streams and
 * hands the byte copy to ExternalCallable on a pool thread. Meanwhile the calling thread watches
 * the shared byte counter to detect stalls and cancellation. Many IProvider members here are
 * no-ops or return constants.
 */
package net.mideren.filemanagerlib.Providers.External;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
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
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.ProviderPair;
import net.mideren.filemanagerlib.exceptions.AccessDeniedException;
import net.mideren.filemanagerlib.types.FindResult;

public class ExternalProvider implements IProvider {
    /**
     * Supplies Id, Name, Uuid and RootPathName. A null Uuid selects the primary volume, and
     * RootPathName is the prefix removed from every path before the tree walk.
     */
    private ProviderAccount _ProviderAccount;


    //region Constructors
    public ExternalProvider(ProviderAccount providerAccount) {
        _ProviderAccount = providerAccount;
    }
    //endregion



    //region Private Methods
    private void collectFiles(Context context, String folder, ArrayList<ProviderFile> list, boolean folderFirst, String searchText, ProviderPair pair) throws AccessDeniedException {
        // One folder level is gathered into this list before any recursion, so the level can be
        // sorted as a whole.
        ArrayList<ProviderFile> directory = new ArrayList<>();

        DocumentFile storageFolder = resolveDocument(context, folder);
        for (DocumentFile storageFile : storageFolder.listFiles()) {
            // The search matches the value used as the file name and is case-sensitive, unlike
            // searchFiles, which lower-cases names. Folders are kept to be searched in.
            if (searchText == null || storageFile.isDirectory() || storageFile.getName().contains(searchText)) {
                ProviderFile providerFile = new ProviderFile();
                providerFile.setProviderId(getProviderId());
                providerFile.setParent(folder);
                providerFile.setFileName(storageFile.getName());
                providerFile.setDirectory(storageFile.isDirectory());
                // Hidden is decided only by a leading dot in the name.
                providerFile.setHidden(storageFile.getName().startsWith("."));
                providerFile.setFileSize(storageFile.length());

                directory.add(providerFile);
            }
        }

        if (pair != null)
            FileSorter.sortList(directory, pair.sortField, pair.sortOrder);

        // With folderFirst false a subfolder's contents come before the subfolder itself, and with
        // true after it. For example, folder a holding b.txt yields a, b.txt with folderFirst and
        // b.txt, a without.
        for (ProviderFile providerFile : directory) {
            if (!folderFirst && providerFile.isDirectory())
                collectFiles(context, providerFile.getFullPath(), list, folderFirst, searchText, pair);

            // Folders kept for descent appear in the result only when their own name matches.
            // Their contents are searched either way.
            if (searchText == null || providerFile.getFileName().contains(searchText))
                list.add(providerFile);

            if (folderFirst && providerFile.isDirectory())
                collectFiles(context, providerFile.getFullPath(), list, folderFirst, searchText, pair);
        }
    }
    /**
     * Builds the volume's tree URI ("%3A" is the encoded colon, as in primary%3A). It then walks
     * each path segment left after removing RootPathName. For example, with RootPathName
     * "/storage/x" and folder "/storage/x/a/b", the segments are "", "a" and "b", and the walk
     * steps into a, then b. A folder missing on the way gives null.
     */
    private DocumentFile resolveDocument(Context context, String folder) throws AccessDeniedException {
        // Start with root node
        DocumentFile root;
        if (_ProviderAccount.Uuid != null)
            root = DocumentFile.fromTreeUri(context, Uri.parse("content://com.android.externalstorage.documents/tree/" + _ProviderAccount.Uuid + "%3A"));
        else
            root = DocumentFile.fromTreeUri(context, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"));

        // An unreadable or unwritable tree means access to the volume has not been granted.
        // needsPermission runs the same test without throwing.
        if (root == null || !root.canWrite() || !root.canRead())
            throw new AccessDeniedException(_ProviderAccount);

        // Empty segments are skipped, so leading, trailing or doubled slashes do not change the
        // walk. A folder equal to RootPathName returns the root itself.
        String[] paths = folder.replace(_ProviderAccount.RootPathName, "").split("/");
        for (int p = 0; p < paths.length; p++)
            if (!paths[p].equals("") && root != null)
                root = root.findFile(paths[p]);

        return root;
    }
    //endregion



    //region IProvider
    @Override
    public String getName() {
        return _ProviderAccount.Name;
    }
    @Override
    public String getTypeName() {
        return getName();
    }
    @Override
    public ProviderAccount getAccount() { return _ProviderAccount; }
    @Override
    public String getDisplayName() {
        return "external";
    }
    @Override
    public ProviderData getData(Context context) {
        return null;
    }
    @Override
    public void setToken(String token) {}


    @Override
    public int getProviderId() {
        return _ProviderAccount.Id;
    }
    @Override
    public boolean isConnected() {
        return false;
    }
    @Override
    public void load(Context context) { }
    @Override
    public void connect(Activity activity, ProviderAccount account) {}
    @Override
    public void authenticate(Activity activity, String code, ProviderAccount account) {
    }


    @Override
    public int getIconRes() {
        // The phone icon is used for the primary volume and the SD icon for a volume identified by
        // Uuid.
        return _ProviderAccount.Uuid == null ?  R.drawable.ic_phone_android_black_48dp : R.drawable.ic_sd_storage_black_48dp;
    }
    @Override
    public void start() {}
    @Override
    public void stop() {}
    @Override
    public void pause() { }
    @Override
    public void resume() {}



    @Override
    public String getRootPath(Context context) {
        return null;
    }
    @Override
    public String resolvePath(Context context, String path) {
        return null;
    }
    /**
     * Splits RootPathName into parent and name, so "/storage/x" gives parent "/storage" and name
     * "x". The entry is flagged as a directory and as the root.
     */
    @Override
    public ProviderFile getRootFile(Context context) {
        ProviderFile providerFile = null;

        File file = new File(_ProviderAccount.RootPathName);

        providerFile = new ProviderFile();
        providerFile.setProviderId(getProviderId());
        providerFile.setLabel(_ProviderAccount.Name);
        providerFile.setParent(file.getParent());
        providerFile.setFileName(file.getName());
        providerFile.setDirectory(true);
        providerFile.setRoot(true);

        return providerFile;
    }
    @Override
    public ProviderResult queryFiles(Context context, ProviderPath path, boolean showHiddenFiles, IProviderTask task) throws Exception {
        ArrayList<ProviderFile> fileList = new ArrayList<>();

        DocumentFile externalFolder = resolveDocument(context, path.toPathString());
        if (externalFolder == null)
            throw new Exception("Path not found");

        // The folder's URI string serves as the prefix removed from each child URI to recover the
        // child's name.
        String rootPath = externalFolder.getUri().toString();
        for(DocumentFile storageFile : externalFolder.listFiles()) {
            // Cancellation stops the listing early, and the entries gathered so far are still
            // returned.
            if (task != null && task.isTaskCancelled())
                break;

            boolean hidden = false;
            // The file name is the encoded remainder of the document URI after the folder URI
            String fileName = storageFile.getUri().toString().replace(rootPath, "");

            if (fileName.startsWith("%2F"))
                fileName = fileName.substring(3);
            fileName = URLDecoder.decode(fileName, "UTF-8");

            if (fileName != null && fileName.length() > 0 && fileName.startsWith("."))
                hidden = true;

            if (showHiddenFiles || !hidden) {
                ProviderFile providerFile = new ProviderFile();
                providerFile.setProviderId(getProviderId());
                providerFile.setParent(path.toPathString());
                providerFile.setFileName(fileName);
                providerFile.setHidden(hidden);
                providerFile.setDirectory(storageFile.isDirectory());
                // Directories are reported with size 0 rather than the document's length.
                providerFile.setFileSize(storageFile.isDirectory() ? 0 : storageFile.length());
                providerFile.setDate(storageFile.lastModified());

                fileList.add(providerFile);
            }
        }

        ProviderResult result = new ProviderResult(fileList, null);

        return result;
    }



    @Override
    public FindResult getFileInfo(Context context, TaskInfo taskData, ProviderFile providerFile) throws AccessDeniedException {
        DocumentFile rootDocument = resolveDocument(context, providerFile.getParent());
        DocumentFile fileDocument = rootDocument.findFile(providerFile.getFileName());

        // The document is classified only when it both exists and was found.
        if (fileDocument != null && fileDocument.exists()) {
            if (fileDocument.isDirectory())
                return FindResult.FolderFound;
            else
                return FindResult.FileFound;
        }

        return FindResult.NotFound;
    }

    @Override
    public void delete(Context context, TaskInfo taskInfo) throws Exception {
        DocumentFile rootDocument = resolveDocument(context, taskInfo.getCurrentSource().getParent());
        DocumentFile fileDocument = rootDocument.findFile(taskInfo.getCurrentSource().getFileName());

        // Success returns at once. A missing document or a failed delete throws, with the message
        // chosen by the source entry's directory flag.
        if (fileDocument != null && fileDocument.delete())
            return;
        else
        if (taskInfo.getCurrentSource().isDirectory())
            throw new Exception("Unable to delete folder.");
        else
            throw new Exception("Unable to delete file.");
    }

    @Override
    public void upload(Context context, TaskInfo taskData) throws FileNotFoundException, AccessDeniedException {
        DocumentFile rootDocument = resolveDocument(context, taskData.getCurrentTarget().getParent());
        // Creates a folder named after the target in the target's parent, then copies that
        // folder's modification time onto the target.
        DocumentFile fileDocument = rootDocument.createDirectory(taskData.getCurrentTarget().getFileName());
        taskData.getCurrentTarget().setDate(fileDocument.lastModified());
    }

    @Override
    public void move(Context context, TaskInfo taskData) throws Exception {
        DocumentFile rootDocument = resolveDocument(context, taskData.getCurrentSource().getParent());
        DocumentFile fileDocument = rootDocument.findFile(taskData.getCurrentSource().getFileName());
        // Only the target's file name is used, so the document is renamed inside the source's
        // parent folder.
        if (!fileDocument.renameTo(taskData.getCurrentTarget().getFileName()))
            throw new Exception("Unable to rename file.");

        // The hidden flag is recomputed because the new name may gain or lose its leading dot.
        taskData.getCurrentTarget().setHidden(taskData.getCurrentTarget().getFileName().startsWith("."));
    }
    /**
     * Reports each entry whose lower-cased name contains search to task.onFileCompleted, and
     * recurses into every directory whether it matched or not. search is compared as given, so
     * upper-case letters in it never match. showHidden is passed on to queryFiles.
     */
    @Override
    public void searchFiles(Context context, ProviderPath providerPath, String search, boolean showHidden, IProviderTask task) throws Exception {
        // task is passed to queryFiles as well, so cancellation also cuts each folder listing
        // short.
        ProviderResult result = queryFiles(context, providerPath, showHidden, task);

        for (ProviderFile file : result.Files) {
            if (task != null && task.isTaskCancelled())
                break;

            if (search == null || file.getFileName().toLowerCase().contains(search)) {
                file.setPath(providerPath);
                file.setParent(providerPath.toPathString());

                // task must not be null when any entry matches, because it is called here without
                // a check.
                task.onFileCompleted(file);
            }

            if(file.isDirectory()) {
                // The recursion extends a new ProviderPath built from providerPath with this
                // folder, and providerPath itself is passed to nothing after this point.
                ProviderPath subPath = new ProviderPath(providerPath);
                subPath.append(file);

                searchFiles(context, subPath, search, showHidden, task);
            }
        }
    }
    @Override
    public BufferedInputStream openStream(Context context, TaskInfo taskInfo) throws FileNotFoundException, AccessDeniedException {
        DocumentFile rootDocument = resolveDocument(context, taskInfo.getCurrentSource().getParent());
        DocumentFile fileDocument = rootDocument.findFile(taskInfo.getCurrentSource().getFileName());
        // The returned stream belongs to the caller. When writeFile copies from it,
        // ExternalCallable closes it.
        BufferedInputStream inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(fileDocument.getUri()));

        return inputStream;
    }
    @Override
    public DataInputStream openDataStream(Context context, ProviderFile file) throws FileNotFoundException, AccessDeniedException {
        DocumentFile rootDocument = resolveDocument(context, file.getParent());
        DocumentFile fileDocument = rootDocument.findFile(file.getFileName());
        DataInputStream inputStream = new DataInputStream(context.getContentResolver().openInputStream(fileDocument.getUri()));

        return inputStream;
    }
    @Override
    public void writeFile(Context context, BufferedInputStream inputStream, TaskInfo taskInfo) throws Exception {
        DocumentFile rootDocument = resolveDocument(context, taskInfo.getCurrentTarget().getParent());
        // Overwrite removes an existing document of the same name before the new one is created.
        if (taskInfo.getCurrentTarget().isOverwrite()) {
            DocumentFile fileDocument = rootDocument.findFile(taskInfo.getCurrentTarget().getFileName());
            if (fileDocument != null)
                fileDocument.delete();
        }

        DocumentFile targetFile = rootDocument.createFile("", taskInfo.getCurrentTarget().getFileName());

        BufferedOutputStream outputStream = new BufferedOutputStream(context.getContentResolver().openOutputStream(targetFile.getUri()));

        // Each write gets its own pool. Shutting it down right after submit lets the one copy
        // finish while no further work is accepted.
        ExecutorService pool = Executors.newCachedThreadPool();
        ExternalCallable copyTask = new ExternalCallable(taskInfo, inputStream, outputStream, AppPreferences.getBufferSize(context));
        final Future<Integer> copyResult = pool.submit(copyTask);
        pool.shutdown();

        // Any task update cancels the copy with interruption, which the copy thread sees at its
        // sleep or blocking stream call.
        taskInfo.setListener(new TaskInfo.Listener() {
            @Override
            public void onUpdate() {
                copyResult.cancel(true);
            }
        });

        // Cancel the copy when no progress was made within the configured timeout
        long timeout = 0;
        long lastValue = 0;
        // The loop ends as soon as the future is cancelled or the callable reports completion,
        // whether the copy succeeded or failed.
        while (!copyResult.isCancelled() && !copyTask.isComplete()) {
            // A check runs each time the elapsed count passes the setting. For example, with 5000
            // ms it fires at 5100 ms. If startBytes has not moved since the last snapshot, the copy
            // is treated as stalled.
            if (timeout > AppPreferences.getTimeoutMillis(context)) {
                if (taskInfo.getCurrentEntry().startBytes == lastValue) {
                    copyResult.cancel(true);
                    // Flagging overwrite means a retry through this method deletes the partial
                    // file before creating a new one.
                    taskInfo.getCurrentTarget().setOverwrite(true);
                    throw new TimeoutException();
                }

                lastValue = taskInfo.getCurrentEntry().startBytes;
                timeout = 0;
            }

            // Polls every 100 ms. The timeout counter adds up these sleeps only, not the time
            // spent in the checks.
            Thread.sleep(100);

            timeout += 100;
        }

        // A copy failure is rethrown on this thread after the target is flagged for overwrite, the
        // same handling a timeout gets.
        if (copyTask.getError() != null) {
            taskInfo.getCurrentTarget().setOverwrite(true);
            throw copyTask.getError();
        }
    }

    @Override
    public boolean canWrite() {
        return false;
    }
    //endregion



    //region Public Methods
    public DocumentFile resolveFile(Context context, ProviderFile file) throws AccessDeniedException {
        // Returns the child document from findFile for the file's parent and name, or null when
        // the child is absent.
        DocumentFile rootDocument = resolveDocument(context, file.getParent());
        return rootDocument.findFile(file.getFileName());
    }
    /**
     * The folder itself is added first when folderFirst is true and last otherwise, matching the
     * order collectFiles uses for nested folders.
     */
    @Override
    public ArrayList<ProviderFile> listFiles(Context context, ProviderFile folder, boolean folderFirst, String searchText, ProviderPair pair) throws AccessDeniedException {
        ArrayList<ProviderFile> list = new ArrayList<>();

        if (folderFirst)
            list.add(folder);

        collectFiles(context, folder.getFullPath(), list, folderFirst, searchText, pair);

        if (!folderFirst)
            list.add(folder);

        return list;
    }
    /**
     * Applies resolveDocument's root check as a boolean, so a caller can request tree access
     * before any operation throws AccessDeniedException.
     */
    public boolean needsPermission(Context context) {
        DocumentFile documentFile = null;
        if (this._ProviderAccount.Uuid != null)
            documentFile = DocumentFile.fromTreeUri(context, Uri.parse("content://com.android.externalstorage.documents/tree/" + _ProviderAccount.Uuid + "%3A"));
        else
            documentFile = DocumentFile.fromTreeUri(context, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"));

        return documentFile == null || !documentFile.canWrite() || !documentFile.canRead();
    }
    //endregion
}
