/*
 * Builds the row or icon view for each ProviderFile in a file window, using one of four layouts
 * chosen by ViewMode. Items are matched by unique id when added or removed, so a repeated add
 * refreshes the existing entry's date and size instead of adding a duplicate. getView reads
 * display options, column widths and search state from the attached WindowView, creates and caches
 * image and video thumbnails through ThumbnailStore, and gives selected items a highlight
 * background. Selection is the isSelected flag on each item, which the grid and list views set and
 * clear.
 */
package net.mideren.filemanagerlib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.SizeFormatter;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.VolumeList;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.database.ThumbnailStore;
import net.mideren.filemanagerlib.types.SearchMode;
import net.mideren.filemanagerlib.types.ViewMode;

public class FileListAdapter extends ArrayAdapter {
    /**
     * Chooses the layout for each row; setViewMode does not refresh rows already built.
     */
    private ViewMode viewMode;
    /**
     * Set on every row that getView returns, so each row receives drag events.
     */
    private View.OnDragListener dragListener;
    /**
     * Supplies display settings and column widths; it must be set before the first getView call,
     * which uses it right away.
     */
    private WindowView windowView;

    public FileListAdapter(Context context,
                           ArrayList<ProviderFile> items,
                           ViewMode viewMode) {
        super(context, 0, items);
        this.viewMode = viewMode;
    }

    /**
     * Selected items in adapter order; an empty list when none are selected.
     */
    public ArrayList<ProviderFile> getCheckedItems() {
        ArrayList<ProviderFile> selectedItems = new ArrayList<>();
        for (int x = 0; x < getCount(); x++) {
            if (((ProviderFile) getItem(x)).isSelected()) {
                selectedItems.add((ProviderFile) getItem(x));
            }
        }
        return selectedItems;
    }

