/*
 * Contract that each storage backend implements, so the rest of the library can browse and
 * transfer files without knowing where they live. A provider is identified by getProviderId, is
 * tied to a ProviderAccount and exposes its root as a ProviderFile. ProviderList looks providers
 * up by that id and by the root file's name. Listings come back as a ProviderResult from
 * queryFiles or as a list from listFiles, and both searchFiles and queryFiles report through an
 * IProviderTask. Transfers are described by TaskInfo; reads use openStream or openDataStream, and
 * writes pass a stream to writeFile.
 */
package net.mideren.filemanagerlib.Providers;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Window.ProviderPair;
import net.mideren.filemanagerlib.types.FindResult;
import net.mideren.filemanagerlib.exceptions.AccessDeniedException;

public interface IProvider
{
	ProviderData getData(Context context);

	String getTypeName();

	String getDisplayName();

	String getName();

	void start();

	void stop();

	void pause();

	void resume();

	void load(Context context);

	boolean isConnected();

	void authenticate(Activity activityContext, String code, ProviderAccount account);

	void connect(Activity activityContext, ProviderAccount account);

	void setToken(String token);

	int getProviderId();

	void searchFiles(Context context, ProviderPath providerPath, String searchText, boolean showHidden, IProviderTask providerTask) throws Exception;

	void move(Context context, TaskInfo taskInfo) throws Exception;

	void delete(Context context, TaskInfo taskInfo) throws Exception;

	void upload(Context context, TaskInfo taskInfo) throws Exception;

	String getRootPath(Context context);

	FindResult getFileInfo(Context context, final TaskInfo taskInfo, ProviderFile file) throws AccessDeniedException;

	ProviderResult queryFiles(Context context, ProviderPath providerPath, boolean showHidden, IProviderTask providerTask) throws Exception;

	ArrayList<ProviderFile> listFiles(Context context, ProviderFile root, boolean folderFirst, String searchText, ProviderPair providerPair) throws AccessDeniedException;

	boolean canWrite();

	BufferedInputStream openStream(final Context context, TaskInfo taskInfo) throws FileNotFoundException, AccessDeniedException;

	DataInputStream openDataStream(final Context context, ProviderFile file) throws FileNotFoundException, AccessDeniedException;

	void writeFile(Context context, BufferedInputStream inputStream, TaskInfo taskInfo) throws Exception;

	int getIconRes();

	ProviderAccount getAccount();

	/**
	 * ProviderList.getProviderByRootName compares this file's name with a volume uuid, and
	 * ProviderPath.resolveAbsolute prefixes relative entries with its full path.
	 */
	ProviderFile getRootFile(Context context);

	String resolvePath(Context context, String path);
}
