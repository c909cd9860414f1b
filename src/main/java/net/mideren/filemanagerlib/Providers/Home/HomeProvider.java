/*
 * Represents the top-level Home view, whose listing holds the root of each mounted provider. Its
 * provider id is -1, and code that walks ProviderList checks for that value to leave this provider
 * out. queryFiles builds the listing from the shared ProviderList singleton. Every other operation
 * does nothing or returns null, false or NotFound, so Home can be neither read nor written.
 * getAccount builds a fresh, mounted account on each call.
 */
package net.mideren.filemanagerlib.Providers.Home;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderData;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Providers.ProviderResult;
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Window.ProviderPair;
import net.mideren.filemanagerlib.types.FindResult;

public class HomeProvider implements IProvider {
    @Override
    public void start()
    {

    }

    @Override
    public void stop() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public BufferedInputStream openStream(Context context, TaskInfo taskInfo) {
        // Home has no file content, so there is no stream to open and callers get null.
        return null;
    }

    @Override
    public DataInputStream openDataStream(Context context, ProviderFile file) {
        return null;
    }

    @Override
    public String getName() {
        // getName and getTypeName both return the same label, Home.
        return "Home";
    }

    @Override
    public void setToken(String token) {
    }

    @Override
    public void authenticate(Activity activity, String accessToken, ProviderAccount account) {
    }

    @Override
    public void connect(Activity activity, ProviderAccount account) {
    }

    @Override
    public void delete(Context context, TaskInfo taskInfo) {
    }

    @Override
    public String getTypeName() {
        return "Home";
    }

    @Override
    public boolean isConnected() {
        // Reports itself as not connected, since there is no account or device behind it.
        return false;
    }

    @Override
    public String getRootPath(Context context) {
        return null;
    }

    @Override
    public ArrayList<ProviderFile> listFiles(Context context, ProviderFile root, boolean folderFirst, String searchText, ProviderPair providerPair) {
        return null;
    }

    @Override
    public ProviderResult queryFiles(Context context, ProviderPath path, boolean showHidden, IProviderTask callback) {
        // Builds the home listing from one root entry per provider with a real id and a mounted
        // account. The -1 test matters because this provider's own account is always mounted, so
        // without it Home would list itself. For example, Home, a mounted storage provider and an
        // unmounted one give a list of one item.
        ArrayList<ProviderFile> list = new ArrayList<>();
        for (IProvider provider : ProviderList.getInstance().getProviders())
            if (provider.getProviderId() != -1 && provider.getAccount().Mounted)
                list.add(provider.getRootFile(context));

        return new ProviderResult(list,null);
    }

    @Override
    public String getDisplayName() {
        return "summary";
    }

    @Override
    public FindResult getFileInfo(Context context, TaskInfo taskInfo, ProviderFile file) {
        // Every lookup answers NotFound, whatever file is asked about.
        return FindResult.NotFound;
    }

    @Override
    public void writeFile(Context context, BufferedInputStream stream, TaskInfo taskInfo) {

    }

    @Override
    public void searchFiles(Context context, ProviderPath path, String filter, boolean showHidden, IProviderTask callback) {

    }

    @Override
    public void upload(Context context, TaskInfo taskInfo) {

    }

    @Override
    public void load(Context context) {

    }

    @Override
    public ProviderData getData(Context context) {
        return null;
    }

    @Override
    public ProviderFile getRootFile(Context context) {
        // A fresh root entry is built on each call, labelled Home and given id -1 to match
        // getProviderId. Code that finds providers by id therefore treats it as the home view.
        ProviderFile p = new ProviderFile();
        p.setLabel("Home");
        p.setProviderId(-1);
        return p;
    }

    @Override
    public boolean canWrite() {
        // Nothing can be written into the home view.
        return false;
    }

    @Override
    public String resolvePath(Context context, String path) {
        return null;
    }

    @Override
    public int getIconRes() {
        return R.drawable.house;
    }

    @Override
    public void move(Context context, TaskInfo taskInfo) {
    }

    @Override
    public int getProviderId() {
        // -1 is the id that marks this provider as home. The listing and the search both test for
        // it to skip it.
        return -1;
    }

    @Override
    public ProviderAccount getAccount() {
        // The account is new on each call and always has Mounted set to true. The mounted check
        // alone therefore never filters Home out, so callers must also test the id.
        ProviderAccount account = new ProviderAccount();
        account.Mounted = true;
        return account;
    }
}