    public void setDragListener(View.OnDragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Passes the list to ArrayAdapter.addAll, not through addOrUpdateItem, so no unique-id
     * matching is done here.
     */
    public void addItems(ArrayList<ProviderFile> fileList) {
        super.addAll(fileList);
    }

    /**
     * The first item with the same unique id gets the new date and size in place and nothing is
     * added; otherwise fileItem is appended. Null slots are skipped.
     */
    public void addOrUpdateItem(ProviderFile fileItem) {
        for (int x = 0; x < super.getCount(); x++) {
            if (getItem(x) != null) {
                if (((ProviderFile) getItem(x)).getUniqueId().equals(fileItem.getUniqueId())) {
                    ((ProviderFile) getItem(x)).setDate(fileItem.getDate());
                    ((ProviderFile) getItem(x)).setFileSize(fileItem.getFileSize());
                    return;
                }
            }
        }
        // super.add is needed because add is overridden to call this method; calling add here
        // would recurse without end.
        super.add(fileItem);
    }

    public void setWindowView(WindowView windowView) {
        this.windowView = windowView;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Sends every generic add, including calls from code that sees a plain ArrayAdapter, through
     * the unique-id check.
     */
    @Override
    public void add(Object object) {
        addOrUpdateItem((ProviderFile) object);
    }

    /**
     * Appends with no duplicate check, unlike add.
     */
    public void addItem(ProviderFile fileItem) {
        super.add(fileItem);
    }

    /**
     * Removes the first item whose unique id matches, even when it is a different object from
     * fileItem.
     */
    public void removeItem(ProviderFile fileItem) {
        for (int x = 0; x < getCount(); x++) {
            if (((ProviderFile) getItem(x)).getUniqueId().equals(fileItem.getUniqueId())) {
                // super.remove avoids the overridden remove, which calls this method.
                super.remove(getItem(x));
                break;
            }
        }
    }

    /**
     * Full paths are compared ignoring case, so /sdcard/A.JPG matches /sdcard/a.jpg; the first
     * match gets the new size and date, and nothing is added when no item matches.
     */
    public void updateByName(ProviderFile fileItem) {
        String path = fileItem.getFullPath().toLowerCase();
        for (int x = 0; x < getCount(); x++) {
            if (((ProviderFile) getItem(x)).getFullPath().toLowerCase().equals(path)) {
                ((ProviderFile) getItem(x)).setFileSize(fileItem.getFileSize());
                ((ProviderFile) getItem(x)).setDate(fileItem.getDate());
                break;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layoutRes = 0;

        WindowView.WindowMetrics windowMetrics = windowView.getWindowMetrics();
        ProviderFile fileItem = (ProviderFile) getItem(position);

        switch (viewMode) {
            case Icon:
                layoutRes = R.layout.view_icons;
                break;
            case IconLarge:
                layoutRes = R.layout.view_icons_large;
                break;
            case List:
                layoutRes = R.layout.view_list;
                break;
            case Detail:
                layoutRes = R.layout.view_details;
                break;
        }

        // A recycled view is reused only if it has the shared text field; otherwise a new one is
        // inflated from the current mode's layout.
        if (convertView == null || convertView.findViewById(R.id.ShortcutText) == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        }

        if (fileItem.isDirectory()) {
            // A provider's root folder shows that provider's icon; other folders show the generic
            // folder icon.
            if (fileItem.isRoot()) {
                ((ImageView) convertView.findViewById(R.id.ShortcutImage)).setImageResource(ProviderList.getInstance().getProviderById(fileItem.getProviderId()).getIconRes());
            } else {
                ((ImageView) convertView.findViewById(R.id.ShortcutImage)).setImageResource(R.drawable.ic_folder_open_black_48dp);
            }
            ((TextView) convertView.findViewById(R.id.ShortcutText)).setText(fileItem.getDisplayName());
        } else {
            String fileName = fileItem.getDisplayName();
            String mimeType = "";
            String type = "";
            // dotPos > 0 ignores a leading dot, so .nomedia counts as having no extension and
            // keeps an empty MIME type. Example: photo.JPG gives dotPos 5, extension jpg, base
            // name photo and an image/ MIME type, so type becomes image.
            int dotPos = fileItem.getFileName().lastIndexOf(".");
            if (dotPos > 0) {
                String extension = fileItem.getFileName().substring(dotPos + 1).toLowerCase();
                fileName = fileItem.getFileName().substring(0, dotPos);
                // Null for extensions that MimeTypeMap does not know.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType != null) {
                    if (mimeType.startsWith("image")) {
                        type = "image";
                    } else if (mimeType.startsWith("video")) {
                        type = "video";
                    } else {
                        type = "";
                    }
                } else {
                    type = "";
                }
            }

            // The extension is hidden only when it maps to a known MIME type and the window hides
            // extensions; the shortened name comes from getFileName, and a name with an unknown
            // extension keeps its full display name.
            if (mimeType != null && !mimeType.equals("") && !windowView.getShowExtensions()) {
                ((TextView) convertView.findViewById(R.id.ShortcutText)).setText(fileName);
            } else {
                ((TextView) convertView.findViewById(R.id.ShortcutText)).setText(fileItem.getDisplayName());
            }
            // Thumbnails are tried only for image and video types while the window enables them;
            // everything else takes its icon from TaskManager by the lower-cased file name.
            if (windowView.getShowThumbnails() && (type.equals("video") || type.equals("image"))) {
                Bitmap thumbnail = null;
                String thumbPath = getContext().getExternalCacheDir().getPath() + "/.thumbnails/";

                int dim = getContext().getResources().getDimensionPixelSize(R.dimen.window_icon_width);
                String thumbName;
                // A file already inside the thumbnail cache folder serves as its own thumbnail;
                // any other file is looked up in ThumbnailStore by path and date.
                if (fileItem.getFullPath().startsWith(thumbPath)) {
                    thumbName = fileItem.getFullPath();
                } else {
                    thumbName = new ThumbnailStore().getThumbnailPath(getContext(), fileItem.getFullPath(), fileItem.getDate());
                }
                if (thumbName != null) {
                    thumbnail = BitmapFactory.decodeFile(thumbName);
                }
                // No stored thumbnail, or it could not be decoded: register a new entry, then
                // build the image and write it to the path that addThumbnail returns.
                if (thumbnail == null) {
                    // Exceptions in this block are dropped; a bitmap built before the failure is
                    // still shown below, otherwise the type icon is.
                    try {
                        thumbName = new ThumbnailStore().addThumbnail(getContext(), fileItem.getFullPath(), fileItem.getDate());

                        new File(getContext().getExternalCacheDir().getPath() + "/.thumbnails/").mkdirs();

                        if (type.equals("video")) {
                            thumbnail = ThumbnailUtils.createVideoThumbnail(fileItem.getFullPath(),
                                    MediaStore.Images.Thumbnails.MINI_KIND);
                        } else {
                            thumbnail = BitmapFactory.decodeFile(fileItem.getFullPath());
                            int width = 0;
                            int height = 0;
                            // Example with dim 96: a 4000x3000 photo becomes 96x72, a 3000x4000
                            // photo becomes 72x96, and a square one takes the else branch and
                            // becomes 96x96.
                            if (thumbnail != null) {
                                // Fit the longer side to the icon width, keeping the aspect ratio
                                if (thumbnail.getWidth() > thumbnail.getHeight()) {
                                    width = dim;
                                    height = (int) ((float) thumbnail.getHeight() / thumbnail.getWidth() * width);
                                } else {
                                    height = dim;
                                    width = (int) ((float) thumbnail.getWidth() / thumbnail.getHeight() * height);
                                }
                                // extractThumbnail scales and centre-crops to the given size;
                                // because the ratio was kept above, the crop removes at most a
                                // pixel or so.
                                thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, width, height);
                            }
                        }

                        // Saved as PNG to the path that addThumbnail returned.
                        if (thumbnail != null) {
                            FileOutputStream out = new FileOutputStream(thumbName);
                            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                        }
                    } catch (Exception e) {

                    }
                }
                if (thumbnail != null) {
                    ((ImageView) convertView.findViewById(R.id.ShortcutImage)).setImageBitmap(thumbnail);
                } else {
                    ((ImageView) convertView.findViewById(R.id.ShortcutImage)).setImageDrawable(TaskManager.getInstance().getIcon(fileItem.getFileName().toLowerCase()));
                }
            } else {
                ((ImageView) convertView.findViewById(R.id.ShortcutImage)).setImageDrawable(TaskManager.getInstance().getIcon(fileItem.getFileName().toLowerCase()));
            }
        }


        //**************** Date
        TextView dateFieldDate = ((TextView) convertView.findViewById(R.id.ShortcutDate));
        TextView dateFieldTime = ((TextView) convertView.findViewById(R.id.ShortcutTime));
        // Layouts without a date field skip both date and time; the time field is used only
        // alongside it.
        if (dateFieldDate != null) {
            dateFieldDate.setWidth(windowMetrics.dateWidth);
            dateFieldTime.setWidth(windowMetrics.dateWidth);
            // A date of zero or less blanks both fields; otherwise they use the device's own date
            // and time formats.
            if (fileItem.getDate() > 0) {
                dateFieldDate.setText(DateFormat.getDateFormat(getContext()).format(fileItem.getDate()));
                dateFieldTime.setText(DateFormat.getTimeFormat(getContext()).format(fileItem.getDate()));
            } else {
                dateFieldDate.setText("");
                dateFieldTime.setText("");
            }
        }
        //******** Size
        TextView sizeField = ((TextView) convertView.findViewById(R.id.ShortcutSize));
        // Folders get an empty size; files show their size through SizeFormatter.
        if (sizeField != null) {
            sizeField.setWidth(windowMetrics.sizeWidth);
            if (sizeField != null) {
                if (!fileItem.isDirectory()) {
                    sizeField.setText(SizeFormatter.formatSize(fileItem.getFileSize()));
                } else {
                    sizeField.setText("");
                }
            }
        }
        //********** Path*****************
        if (viewMode != ViewMode.Icon && viewMode != ViewMode.IconLarge) {
            // Only the list and detail layouts have a path row, and it is shown only while the
            // window is in search mode.
            if (windowView.getSearchMode() != SearchMode.NotSearching) {
                convertView.findViewById(R.id.ShortcutPathGroup).setVisibility(View.VISIBLE);
                IProvider provider = ProviderList.getInstance().getProviderById(fileItem.getProviderId());
                // The shown path is the provider's type name and a colon, then the parent folder
                // in one of three forms; providers of any other kind show the raw parent, with an
                // empty parent shown as /.
                String path = provider.getTypeName() + ":";
                if (fileItem.getParent() != null) {
                    // Providers whose account has a Uuid show the parent with the account's
                    // RootPathName removed; an empty result shows as /.
                    if (provider.getAccount().Uuid != null) {
                        String basePath = fileItem.getParent().replace(provider.getAccount().RootPathName, "");
                        if (basePath.equals("")) {
                            basePath = "/";
                        }
                        ((TextView) convertView.findViewById(R.id.ShortcutPath)).setText(path + basePath);
                    } else if (fileItem.getProviderId() == 0) {
                        // Provider 0 shows paths relative to external storage: the storage root
                        // shows only the prefix, a direct child shows /, and deeper items drop the
                        // storage path, so with storage at /storage/emulated/0 the parent
                        // /storage/emulated/0/DCIM shows as /DCIM.
                        if (fileItem.getFullPath().equals(VolumeList.getInstance().getExternalStorageDirectory().getPath())) {
                            ((TextView) convertView.findViewById(R.id.ShortcutPath)).setText(path);
                        } else if (fileItem.getParent().equals(VolumeList.getInstance().getExternalStorageDirectory().getPath())) {
                            ((TextView) convertView.findViewById(R.id.ShortcutPath)).setText(path + "/");
                        } else {
                            ((TextView) convertView.findViewById(R.id.ShortcutPath)).setText(path + fileItem.getParent().replace(VolumeList.getInstance().getExternalStorageDirectory().getPath(), ""));
                        }
                    } else {
                        ((TextView) convertView.findViewById(R.id.ShortcutPath)).setText(path + (fileItem.getParent().equals("") ? "/" : fileItem.getParent()));
                    }
                }
            } else {
                // Outside search the path row takes no space.
                convertView.findViewById(R.id.ShortcutPathGroup).setVisibility(View.GONE);
            }
        }
        // Selection comes from the item's flag, so a notifyDataSetChanged after a change redraws
        // the highlight.
        if (fileItem.isSelected()) {
            convertView.setBackgroundResource(R.color.selection_highlight);
        } else {
            convertView.setBackgroundResource(R.drawable.listview_selector);
        }

        // Tagging the row with its item lets listeners such as the drag listener get the
        // ProviderFile back from the view.
        convertView.setTag(fileItem);
        convertView.setOnDragListener(this.dragListener);
        return convertView;
    }

    @Override
    public void remove(Object object) {
        // Removal goes by unique id, not by object identity.
        removeItem((ProviderFile) object);
    }

    @Override
    public void sort(Comparator comparator) {
        super.sort(comparator);
    }


}
