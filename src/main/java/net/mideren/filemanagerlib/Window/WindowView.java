/*
 * Runs one file-browser window: a navigator bar with search, a panel of shortcuts down the left,
 * and a grid or list of the files at a provider path. openPath checks the provider, its mount
 * state and storage permission, then starts a background listing. The listing's result refills the
 * folder adapter under _listLock, moves the broadcast receivers and the watcher to the new path,
 * and replays change intents collected while the listing ran. Later change broadcasts are posted
 * to the main-thread handler and patch the adapter in place. Long presses open a support action
 * mode and drags, both sharing selection state through the activity, and every settings change
 * from the window menu is written to WindowStore.
 */
package net.mideren.filemanagerlib.Window;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

import net.mideren.filemanagerlib.AppPreferences;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.Providers.Android.AndroidProvider;
import net.mideren.filemanagerlib.Providers.External.ExternalProvider;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Search.ProviderSearchTask;
import net.mideren.filemanagerlib.Search.SearchEditText;
import net.mideren.filemanagerlib.Search.SearchManager;
import net.mideren.filemanagerlib.SizeFormatter;
import net.mideren.filemanagerlib.Shortcut.ShortcutAdapter;
import net.mideren.filemanagerlib.Shortcut.ShortcutItem;
import net.mideren.filemanagerlib.Shortcut.ShortcutListView;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Task.TaskType;
import net.mideren.filemanagerlib.database.ShortcutStore;
import net.mideren.filemanagerlib.database.WindowStore;
import net.mideren.filemanagerlib.menu.CascadingMenu;
import net.mideren.filemanagerlib.menu.MenuAdapter;
import net.mideren.filemanagerlib.menu.PopupMenuItem;
import net.mideren.filemanagerlib.watcher.WatcherRegistry;
import net.mideren.filemanagerlib.types.ItemKind;
import net.mideren.filemanagerlib.types.PanelState;
import net.mideren.filemanagerlib.types.SearchMode;
import net.mideren.filemanagerlib.types.SortField;
import net.mideren.filemanagerlib.types.SortOrder;
import net.mideren.filemanagerlib.types.ViewMode;
import net.mideren.filemanagerlib.types.WindowListMode;
import net.mideren.filemanagerlib.views.FileGridView;
import net.mideren.filemanagerlib.views.FileListAdapter;
import net.mideren.filemanagerlib.views.FileListView;
import net.mideren.filemanagerlib.views.TouchListener;
import net.mideren.filemanagerlib.views.TouchListenerHost;
import net.mideren.filemanagerlib.window.BaseWindowView;

/**
 * _listAdapter always holds the current folder's files, while search puts a separate results
 * adapter on _listView. Code that must change the folder list uses _listAdapter, and code about
 * what is on screen uses _listView.getAdapter().
 */
public class WindowView extends BaseWindowView {
	private ShortcutListView _shortcutList;
	private AbsListView _listView;
	private SearchManager _searchTask;
	/**
	 * Guards the folder adapter while it is refilled, patched or sorted. openPath's result,
	 * handleTaskChange, applySort and onSearchOpened all take it.
	 */
	public Object _listLock = new Object();
	/**
	 * Held while a search result is added and the results are re-sorted.
	 */
	public Object _searchLock = new Object();
	/**
	 * The listing started by the latest openPath. A new openPath or cancelLoad cancels it while
	 * its status is RUNNING, and onDetachedFromWindow cancels it in any state.
	 */
	private FileListTask loadTask;

	/**
	 * Y of the first DRAG_LOCATION event over the shortcut list in the current drag, or -1 until
	 * one arrives. It is reset on every DRAG_STARTED.
	 */
	private int _dragStartY;
	/**
	 * Folder row the current drag has entered in the file list, or null. While it is set,
	 * DRAG_LOCATION on the list shows nothing and a drop counts as a drop onto that folder.
	 */
	private View _dropTargetView;
	/**
	 * Bounds from the last setWindowPosition call. getWindowPosition returns them and
	 * onDragFinished stores them.
	 */
	private Rect _windowRect;
	private FileListAdapter _listAdapter;
	/**
	 * Rebuilt by updateWindowMetrics on each layout of the list, so it is null until the first
	 * layout.
	 */
	private WindowMetrics windowMetrics;
	/**
	 * Latest search text. The debounce thread reads it when it wakes, so it searches the newest
	 * text and not the text that started the wait.
	 */
	private String _searchQuery;
	/**
	 * True while a debounce thread from scheduleSearch is waiting, so further keystrokes only move
	 * the deadline back.
	 */
	private boolean _searchPending;
	/**
	 * Clock time in ms after which the waiting thread may start a search. Each keystroke sets it
	 * to now plus 500.
	 */
	private long _searchDeadline;
	/**
	 * Set by cancelSearch and cleared by startSearch. Results and completions that come after a
	 * cancel are dropped.
	 */
	private boolean _searchCancelled;
	/**
	 * Provider and path of the folder shown. Both are null until the first openPath, which sets
	 * them at once, and each finished listing replaces them.
	 */
	private IProvider _provider;
	private ProviderPath _providerPath;
	/**
	 * Per-window settings. They are loaded by restoreState and saved as a set through
	 * WindowStore.updateWindowSettings whenever one changes.
	 */
	private ViewMode _viewStyle;
	private SortField _sortField;
	private SortOrder _sortOrder;
	private boolean _showExtensions;
	private boolean _showThumbnails;
	private boolean _showHiddenFiles;
	private PanelState _shortcutsStyle;
	private boolean _showShortcuts;
	/**
	 * Passed to the provider's resolvePath and replaced by its return value, on a background
	 * thread in refreshProviderState.
	 */
	private String _providerState;
	/**
	 * Change broadcasts for the path being loaded, gathered by _intentCollector while the listing
	 * runs. The result applies and clears them, and openPath replaces the list on each call.
	 */
	public ArrayList<Intent> pendingIntents;

	/**
	 * Pixel widths for the list and for its date and size columns, read through getWindowMetrics.
	 */
	public class WindowMetrics {
		public int listWidth;
		public int dateWidth;
		public int sizeWidth;
	}

	/**
	 * Registered in openPath for the key of the path being loaded. It only appends to
	 * pendingIntents; the listing's result drains them.
	 */
	private BroadcastReceiver _intentCollector = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pendingIntents.add(intent);
		}
	};

	/**
	 * Runs on each change of the navigator's search text. toggleHiddenFiles also calls it during a
	 * search to rerun the current query.
	 */
	SearchEditText.TextChangeListener _searchTextListener = new SearchEditText.TextChangeListener() {
		@Override
		public void onTextChange(String query) {
			// A null query and an empty query both count as having no text.
			final boolean hasText = query != null && query.length() > 0;
			// The previous search is cancelled first, so none of its results land in the list
			// after it has been cleared.
			cancelSearch();
			// Clearing is posted because the adapter is only touched on the main thread. An empty
			// query leaves the results empty and the progress bar hidden; the folder adapter that
			// openPath may have set back by then is not cleared.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					setLoading(hasText);
					if (_listView.getAdapter() != _listAdapter)
						((FileListAdapter) _listView.getAdapter()).clear();
				}
			});
			// Hides the no-results message. The completion of the next search shows it again if
			// that search finds nothing.
			findViewById(R.id.WindowMessage).setVisibility(GONE);
			_searchQuery = query;
			// An empty query starts no search, so the results stay empty.
			if (hasText)
				scheduleSearch();
		}
	};

	/**
	 * Opening search switches the view to the search view mode and puts an empty results adapter
	 * on the list. startSearch later fills this adapter, and onSearchClosed puts the folder
	 * adapter back through exitSearch.
	 */
	NavigatorView.SearchListener _navigatorSearchListener = new NavigatorView.SearchListener() {
		@Override
		public void onSearchOpened() {
			// setView rebuilds the list view around the folder adapter before the results adapter
			// replaces it below.
			setView(AppPreferences.getSearchViewType(getContext()));
			ArrayList<ProviderFile> providerList = new ArrayList<ProviderFile>();
			FileListAdapter searchListAdapter = new FileListAdapter(getContext(), providerList, AppPreferences.getSearchViewType(getContext()));
			searchListAdapter.setWindowView(getWindowView());
			synchronized (_listLock) {
				FileSorter.sortFileList(searchListAdapter, SortField.Size, SortOrder.Ascending);
			}
			_listView.setAdapter(searchListAdapter);
			// Results mode is what lets the debounce thread start a search and keeps the list laid
			// out by layoutTitleBar.
			setSearchMode(SearchMode.Results);
		}

		@Override
		public void onSearchClosed() {
			exitSearch();
		}
	};

	/**
	 * Registered for "WindowNotify" in onAttachedToWindow. The Action extra picks a home reload, a
	 * shortcut reload or a redraw of the folder list; any other action does nothing.
	 */
	private BroadcastReceiver _windowNotifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getStringExtra("Action")) {
				case "UpdateSummary":
					reloadHome();
					break;
				case "UpdateShortcuts":
					refreshShortcuts();
					break;
				case "UpdateIcons":
					notifyListChanged();
					break;
			}
		}
	};

	/**
	 * Registered by openPath's result for the shown provider's notify action. It hands each change
	 * to handleTaskChange.
	 */
	private BroadcastReceiver _providerNotifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleTaskChange((TaskType) intent.getSerializableExtra("Action"), (ProviderFile) intent.getParcelableExtra("File"));
		}
	};

	/**
	 * Registered for the shown path's key. An intent whose WindowId extra matches this view's id
	 * updates the search results; any other intent, including one with no WindowId (-1), updates
	 * the folder list.
	 */
	private BroadcastReceiver _windowTaskReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("WindowId", -1) == getId())
				handleSearchTask((TaskType) intent.getSerializableExtra("Action"), (ProviderFile) intent.getParcelableExtra("File"));
			else
				handleTaskChange((TaskType) intent.getSerializableExtra("Action"), (ProviderFile) intent.getParcelableExtra("File"));
		}
	};

	/**
	 * A tap on a shortcut either opens it or, while shortcuts are being selected in this window,
	 * toggles its check.
	 */
	AdapterView.OnItemClickListener _shortcutClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BaseBrowserActivity context = (BaseBrowserActivity) getContext();
			if (position != -1) {
				// This window's file or folder action mode, when it is not in a copy or move
				// session, is ended before the shortcut acts.
				if (context.getWindowId() == getId() && context.getSessionId() == 0 && (context.getPendingKind() == ItemKind.File || context.getPendingKind() == ItemKind.Folder) && context.getActionMode() != null)
					context.getActionMode().finish();
				// In a paste session, with no action mode, or with a mode owned by another window,
				// the tap opens the path stored in the shortcut as Gson JSON of a ProviderPath.
				if (context.getSessionId() > 0 || context.getActionMode() == null || context.getWindowId() != getId()) {
					ShortcutItem shortcutItem = (ShortcutItem) parent.getAdapter().getItem(position);
					ProviderPath path = new Gson().fromJson(shortcutItem.uri, ProviderPath.class);
					openPath(path);
				} else {
					// Only a shortcut selection owned by this window toggles the tapped item.
					if (context.getPendingKind() == ItemKind.Shortcut && context.getWindowId() == getId()) {
						AbsListView list = (AbsListView) parent;
						list.setItemChecked(position, !list.isItemChecked(position));
						int selCount = list.getCheckedItemCount();
						if (selCount > 0) {
							context.getActionMode().setTitle(String.valueOf(selCount) + " Selected");
							// hasProvider is set when any checked item has providerType -1. That
							// disables delete and properties. For example, three checked items
							// with one of them at -1 leave delete, rename and properties all
							// disabled.
							boolean hasProvider = false;
							for (int j = 0; j < list.getCount(); j++) {
								if (list.isItemChecked(j)) {
									if (((ShortcutItem) list.getAdapter().getItem(j)).providerType == -1)
										hasProvider = true;
								}
							}
							context.getActionMode().getMenu().findItem(R.id.action_delete).setEnabled(!hasProvider);
							context.getActionMode().getMenu().findItem(R.id.action_rename).setEnabled(selCount < 2);
							context.getActionMode().getMenu().findItem(R.id.action_properties).setEnabled(selCount < 2 && !hasProvider);
						} else {
							// Unchecking the last item ends the action mode.
							context.getActionMode().finish();
						}
					}
				}
			}
		}
	};

	/**
	 * A long press on a shortcut starts a shortcut selection and arms a drag for reordering.
	 */
	AdapterView.OnItemLongClickListener _shortcutLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
			final AbsListView list = (AbsListView) parent;
			final BaseBrowserActivity context = (BaseBrowserActivity) getContext();
			if (position != -1) {
				// A long press is ignored while another window owns the action mode, during a copy
				// or move session, or while files or folders are pending.
				if (context.getActionMode() != null && context.getWindowId() != getId()) return true;
				if (context.getSessionId() > 0) return true;
				if (context.getPendingKind() != null && context.getPendingKind() != ItemKind.Shortcut) return true;
				// The pending kind Shortcut is what the drag listeners check to tell a reorder
				// from a file drag.
				context.setPendingKind(ItemKind.Shortcut);
				context.setPendingSource(getId(), null);

				// This one-shot touch listener turns the next move into a drag of the item's
				// image. It removes itself on that move, and on up or cancel.
				final TouchListenerHost host = _shortcutList;
				host.setMyTouchListener(new TouchListener() {
					@Override
					public void handleTouch(MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							View shortcutindicator = view.findViewById(R.id.ShortcutImage);
							shortcutindicator.setDrawingCacheEnabled(true);
							// The local state is null. The drag listeners here accept DRAG_STARTED
							// only when the local state is null.
							view.startDrag(null, new BitmapDragShadowBuilder(shortcutindicator), null, 0);
							host.setMyTouchListener(null);
							shortcutindicator.setDrawingCacheEnabled(false);
						} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							host.setMyTouchListener(null);
						}
					}
				});
				// A long press on an item that is already checked only arms the drag and leaves
				// the selection as it is.
				if (!list.isItemChecked(position)) {
					list.setItemChecked(position, true);
					if (((BaseBrowserActivity) getContext()).getActionMode() == null) {
						SizeFormatter.playClickSound(getContext());
						context.startSupportActionMode(new ActionMode.Callback() {
							// Called when the action mode is created
							@Override
							public boolean onCreateActionMode(ActionMode mode, Menu menu) {
								// Inflate a menu resource providing context menu items
								context.setPendingSource(getId(), _providerPath);
								context.setActionMode(mode);
								if (AppPreferences.isShowButtonText(context))
									mode.getMenuInflater().inflate(R.menu.menu_shortcuts, menu);
								else
									mode.getMenuInflater().inflate(R.menu.menu_shortcuts_compact, menu);
								mode.setTitle("1 Selected");
								ShortcutItem si = (ShortcutItem) list.getAdapter().getItem(position);
								// Shortcuts with providerType -1 cannot be deleted or opened in
								// properties.
								menu.findItem(R.id.action_delete).setEnabled(si.providerType != -1);
								menu.findItem(R.id.action_properties).setEnabled(si.providerType != -1);
								return true;
							}

							// Called when the user selects a contextual menu item
							@Override
							public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
								ShortcutAdapter adapter = ((ShortcutAdapter) list.getAdapter());
								ArrayList<ShortcutItem> selection = adapter.getSelectedItems();
								if (item.getItemId() == R.id.action_delete) {
									context.deleteShortcuts(selection);
									// refreshShortcuts runs after the store changes, so the windows
									// pick up the new shortcut list.
									getDesktop().refreshShortcuts();
									mode.finish();
								} else if (item.getItemId() == R.id.action_rename) {
									// Rename acts only on the first selected shortcut.
									Dialogs.showRenameShortcut(context, getDesktop(), selection.get(0));
								} else if (item.getItemId() == R.id.action_properties) {
									// Properties show the last file of the shortcut's decoded
									// path.
									ShortcutItem si = adapter.getSelectedItems().get(0);
									ProviderPath path = new Gson().fromJson(si.uri, ProviderPath.class);
									new PropertiesDialog().showProperties((BaseBrowserActivity) getContext(), path.getLast(), true);
								}
								return false;
							}

							// Called when the user exits the action mode
							@Override
							public void onDestroyActionMode(ActionMode mode) {
								// Destroying the mode clears the shared pending kind, the session
								// id and all checks, which every click handler reads as the idle
								// state.
								context.setActionMode(null);
								context.setPendingKind(null);
								context.setSessionId(0);
								list.clearChoices();
							}

							@Override
							public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
								// False tells the framework that the menu was not changed.
								return false;
							}
						});
					} else {
						// With a mode already running, the title and the single-item actions
						// follow the new checked count.
						context.getActionMode().setTitle(String.valueOf(list.getCheckedItemCount()) + " Selected");
						context.getActionMode().getMenu().findItem(R.id.action_rename).setEnabled(list.getCheckedItemCount() < 2);
						context.getActionMode().getMenu().findItem(R.id.action_properties).setEnabled(list.getCheckedItemCount() < 2);
					}
				}
			}
			return true;
		}
	};

	/**
	 * Set on each shortcut row through setDragListener. The row's tag is its ShortcutItem, whose
	 * uri is decoded into a path for every event.
	 */
	private View.OnDragListener _shortcutItemDragListener = new View.OnDragListener() {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean result = false;
			final BaseBrowserActivity context = (BaseBrowserActivity) getContext();

			ShortcutItem tag = (ShortcutItem) v.getTag();
			ProviderPath path = new Gson().fromJson(tag.uri, ProviderPath.class);

			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					// Shortcut rows take part in file and folder drags but not in their own
					// reorder at DRAG_STARTED, and only when the local state is null.
					if (context.getPendingKind() != ItemKind.Shortcut)
						result = event.getLocalState() == null;
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					// During a reorder the row only accepts the drag; the list-level listener
					// places the indicator.
					if (context.getPendingKind() == ItemKind.Shortcut) {
						result = true;
					} else if (context.getPendingKind() == ItemKind.Folder && !_shortcutList.isPointOverItem(event.getY())) {
						getDesktop().getRomaToast().showMessage("Pin folder");
						v.setBackgroundResource(R.drawable.listview_selector);
						_shortcutList.getDropPosition(event.getY() + v.getY());
						_shortcutList.showIndicator();
					} else {
						// A drop is refused on a shortcut whose last file has provider -1, and on
						// the source folder.
						if (path.getLast().getProviderId() == -1 || path.getKey().equals(context.getSourceKey())) return false;
						// A shortcut that points at one of the dragged items is refused too. A
						// root item's key is its provider id, a colon and its unique id; any other
						// item uses getKey().
						for (ProviderFile file : context.getPendingFiles()) {
							if (path.getKey().equals(file.isRoot() ? file.getProviderId() + ":" + file.getUniqueId() : file.getKey())) return false;
						}
						// A row that can take the drop is highlighted and the toast names the drag
						// action and the shortcut's label.
						getDesktop().getRomaToast().showMessage(context.getDragActionName() + " to " + tag.label);
						_shortcutList.hideIndicator();
						v.setBackgroundColor(getResources().getColor(R.color.hover_highlight));
						result = true;
					}
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					result = true;
					break;
				case DragEvent.ACTION_DROP:
					// A folder dropped between rows is pinned at the position worked out from the
					// row's top plus the drop's Y.
					if (context.getPendingKind() == ItemKind.Folder && !_shortcutList.isPointOverItem(event.getY())) {
						int pos = _shortcutList.getDropPosition(v.getTop() + event.getY());
						addShortcuts(context, pos);
					} else {
						// The drop repeats the location checks except the source-folder test,
						// since the location event already refused it.
						if (path.getLast().getProviderId() == -1) return false;
						for (ProviderFile file : context.getPendingFiles()) {
							if (path.getKey().equals(file.isRoot() ? file.getProviderId() + ":" + file.getUniqueId() : file.getKey())) return false;
						}
						context.setTargetPath(path);
						// The shortcut's path goes to setTargetPath before transferSelection runs
						// the drag's copy or move.
						context.transferSelection(context.getDragAction());
						v.setBackgroundResource(R.drawable.listview_selector);
						_shortcutList.hideIndicator();
						((BaseBrowserActivity) getContext()).getActionMode().finish();
					}
					result = true;
					break;
				// Exiting a row undoes its highlight, except during a reorder, which never set
				// one.
				case DragEvent.ACTION_DRAG_EXITED:
					if (context.getPendingKind() != ItemKind.Shortcut) {
						getDesktop().getRomaToast().hide();
						v.setBackgroundResource(R.drawable.listview_selector);
						_shortcutList.hideIndicator();
					}
					result = true;
					break;
			}
			return result;
		}
	};

	/**
	 * Set on the shortcut list as a whole. It tracks the drag's starting Y, draws the insert
	 * indicator, and carries out reorders and folder pins dropped on the list.
	 */
	private View.OnDragListener _shortcutListDragListener = new View.OnDragListener() {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean result = false;
			final BaseBrowserActivity context = (BaseBrowserActivity) getContext();
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					// Both values are reset for each drag, so the first location event records a
					// new start.
					_dropTargetView = null;
					_dragStartY = -1;
					// Accepts only drags with a null local state, which is what every startDrag in
					// this class passes.
					result = event.getLocalState() == null;
					break;

				case DragEvent.ACTION_DRAG_EXITED:
					if (v instanceof ShortcutListView) {
						// The indicator rule used in exit, drop and location: never for files, and
						// for a shortcut reorder only when this window started it. Folder drags
						// from any window qualify.
						if (context.getPendingKind() != ItemKind.File && (context.getWindowId() == getId() || context.getPendingKind() != ItemKind.Shortcut))
							_shortcutList.hideIndicator();
					}
					result = true;
					break;

				case DragEvent.ACTION_DROP:
					if (v instanceof ShortcutListView) {
						if (context.getPendingKind() != ItemKind.File && (context.getWindowId() == getId() || context.getPendingKind() != ItemKind.Shortcut)) {
							if (context.getPendingKind() == ItemKind.Shortcut) {
								// A drop within dragSlop of the drag's start counts as no move,
								// so a slight wobble does not reorder anything.
								if (Math.abs(event.getY() - _dragStartY) < LayoutMetrics.getInstance().dragSlop) {
									_shortcutList.hideIndicator();
								} else {
									// Each checked item is inserted at pos and its old entry is
									// removed by id. For example, with ids 1 to 4 in order, moving
									// id 4 (order 3) to pos 0 gives 4,1,2,3,4, then the old 4 is
									// removed, and pos becomes 1 because its order 3 is greater
									// than 0.
									int pos = _shortcutList.getDropPosition(event.getY());
									ShortcutStore store = new ShortcutStore();
									ArrayList<ShortcutItem> shortcuts = store.getShortcuts(getContext());
									int last = 0;
									for (int j = 0; j < _shortcutList.getCount(); j++) {
										ShortcutItem item = (ShortcutItem) _shortcutList.getAdapter().getItem(j);
										if (item.checked) {
											last = item.id;
											// Marking the moved item with -1 keeps the removal
											// loop below from matching it. The loop instead finds
											// the original entry by its id.
											item.id = -1;
											shortcuts.add(pos, item);
											for (ShortcutItem si : shortcuts) {
												if (si.id == last) {
													shortcuts.remove(si);
													break;
												}
											}
											// Advancing pos places the next checked item after
											// this one when this item came from below the drop
											// point.
											if (item.order > pos)
												pos++;
										}
									}
									// The whole list is written back at once; refreshShortcuts then
									// lets the windows refresh from the store.
									store.replaceShortcuts(getContext(), shortcuts);
									getDesktop().refreshShortcuts();
									_shortcutList.hideIndicator();
									((BaseBrowserActivity) getContext()).getActionMode().finish();
								}
							} else {
								// Files never reach this point, so a folder or other non-shortcut
								// drop pins its items at the drop position.
								addShortcuts(context, _shortcutList.getDropPosition(event.getY()));
							}
						}
						result = true;
					}
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					if (v instanceof ShortcutListView) {
						// The first location event of the drag fixes the start that the slop test
						// is measured against.
						if (_dragStartY == -1)
							_dragStartY = (int) event.getY();
						// The insert indicator appears only once the drag has moved more than
						// dragSlop. It never appears for plain files, or for a shortcut reorder
						// started in another window.
						if (context.getPendingKind() != ItemKind.File && (context.getWindowId() == getId() || context.getPendingKind() != ItemKind.Shortcut)
								&& Math.abs(_dragStartY - event.getY()) > LayoutMetrics.getInstance().dragSlop) {
							_shortcutList.showIndicator();
							_shortcutList.getDropPosition(event.getY());
						}
					}
					result = true;
					break;
			}
			return result;
		}
	};

	/**
	 * Taps on files and folders toggle selection while this window's selection mode runs, and
	 * otherwise open the item.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BaseBrowserActivity context = (BaseBrowserActivity) getContext();
			ActionMode actionMode = context.getActionMode();

			if (position == -1) return;

			// action mode is running
			if ((context.getPendingKind() == ItemKind.File || context.getPendingKind() == ItemKind.Folder) && context.getWindowId() == getId() && context.getSessionId() == 0) {
				AbsListView list = (AbsListView) parent;
				list.setItemChecked(position, !list.isItemChecked(position));
				int selCount = list.getCheckedItemCount();
				if (selCount > 0) {
					actionMode.setTitle(String.valueOf(selCount) + " Selected");
					actionMode.getMenu().findItem(R.id.action_rename).setEnabled(selCount < 2);
					actionMode.getMenu().findItem(R.id.action_properties).setEnabled(selCount < 2);
					// With at least one item checked, the first checked item decides whether Open
					// With can be used. Open With needs exactly one item, and it must not be a
					// folder.
					ProviderFile file = ((FileListAdapter) parent.getAdapter()).getCheckedItems().get(0);
					actionMode.getMenu().findItem(R.id.action_open_with).setEnabled(selCount < 2 && !file.isDirectory());
				} else {
					actionMode.finish();
				}
				return;
			}

			// normal file and folder browsing
			ProviderFile file = (ProviderFile) ((FileListAdapter) parent.getAdapter()).getItem(position);
			// A folder opens by one of three rules. On the Home view (provider -1) it starts a new
			// path. In search results the path is built from the found file's own getPath().
			// Otherwise it extends the current path.
			if (file.isDirectory()) {
				if (searchMode == SearchMode.NotSearching && _providerPath.getLast().getProviderId() == -1) {
					ProviderPath path = new ProviderPath();
					path.append(file);
					openPath(path);
				} else if (searchMode != SearchMode.NotSearching) {
					ProviderPath path = new ProviderPath(file.getPath());
					path.append(file);
					openPath(path);
				} else {
					ProviderPath path = new ProviderPath(_providerPath);
					path.append(file);
					openPath(path);
				}
			} else {
				// Files open only outside a copy or move session.
				if (context.getSessionId() == 0) {
					context.openFile(file, _providerPath, null);
				}
			}
		}
	};

	/**
	 * A long press on a file or folder checks it, stores the selection in the activity, arms a
	 * drag, and starts or updates the action mode.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final AbsListView list = (AbsListView) parent;
			final BaseBrowserActivity context = (BaseBrowserActivity) getContext();

			if (position != -1) {
				// A long press is ignored while another window owns the mode, during a copy or
				// move session, or during a shortcut selection.
				if (context.getActionMode() != null && context.getWindowId() != getId()) return true;
				if (context.getSessionId() > 0) return true;
				if (context.getPendingKind() == ItemKind.Shortcut) return true;

				final View selectedView = view;

				final FileListAdapter adapter = (FileListAdapter) list.getAdapter();
				// restore is true when the item was already checked. In that case only the drag is
				// armed and the action mode is left as it is.
				final boolean restore = list.isItemChecked(position);
				if (!list.isItemChecked(position))
					list.setItemChecked(position, true);

				// The kind is Folder unless any checked item is a file. Two folders and one file
				// give File.
				ItemKind kind = ItemKind.Folder;
				ArrayList<ProviderFile> selection = adapter.getCheckedItems();
				for (ProviderFile file : selection) {
					if (!file.isDirectory()) {
						kind = ItemKind.File;
					}
				}
				// The pending selection and state are refreshed on every long press, so drags and
				// drops see the current checked set and the source key.
				context.setPendingSelection(_provider, _providerPath.getLast(), adapter.getCheckedItems());
				context.setPendingState(kind, _providerPath.getKey(), adapter.getCheckedItems());

				// Both list view classes that setView creates must act as TouchListenerHost for
				// this cast to hold.
				final TouchListenerHost host = (TouchListenerHost) _listView;
				host.setMyTouchListener(new TouchListener() {
					@Override
					public void handleTouch(MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							View shortcutindicator = selectedView.findViewById(R.id.ShortcutImage);
							shortcutindicator.setDrawingCacheEnabled(true);
							selectedView.startDrag(null, new BitmapDragShadowBuilder(shortcutindicator), null, 0);
							host.setMyTouchListener(null);
							shortcutindicator.setDrawingCacheEnabled(false);
						} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							host.setMyTouchListener(null);
						}
					}
				});

				if (!restore) {
					ActionMode targetMode = ((BaseBrowserActivity) getContext()).getActionMode();
					if (targetMode == null) {
						SizeFormatter.playClickSound(getContext());
						context.startSupportActionMode(new ActionMode.Callback() {
							// Called when the action mode is created
							@Override
							public boolean onCreateActionMode(ActionMode mode, Menu menu) {
								// Inflate a menu resource providing context menu items
								context.setPendingSource(getId(), _providerPath);
								context.setActionMode(mode);
								if (AppPreferences.isShowButtonText(context))
									mode.getMenuInflater().inflate(R.menu.menu_context, menu);
								else
									mode.getMenuInflater().inflate(R.menu.menu_context_compact, menu);
								mode.setTitle("1 Selected");
								// On the Home view outside search, rename and open-with are
								// hidden.
								if (_providerPath.getFile(0).getProviderId() == -1 && searchMode == SearchMode.NotSearching) {
									menu.findItem(R.id.action_rename).setVisible(false);
									menu.findItem(R.id.action_open_with).setVisible(false);
								}
								// Open With is disabled when the first checked item is a folder.
								ProviderFile selFile = adapter.getCheckedItems().get(0);
								if (selFile.isDirectory())
									menu.findItem(R.id.action_open_with).setEnabled(false);
								return true;
							}

							// Called when the user selects a contextual menu item
							@Override
							public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
								FileListAdapter adapter = ((FileListAdapter) list.getAdapter());
								ArrayList<ProviderFile> selection = adapter.getCheckedItems();
								// Copy or Move turns the mode into a paste session. The session id
								// holds the menu id, the selection is stored in the activity, and
								// only Paste, Cancel and Windows stay visible, so the paste can be
								// made from any window.
								if (item.getItemId() == R.id.action_copy || item.getItemId() == R.id.action_move) {
									ActionMode actionMode = context.getActionMode();
									// The title text later selects the paste type, because Paste
									// checks whether it contains "Copy". One item gives "Copy 1
									// Selection " with a trailing space, and two give "Copy 2
									// Selections".
									if (item.getItemId() == R.id.action_copy)
										actionMode.setTitle("Copy " + String.valueOf(list.getCheckedItemCount()) + " Selection" + (list.getCheckedItemCount() > 1 ? "s" : " "));
									else
										actionMode.setTitle("Move " + String.valueOf(list.getCheckedItemCount()) + " Selection" + (list.getCheckedItemCount() > 1 ? "s" : " "));
									context.setPendingSelection(_provider, _providerPath.getLast(), selection);
									context.setSessionId(item.getItemId());
									mode.getMenu().findItem(R.id.action_copy).setVisible(false);
									mode.getMenu().findItem(R.id.action_move).setVisible(false);
									mode.getMenu().findItem(R.id.action_delete).setVisible(false);
									mode.getMenu().findItem(R.id.action_rename).setVisible(false);
									mode.getMenu().findItem(R.id.action_properties).setVisible(false);
									mode.getMenu().findItem(R.id.action_open_with).setVisible(false);
									mode.getMenu().findItem(R.id.action_paste).setVisible(true);
									mode.getMenu().findItem(R.id.action_cancel).setVisible(true);
									mode.getMenu().findItem(R.id.action_windows).setVisible(true);
									context.invalidateOptionsMenu();
									// The checks are cleared, and the selection lives on only in
									// the activity.
									_listView.clearChoices();
								} else if (item.getItemId() == R.id.action_paste) {
									// The paste goes to the active window's path. There is an
									// error when no window is active, when it has no path, or when
									// it shows Home (provider -1).
									if (getDesktop().getActiveWindowView() == null) {
										Dialogs.showError(context, "Invalid destination", null);
									} else if (((WindowView) getDesktop().getActiveWindowView()).getProviderPath() == null) {
										Dialogs.showError(context, "Invalid destination", null);
									} else {
										ProviderPath sp = ((WindowView) getDesktop().getActiveWindowView()).getProviderPath();
										if (sp == null || sp.getProviderId() == -1) {
											Dialogs.showError(context, "Invalid destination", null);
										} else {
											// Pasting into the folder recorded by
											// setPendingSource is refused.
											if (context.getSourcePath().getKey().equals(sp.getKey())) {
												Dialogs.showError(context, "The source and destination are the same", null);
											} else {
												context.setTargetPath(sp);
												// The transfer is COPY when the mode title reads
												// Copy, and MOVE otherwise.
												context.transferSelection(context.getActionMode().getTitle().toString().contains("Copy") ? TaskType.COPY : TaskType.MOVE);
												mode.finish();
											}
										}
									}
								} else if (item.getItemId() == R.id.action_delete) {
									context.confirmDelete(selection);
								} else if (item.getItemId() == R.id.action_rename) {
									// Rename works on the first checked item inside the folder
									// adapter shown by this window.
									Dialogs.showRename((BaseBrowserActivity) getContext(), ownerWindow, (FileListAdapter) _listView.getAdapter(), _providerPath, selection.get(0));
								} else if (item.getItemId() == R.id.action_cancel) {
									context.resetPendingState();
									mode.finish();
								} else if (item.getItemId() == R.id.action_windows) {
									Dialogs.showWindowList((BaseBrowserActivity) getContext());
								} else if (item.getItemId() == R.id.action_open_with) {
									// The extension is the text after the last dot, so "notes.txt"
									// gives "txt". A name without a dot gives an index of -1, and
									// the whole name is used as the extension.
									int pos = selection.get(0).getFileName().lastIndexOf(".");
									String ext = selection.get(0).getFileName().substring(pos + 1);
									String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
									Intent openwith = new Intent(android.content.Intent.ACTION_VIEW);
									openwith.setDataAndType(Uri.fromFile((new File(selection.get(0).getFileName()))), mime);
									// The intent is only used to check that some activity can
									// handle the type; OpenWithDialog opens the file.
									List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(openwith, 0);
									if (list.size() == 0) {
										Toast.makeText(context, "No application found to view file", Toast.LENGTH_LONG).show();
									} else {
										ResolveInfo ri = context.getPackageManager().resolveActivity(openwith, 0);
										// A match value of 0 from resolveActivity marks the
										// desktop's icons as dirty.
										if (ri.match == 0)
											getDesktop().setIconsDirty(true);
										new OpenWithDialog().openWith((BaseBrowserActivity) getContext(), selection.get(0), _providerPath);
									}
								} else if (item.getItemId() == R.id.action_properties) {
									new PropertiesDialog().showProperties((BaseBrowserActivity) getContext(), selection.get(0), false);
								}
								return false;
							}

							// Called when the user exits the action mode
							@Override
							public void onDestroyActionMode(ActionMode mode) {
								context.setActionMode(null);
								context.setPendingKind(null);
								context.setSessionId(0);
								list.clearChoices();
							}

							@Override
							public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
								return false;
							}
						});
					} else {
						// With a mode already running, the title and single-item actions follow
						// the count. Open With also needs the first checked item to be a file.
						targetMode.setTitle(String.valueOf(list.getCheckedItemCount()) + " Selected");
						targetMode.getMenu().findItem(R.id.action_rename).setEnabled(list.getCheckedItemCount() < 2);
						targetMode.getMenu().findItem(R.id.action_properties).setEnabled(list.getCheckedItemCount() < 2);
						targetMode.getMenu().findItem(R.id.action_open_with).setEnabled(list.getCheckedItemCount() < 2 && !adapter.getCheckedItems().get(0).isDirectory());
					}
				}
			}
			return true;
		}
	};

	/**
	 * Set on the list view and, through the folder adapter, on its rows. Rows are LinearLayouts
	 * tagged with their ProviderFile. Every event except DRAG_STARTED and DRAG_ENDED returns false
	 * during search.
	 */
	private View.OnDragListener fileDragListener = new View.OnDragListener() {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean result = false;
			final BaseBrowserActivity context = (BaseBrowserActivity) getContext();
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					// Shortcut reorders are never accepted by the file list.
					if (context.getPendingKind() != ItemKind.Shortcut)
						result = event.getLocalState() == null;
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					// The list only shows a "to folder" toast when it is not searching and not on
					// Home, when no folder row is targeted, and when the view is the list itself.
					// The current folder must also not be one of the dragged items.
					if (searchMode != SearchMode.NotSearching) return false;
					if (context.getPendingKind() == ItemKind.Shortcut) return false;
					if (_providerPath.getProviderId() == -1) return false;
					if (_dropTargetView != null) return false;
					if (!(v instanceof AbsListView)) return false;
					for (ProviderFile file : context.getPendingFiles()) {
						if (_providerPath.getKey().equals(file.isRoot() ? file.getProviderId() + ":" + file.getUniqueId() : file.getKey()))
							return false;
					}
					if (_providerPath.getLast().getDisplayName() != null) {
						getDesktop().getRomaToast().showMessage(context.getDragActionName() + " to " + _providerPath.getLast().getDisplayName());
					}
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					getDesktop().getRomaToast().hide();
					break;
				case DragEvent.ACTION_DROP:
					// A drop does nothing unless an action mode is running; it still reports the
					// drop as handled.
					if (searchMode != SearchMode.NotSearching) return false;
					ActionMode actionMode = ((BaseBrowserActivity) getContext()).getActionMode();
					if (actionMode != null) {
						// For a drop on a highlighted folder, the folder's key plus "/" and its
						// name is compared with the dragged items. Dropping a folder onto itself
						// is then handled without a transfer; otherwise the target is the current
						// path extended by the folder.
						if (_dropTargetView != null) {
							ProviderFile tag = (ProviderFile) v.getTag();
							String key = tag.isRoot() ? tag.getProviderId() + ":" + tag.getUniqueId() : tag.getKey();
							if (tag.isDirectory()) {
								key += "/" + tag.getFileName();
							}
							for (ProviderFile file : context.getPendingFiles()) {
								if (key.equals(file.isRoot() ? file.getProviderId() + ":" + file.getUniqueId() : file.getKey()))
									return true;
							}
							ProviderPath path = new ProviderPath(_providerPath);
							path.append((ProviderFile) v.getTag());
							context.setTargetPath(path);
							context.transferSelection(context.getDragAction());
							v.setBackgroundResource(R.drawable.listview_selector);
							actionMode.finish();
							return true;
						}
						// A drop on the list background targets the current folder. It is refused
						// when that folder is being dragged, and no transfer starts when it is the
						// source folder, so the mode stays open.
						for (ProviderFile file : context.getPendingFiles()) {
							if (_providerPath.getKey().equals(file.isRoot() ? file.getProviderId() + ":" + file.getUniqueId() : file.getKey()))
								return false;
						}
						if (_providerPath.getLast().getDisplayName() != null && _providerPath.getProviderId() != -1) {
							context.setTargetPath(_providerPath);
							if (!_providerPath.getKey().equals(context.getSourceKey())) {
								context.transferSelection(context.getDragAction());
								actionMode.finish();
							}
						}
					}
					result = true;
					break;
				// Leaving a row clears the target and undoes the highlight, unless the row's file
				// is selected.
				case DragEvent.ACTION_DRAG_EXITED:
					if (searchMode != SearchMode.NotSearching) return false;
					_dropTargetView = null;
					if (v instanceof LinearLayout) {
						ProviderFile tag = (ProviderFile) v.getTag();
						if (tag.isDirectory() && !tag.isSelected())
							v.setBackgroundResource(R.drawable.listview_selector);
						getDesktop().getRomaToast().hide();
					} else if (v instanceof AbsListView) {
						getDesktop().getRomaToast().hide();
					}
					result = true;
					break;
				// Entering a folder row highlights it as the target, unless the row is a dragged
				// item or shares a provider and full path with one.
				case DragEvent.ACTION_DRAG_ENTERED:
					if (searchMode != SearchMode.NotSearching) return false;
					_dropTargetView = null;
					if (context.getPendingKind() == ItemKind.Shortcut) return false;
					if (v instanceof LinearLayout) {
						boolean isPending = false;

						ProviderFile tag = (ProviderFile) v.getTag();
						if (tag.isDirectory()) {
							// A non-root folder with key K and name "Pics" gives "K/Pics", the
							// form compared with the keys of dragged items.
							String key = tag.isRoot() ? tag.getProviderId() + ":" + tag.getUniqueId() : tag.getKey();
							if (tag.isDirectory()) {
								key += "/" + tag.getFileName();
							}

							for (ProviderFile file : context.getPendingFiles()) {
								if (key.equals(file.isRoot() ? file.getProviderId() + ":" + file.getUniqueId() : file.getKey())) {
									// A folder that is itself being dragged still becomes the
									// target, but without a highlight, so the drop is absorbed
									// without a transfer.
									_dropTargetView = v;
									isPending = true;
									break;
								}
							}

							if (!isPending) {
								for (ProviderFile file : context.getPendingFiles()) {
									if (file.getProviderId() == tag.getProviderId()) {
										if (tag.getFullPath().equals(file.getFullPath())) {
											isPending = true;
											break;
										}
									}
								}

								if (!isPending) {
									_dropTargetView = v;
									v.setBackgroundColor(getResources().getColor(R.color.hover_highlight));
									getDesktop().getRomaToast().showMessage(context.getDragActionName() + " to " + tag.getDisplayName());
								}
							}
						}
					}
					result = true;
					break;
			}
			return result;
		}
	};

	/**
	 * Bound to the thread that builds the view. Search callbacks, broadcast handlers and
	 * exitSearch post their adapter and view work through it.
	 */
	private Handler _handler = new Handler();
	private SearchMode searchMode = SearchMode.NotSearching;

	/**
	 * Lets the anonymous listeners pass this window to showRename.
	 */
	private WindowView ownerWindow = this;

	/**
	 * Child views are looked up later, in onAttachedToWindow, and not here.
	 */
	public WindowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		hasMaximize = true;
		hasMenu = true;
		setWindowType(WindowListMode.Window);
	}

	/**
	 * Searches the current provider and path for text, with the hidden-files flag. Results come in
	 * off the main thread and are posted into whatever adapter the list shows.
	 */
	private void startSearch(final String text) {
		_searchCancelled = false;
		_searchTask = new SearchManager();
		_searchTask.setListener(new ProviderSearchTask.SearchCallback() {
			@Override
			public void onTaskFinished() {
			}

			@Override
			public void onResultFound(final ProviderFile file) {
				// A result that arrives after a cancel is dropped before it is posted.
				if (_searchCancelled) return;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.WindowMessage).setVisibility(GONE);
						synchronized (_searchLock) {
							((FileListAdapter) _listView.getAdapter()).addItem(file);
							FileSorter.sortFileList(((FileListAdapter) _listView.getAdapter()), _sortField, _sortOrder);
						}
					}
				});
			}

			@Override
			public void onSearchComplete() {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						if (!_searchCancelled) {
							// Clearing the task leaves cancelSearch nothing to cancel after a
							// normal finish.
							_searchTask = null;
							// No results for a non-empty query shows the message. requestLayout is
							// needed because layoutTitleBar places the message only while it is
							// visible.
							if (_listView.getAdapter().getCount() == 0 && !_searchQuery.equals("")) {
								findViewById(R.id.WindowMessage).setVisibility(VISIBLE);
								requestLayout();
							}
							setLoading(false);
						}
					}
				});
			}
		});
		_searchTask.search(getContext(), _provider, _providerPath, text, _showHiddenFiles);
	}

	/**
	 * Keeps the search results up to date for changes broadcast with this window's id. A copied,
	 * created or moved-in file whose name contains the search text, ignoring case, is added or
	 * updated; a deleted or moved-out file is removed. Outside search nothing changes.
	 */
	private void handleSearchTask(final TaskType action, final ProviderFile file) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				FileListAdapter adapter = (FileListAdapter) _listView.getAdapter();
				switch (action) {
					case COPY:
					case CREATE_DIRECTORY:
					case MOVE_TO: {
						if (searchMode != SearchMode.NotSearching && file.getFileName().toLowerCase().contains(getSearchText().toLowerCase())) {
							adapter.addOrUpdateItem(file);
							adapter.notifyDataSetChanged();
						}
						break;
					}
					case DELETE:
					case MOVE_FROM: {
						if (searchMode != SearchMode.NotSearching) {
							adapter.removeItem(file);
							adapter.notifyDataSetChanged();
						}
						break;
					}
				}
			}
		});
	}

	/**
	 * Inserts one shortcut per dragged file at pos, keeping their order, and writes the whole list
	 * back. Two files dropped at pos 2 land at 2 and 3. Root files get a path holding only
	 * themselves, and other files extend the current path.
	 */
	private void addShortcuts(BaseBrowserActivity context, int pos) {
		// Add the dragged files as shortcuts at the drop position
		ArrayList<ProviderFile> fileList = context.getPendingFiles();
		if (fileList != null) {
			ShortcutStore store = new ShortcutStore();
			ArrayList<ShortcutItem> shortcuts = store.getShortcuts(getContext());
			int newPos = pos;
			for (ProviderFile file : fileList) {
				ProviderPath path;
				if (file.isRoot())
					path = new ProviderPath();
				else
					path = new ProviderPath(_providerPath);
				path.append(file);
				ShortcutItem item = new ShortcutItem();
				item.providerType = file.getProviderId();
				item.label = file.getDisplayName();
				// The uri is Gson JSON of the path, the same form the click handler decodes.
				item.uri = new Gson().toJson(path);
				shortcuts.add(newPos, item);
				newPos++;
			}

			store.replaceShortcuts(getContext(), shortcuts);
			getDesktop().refreshShortcuts();
		}
		// The indicator is hidden and the action mode ended even when no files are pending.
		_shortcutList.hideIndicator();
		((BaseBrowserActivity) getContext()).getActionMode().finish();
	}

	/**
	 * Sorts the list on screen and, when that is the results list, the folder adapter too, so
	 * leaving search shows the new order. It then saves the new sort with the other settings.
	 */
	private void applySort(SortField field, SortOrder order) {
		_sortField = field;
		_sortOrder = order;
		synchronized (_listLock) {
			FileSorter.sortFileList(((FileListAdapter) _listView.getAdapter()), _sortField, _sortOrder);
			if (_listView.getAdapter() != _listAdapter)
				FileSorter.sortFileList(_listAdapter, _sortField, _sortOrder);
		}
		new WindowStore().updateWindowSettings(getContext(), getId(), _viewStyle, field, order, _shortcutsStyle, _showShortcuts, _showHiddenFiles, _showExtensions, _showThumbnails);
	}

	/**
	 * Outside search, the window's own view mode is changed and saved. In search, only the
	 * app-wide search view preference changes, so the folder view keeps its mode.
	 */
	private void changeViewStyle(ViewMode type) {
		if (searchMode == SearchMode.NotSearching) {
			_viewStyle = type;
			new WindowStore().updateWindowSettings(getContext(), getId(), type, _sortField, _sortOrder, _shortcutsStyle, _showShortcuts, _showHiddenFiles, _showExtensions, _showThumbnails);
		} else {
			AppPreferences.setSearchViewType(getContext(), type);
		}
		setView(type);
		requestLayout();
	}

	/**
	 * Applies a provider broadcast to the folder list. Only files whose parent equals the shown
	 * path string count, and a null file changes nothing. The adapter is redrawn after every
	 * broadcast, including ignored ones.
	 */
	private void handleTaskChange(final TaskType action, final ProviderFile file) {

		_handler.post(new Runnable() {
			@Override
			public void run() {
				boolean sortList = false;
				synchronized (_listLock) {
					if (file != null && file.getParent().equals(_providerPath.toPathString())) {
						switch (action) {
							case UPDATE: {
								_listAdapter.updateByName(file);
								break;
							}
							case COPY:
							case CREATE_DIRECTORY:
							case MOVE_TO: {
								// Hidden files are added only while hidden files are shown.
								if (!file.isHidden() || _showHiddenFiles) {
									_listAdapter.addOrUpdateItem(file);
									sortList = true;
								}
								break;
							}
							case DELETE:
							case MOVE_FROM: {
								_listAdapter.removeItem(file);
								break;
							}
							// REFRESH only starts refreshProviderState; the list itself is left as
							// it is.
							case REFRESH: {
								refreshProviderState();
								break;
							}
						}
					}
					// Only additions re-sort the list, since updates and removals keep the
					// existing order.
					if (sortList) {
						FileSorter.sortFileList(_listAdapter, _sortField, _sortOrder);
					}
					_listAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Sets every saved setting without writing anything back, then builds the list view.
	 * onAttachedToWindow creates the folder adapter with _viewStyle, so this must run before
	 * attachment for the adapter to get the saved mode.
	 */
	public void restoreState(ViewMode viewStyle, SortField sortField, SortOrder sortOrder, PanelState shortcutsStyle, boolean shortcuts, boolean hiddenFiles, boolean showExtensions, boolean showThumbnails) {
		_viewStyle = viewStyle;
		_sortField = sortField;
		_sortOrder = sortOrder;
		_shortcutsStyle = shortcutsStyle;
		_showShortcuts = shortcuts;
		_showHiddenFiles = hiddenFiles;
		_showExtensions = showExtensions;
		_showThumbnails = showThumbnails;
		setView(viewStyle);
	}

	/**
	 * The redraw covers the list on screen and, during search, the hidden folder adapter too.
	 */
	private void toggleExtensions() {
		_showExtensions = !_showExtensions;
		((FileListAdapter) _listView.getAdapter()).notifyDataSetChanged();
		if (searchMode != SearchMode.NotSearching) {
			_listAdapter.notifyDataSetChanged();
		}
		new WindowStore().updateWindowSettings(getContext(), getId(), _viewStyle, _sortField, _sortOrder, _shortcutsStyle, _showShortcuts, _showHiddenFiles, _showExtensions, _showThumbnails);
	}

	private void toggleThumbnails() {
		_showThumbnails = !_showThumbnails;
		((FileListAdapter) _listView.getAdapter()).notifyDataSetChanged();
		if (searchMode != SearchMode.NotSearching) {
			_listAdapter.notifyDataSetChanged();
		}
		new WindowStore().updateWindowSettings(getContext(), getId(), _viewStyle, _sortField, _sortOrder, _shortcutsStyle, _showShortcuts, _showHiddenFiles, _showExtensions, _showThumbnails);
	}

	/**
	 * Outside search, only folders on the providers named internal or external are reloaded.
	 * During search the query is re-run through the text listener, which clears the results and
	 * schedules a new search that uses the new flag.
	 */
	private void toggleHiddenFiles() {
		_showHiddenFiles = !_showHiddenFiles;
		String providerName = ProviderList.getInstance().getProviderById(_providerPath.getProviderId()).getDisplayName();
		if (searchMode == SearchMode.NotSearching) {
			if ((providerName.equals("internal") || providerName.equals("external")) && searchMode == SearchMode.NotSearching)
				openPath(_providerPath);
		} else {
			_searchTextListener.onTextChange(_searchQuery);
		}
		new WindowStore().updateWindowSettings(getContext(), getId(), _viewStyle, _sortField, _sortOrder, _shortcutsStyle, _showShortcuts, _showHiddenFiles, _showExtensions, _showThumbnails);
	}

	/**
	 * The flag is set even when no task is running, so late callbacks from any earlier search are
	 * dropped.
	 */
	private void cancelSearch() {
		_searchCancelled = true;
		if (_searchTask != null && _searchTask.isRunning())
			_searchTask.cancel();
	}

	/**
	 * Debounces typing. If "a" comes at 0 ms and "b" at 300 ms, the deadline moves to 800 ms, and
	 * the one waiting thread wakes in 50 ms steps and searches "ab" once.
	 */
	private void scheduleSearch() {
		_searchDeadline = Calendar.getInstance().getTimeInMillis() + 500;
		if (!_searchPending) {
			// Set before the thread starts, so keys that come before it runs start no second one.
			_searchPending = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (Calendar.getInstance().getTimeInMillis() < _searchDeadline) {
						try {
							Thread.sleep(50);
						} catch (Exception ex) {
						}
					}
					_searchPending = false;
					// A search starts only if search mode is still Results, so closing search
					// during the wait starts nothing.
					if (searchMode == SearchMode.Results && _searchQuery.length() > 0)
						startSearch(_searchQuery);
				}
			}).start();
		}
	}

	/**
	 * Leaves search. It sets the mode, stops the running search, ends this window's action mode
	 * and closes the navigator's search box.
	 */
	private void exitSearch() {
		BaseBrowserActivity context = (BaseBrowserActivity) getContext();
		setSearchMode(SearchMode.NotSearching);
		cancelSearch();
		ActionMode actionMode = ((BaseBrowserActivity) getContext()).getActionMode();
		if (actionMode != null && context.getWindowId() == getId())
			actionMode.finish();
		((NavigatorView) findViewById(R.id.WindowNavigator)).closeSearch();
		// Restoring the folder view and adapter is posted, so it runs on the main thread after any
		// runnables the search has already queued.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				setView(_viewStyle);
				_listAdapter.setViewMode(_viewStyle);
				_listView.setAdapter(_listAdapter);
				requestLayout();
			}
		});
	}

	private void resetNavigator() {
		((NavigatorView) findViewById(R.id.WindowNavigator)).cancelSearch();
	}

	public void setSearchMode(final SearchMode mode) {
		this.searchMode = mode;
	}

	/**
	 * Replaces the list view with a grid for the icon modes or a list for list and detail. It
	 * keeps the current adapter and attaches the three listeners again; the new view is added as
	 * the last child.
	 */
	private void setView(final ViewMode viewStyle) {
		FileListAdapter adapter = null;
		if (_listView != null) {
			adapter = (FileListAdapter) _listView.getAdapter();
			removeView(_listView);
		}
		switch (viewStyle) {
			case Icon:
			case IconLarge:
				_listView = new FileGridView(getContext());
				break;
			case List:
			case Detail:
				_listView = new FileListView(getContext());
				break;
		}

		_listView.setOnDragListener(fileDragListener);
		_listView.setOnItemClickListener(itemClickListener);
		_listView.setOnItemLongClickListener(itemLongClickListener);
		_listView.setBackgroundColor(Color.WHITE);
		if (adapter != null) {
			_listView.setAdapter(adapter);
			adapter.setViewMode(viewStyle);
		}
		addView(_listView);
	}

	/**
	 * Stores the bounds last set through setWindowPosition.
	 */
	@Override
	public void onDragFinished() {
		new WindowStore().updateWindowBounds(getContext(), getId(), getWindowPosition());
	}

	/**
	 * Lays out from the top down: the navigator under the title bar, the shortcut panel down the
	 * left, the list to its right, the no-results message over the top of the list, and the
	 * progress strip just above the list. A maximized window has no title bar, padding or
	 * background.
	 */
	@Override
	protected void layoutTitleBar(int l, int t, int r, int b) {
		int titleHeight = 0;
		int padding = 0;
		int shortcutsWidth = 0;

		LayoutMetrics metrics = LayoutMetrics.getInstance();

		if (!getDesktop().getIsMaximized()) {
			titleHeight = (int)getResources().getDimension(R.dimen.window_titlebar_height);
			padding = metrics.windowPadding;

			_shortcutList.setIsMaximized(false);
			setBackgroundResource(R.drawable.background);
		} else {
			_shortcutList.setIsMaximized(true);
			setBackgroundResource(0);
			setPadding(0, 0, 0, 0);
		}

		View navigator = findViewById(R.id.WindowNavigator);
		navigator.measure(
				MeasureSpec.makeMeasureSpec(getWidth() - (padding * 2), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int)getResources().getDimension(R.dimen.window_navigator_height), MeasureSpec.EXACTLY));
		navigator.layout(
				padding,
				padding + titleHeight,
				navigator.getMeasuredWidth() + padding,
				navigator.getMeasuredHeight() + titleHeight + padding);

		// The top edge for the panel, list and message.
		int top = padding + titleHeight + navigator.getMeasuredHeight();

		View shortcuts = findViewById(R.id.WindowShortcuts);
		if (_showShortcuts) {
			shortcuts.setVisibility(VISIBLE);
			// The open panel uses shortcutPanelWidth as its width; the collapsed panel is 46 dp scaled
			// by fontScale. If 46 dp is 92 px and fontScale is 1.15, the width is 105 (105.8
			// truncated).
			if (_shortcutsStyle == PanelState.Open)
				shortcuts.measure(MeasureSpec.makeMeasureSpec(metrics.shortcutPanelWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t - top - padding, MeasureSpec.EXACTLY));
			else
				shortcuts.measure(MeasureSpec.makeMeasureSpec((int) ((metrics.dpToPixels(getContext(), 46) * metrics.fontScale)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t - top - padding, MeasureSpec.EXACTLY));
			shortcutsWidth = shortcuts.getMeasuredWidth();
			shortcuts.layout(padding, top, padding + shortcutsWidth, top + shortcuts.getMeasuredHeight());
		} else {
			shortcuts.setVisibility(GONE);
		}

		// The list takes the width left over. A 1000 px window with a 105 px panel and 8 px
		// padding gives 1000 - 105 - 16 = 879.
		int width = getWidth() - shortcutsWidth - (padding * 2);

		// In any other search mode, the list keeps its last layout.
		if (searchMode == SearchMode.NotSearching || searchMode == SearchMode.Results) {
			_listView.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((b - t - top - padding), MeasureSpec.EXACTLY));
			// updateWindowMetrics reads the measured width, so it runs between measure and layout.
			updateWindowMetrics();
			_listView.layout(
					padding + shortcutsWidth,
					top,
					padding + shortcutsWidth + _listView.getMeasuredWidth(),
					top + _listView.getMeasuredHeight());
		}

		// The message matches the list's width and is at most 60 dp tall.
		View view = findViewById(R.id.WindowMessage);
		if (view.getVisibility() == View.VISIBLE) {
			view.measure(
					MeasureSpec.makeMeasureSpec(_listView.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(metrics.dpToPixels(getContext(), 60), MeasureSpec.AT_MOST));
			view.layout(
					padding + shortcutsWidth,
					top,
					padding + shortcutsWidth + view.getMeasuredWidth(),
					top + view.getMeasuredHeight());
			view.bringToFront();
		}


		View progress = findViewById(R.id.TaskProgress);
		// The bar is a 4 dp strip ending at top and inset 1 dp on each side. With 2 px per dp and
		// top at 200 px, it covers y 192 to 200.
		progress.layout(LayoutMetrics.getInstance().dpToPixels(getContext(), 1), top - LayoutMetrics.getInstance().dpToPixels(getContext(), 4), getWidth() - LayoutMetrics.getInstance().dpToPixels(getContext(), 1), top);

	}



	/**
	 * Opens a path in this window. It returns early with a toast when the provider is missing or
	 * not mounted, and hands off to the activity when storage access is needed. Otherwise it
	 * starts a background listing whose result switches the window to the new path.
	 */
	public void openPath(final ProviderPath providerPath) {
		final BaseBrowserActivity context = (BaseBrowserActivity) getContext();

		// The first call records the path and provider at once, so the rest of the window has a
		// path before any listing has finished.
		if (_providerPath == null) {
			_provider = ProviderList.getInstance().getProviderById(providerPath.getProviderId());
			_providerPath = providerPath;
			setTitle(_providerPath.getLast().getDisplayName());
		}

		IProvider provider = ProviderList.getInstance().getProviderById(providerPath.getProviderId());

		if (provider == null) {
			TaskManager.getInstance().logEvent("error_provider_not_found");
			Toast.makeText(getContext(), "Path not found", Toast.LENGTH_LONG).show();
			return;
		}

		if (!provider.getAccount().Mounted) {
			Toast.makeText(getContext(), "Storage is not currently mounted", Toast.LENGTH_LONG).show();
			return;
		}

		if(provider instanceof AndroidProvider) {
			int res = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
			if(res == PackageManager.PERMISSION_DENIED) {
				String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
				// The activity keeps this runnable so the same path can be opened again once
				// permission is granted.
				context.setPendingStorageOpen(new Runnable() {
					@Override
					public void run() {
						openPath(providerPath);
					}
				});
				ActivityCompat.requestPermissions((Activity)getContext(), permissions, 2222);
				return;
			}
		}

		// An external provider that needs permission hands the path to the activity's tree picker
		// for this window.
		if (provider.getDisplayName().equals("external") && ((ExternalProvider)provider).needsPermission(getContext())) {
			context.openTreeForWindow(this, providerPath);
			return;
		}

		// Navigation ends this window's selection mode, but not a copy or move session.
		if (context.getActionMode() != null && context.getWindowId() == getId() && context.getSessionId() == 0)
			context.getActionMode().finish();
		setLoading(true);
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
			loadTask.cancel(true);
		// The collector is moved to the new path's key before the listing starts, so changes made
		// while it runs are kept.
		pendingIntents = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_intentCollector);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(_intentCollector, new IntentFilter(providerPath.getKey()));
		loadTask = new FileListTask();
		loadTask.setContext(getContext());
		loadTask.setPath(providerPath);
		loadTask.setWindow(this);
		loadTask.setHandler(_handler);
		loadTask.executeOnExecutor(Executors.newCachedThreadPool());
		loadTask.setListener(new FileListTask.LoadListener() {
			@Override
			public void onResult(ArrayList<ProviderFile> files) {
				// Hold the list lock while the adapter is refilled and sorted
				synchronized (_listLock) {
					// Receivers and the watcher of the old path are released before the new path
					// is registered, and the collector stops because the receivers now cover the
					// path.
					if (_providerPath != null) {
						WatcherRegistry.getInstance().releaseWatch(getContext(), _providerPath);
						LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_providerNotifyReceiver);
						LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_windowTaskReceiver);
						LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_intentCollector);
					}

					_provider = ProviderList.getInstance().getProviderById(providerPath.getProviderId());
					_providerPath = providerPath;

					LocalBroadcastManager.getInstance(getContext()).registerReceiver(_providerNotifyReceiver, new IntentFilter("Provider" + _provider.getProviderId() + "Notify"));
					LocalBroadcastManager.getInstance(getContext()).registerReceiver(_windowTaskReceiver, new IntentFilter(_providerPath.getKey()));

					WatcherRegistry.getInstance().startWatching(getContext(), _provider, _providerPath);
					_listAdapter.clear();
					// A null result leaves the folder empty.
					if (files != null)
						_listAdapter.addItems(files);
					// Check for file changes during listing
					for (Intent intent : pendingIntents) {
						final TaskType action = (TaskType) intent.getSerializableExtra("Action");
						ProviderFile file = intent.getParcelableExtra("File");
						// Deletes and moves out remove the file; copies, creations and moves in
						// add or update it; other actions are skipped.
						if (action == TaskType.DELETE || action == TaskType.MOVE_FROM)
							_listAdapter.removeItem(file);
						else if (action == TaskType.COPY || action == TaskType.CREATE_DIRECTORY || action == TaskType.MOVE_TO)
							_listAdapter.addOrUpdateItem(file);
					}
					pendingIntents.clear();

					FileSorter.sortFileList(_listAdapter, _sortField, _sortOrder);
				}

				// Provider -1 is shown with the title Home.
				if (_providerPath.getProviderId() == -1)
					setTitle("Home");
				else
					setTitle(_providerPath.getLast().getDisplayName());

				((ImageButton) findViewById(R.id.WindowSource)).setImageResource(_provider.getIconRes());
				// The source button carries the path's first file as its tag.
				findViewById(R.id.WindowSource).setTag(_providerPath.getFile(0));

				((NavigatorView) findViewById(R.id.WindowNavigator)).showPath(_providerPath);
				_listView.setAdapter(_listAdapter);
				_listView.setTag(_providerPath);
				_listAdapter.setDragListener(fileDragListener);
				_listView.setOnItemLongClickListener(itemLongClickListener);
				getDesktop().updateWindowPath(getId(), _provider.getProviderId(), _providerPath);
				// Going to a folder ends any search and resets the navigator.
				if (searchMode != SearchMode.NotSearching) {
					resetNavigator();
					setSearchMode(SearchMode.NotSearching);
				}

				// A path that carries search text opens the search box again with that text.
				if (providerPath != null && providerPath.getSearchText() != null && !providerPath.getSearchText().equals("")) {
					NavigatorView quickbar = (NavigatorView) findViewById(R.id.WindowNavigator);
					quickbar.openSearch();
					quickbar.setSearchText(providerPath.getSearchText());
				}

				setLoading(false);
			}
		});
	}

	/**
	 * Saves the panel style and lays out both the window and the navigator again.
	 */
	public void setShortcutsStyle(final PanelState style) {
		_shortcutsStyle = style;
		_shortcutList.setStyle(style);
		requestLayout();
		((NavigatorView) findViewById(R.id.WindowNavigator)).requestLayout();
		new WindowStore().updateWindowSettings(getContext(), getId(), this._viewStyle, _sortField, _sortOrder, style, _showShortcuts, _showHiddenFiles, _showExtensions, _showThumbnails);
	}

	/**
	 * Builds the window menu. New Folder appears only for a real folder, outside search, when
	 * nothing is loading, and that choice shifts the indices of the View, Sort and Options items.
	 */
	public void showWindowMenu(boolean maximized) {
		LayoutMetrics metrics = LayoutMetrics.getInstance();

		int viewStyle, sortOrder, options, loading;
		loading = 0;

		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
			loading = 1;

		// With New Folder present, View, Sort and Options are at 1, 2 and 3. Without it, on Home,
		// during search or while loading, they are at 0, 1 and 2.
		viewStyle = _providerPath.getProviderId() != -1 && searchMode == SearchMode.NotSearching && loading == 0 ? 1 : 0;
		sortOrder = _providerPath.getProviderId() != -1 && searchMode == SearchMode.NotSearching && loading == 0 ? 2 : 1;
		options = _providerPath.getProviderId() != -1 && searchMode == SearchMode.NotSearching && loading == 0 ? 3 : 2;

		// Menu entries: New Folder, View, Sort, Options, and Restore and Close when maximized
		CascadingMenu menuPopup = getDesktop().getMenuPopup();
		MenuAdapter adapter = menuPopup.getAdapter();
		adapter.clear();
		if (_providerPath.getProviderId() != -1 && searchMode == SearchMode.NotSearching && loading == 0) {
			adapter.add(new PopupMenuItem(R.id.menu_new_folder, "New Folder"));
		}
		adapter.add(new PopupMenuItem(R.id.menu_view, "View"));
		adapter.add(new PopupMenuItem(R.id.menu_sort, "Sort"));
		adapter.add(new PopupMenuItem(R.id.menu_options, "Options"));
		if (maximized) {
			adapter.add(new PopupMenuItem(R.id.menu_restore, "Restore"));
			adapter.add(new PopupMenuItem(R.id.menu_close, "Close"));
		}

		WindowView window = this;

		// The checked view mode is the window's own, or the search preference while searching.
		ViewMode currentView = searchMode == SearchMode.NotSearching ? _viewStyle : AppPreferences.getSearchViewType(getContext());

		((PopupMenuItem) adapter.getItem(viewStyle)).submenu = new MenuAdapter(getContext(), 0);
		((PopupMenuItem) adapter.getItem(viewStyle)).submenu.add(new PopupMenuItem(R.id.menu_view_icons, "Small Icons", 2, currentView == ViewMode.Icon));
		((PopupMenuItem) adapter.getItem(viewStyle)).submenu.add(new PopupMenuItem(R.id.menu_view_icons_large, "Large Icons", 2, currentView == ViewMode.IconLarge));
		((PopupMenuItem) adapter.getItem(viewStyle)).submenu.add(new PopupMenuItem(R.id.menu_view_list, "List", 2, currentView == ViewMode.List));
		((PopupMenuItem) adapter.getItem(viewStyle)).submenu.add(new PopupMenuItem(R.id.menu_view_details, "Details", 2, currentView == ViewMode.Detail));

		((PopupMenuItem) adapter.getItem(sortOrder)).submenu = new MenuAdapter(getContext(), 0);
		((PopupMenuItem) adapter.getItem(sortOrder)).submenu.add(new PopupMenuItem(R.id.menu_sort_name, "Name", 2, _sortField == SortField.Name));
		((PopupMenuItem) adapter.getItem(sortOrder)).submenu.add(new PopupMenuItem(R.id.menu_sort_date, "Date", 2, _sortField == SortField.Date));
		((PopupMenuItem) adapter.getItem(sortOrder)).submenu.add(new PopupMenuItem(R.id.menu_sort_size, "Size", 2, _sortField == SortField.Size));
		((PopupMenuItem) adapter.getItem(sortOrder)).submenu.add(new PopupMenuItem());
		((PopupMenuItem) adapter.getItem(sortOrder)).submenu.add(new PopupMenuItem(R.id.menu_sort_ascending, "Ascending", 2, _sortOrder == SortOrder.Ascending));
		((PopupMenuItem) adapter.getItem(sortOrder)).submenu.add(new PopupMenuItem(R.id.menu_sort_descending, "Descending", 2, _sortOrder == SortOrder.Descending));

		((PopupMenuItem) adapter.getItem(options)).submenu = new MenuAdapter(getContext(), 0);
		((PopupMenuItem) adapter.getItem(options)).submenu.add(new PopupMenuItem(R.id.menu_extensions, "Extensions", 3, _showExtensions));
		((PopupMenuItem) adapter.getItem(options)).submenu.add(new PopupMenuItem(R.id.menu_thumbnails, "Thumbnails", 3, _showThumbnails));
		((PopupMenuItem) adapter.getItem(options)).submenu.add(new PopupMenuItem(R.id.menu_hidden_files, "Hidden Files", 3, _showHiddenFiles));
		((PopupMenuItem) adapter.getItem(options)).submenu.add(new PopupMenuItem(R.id.menu_shortcuts, "Shortcuts", 3, _showShortcuts));


		// Items are matched by the id their PopupMenuItem was given above.
		menuPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (id == R.id.menu_new_folder) {
				Dialogs.showNewFolder((BaseBrowserActivity) getContext(), _provider, _providerPath);
			} else if (id == R.id.menu_view_icons) {
				changeViewStyle(ViewMode.Icon);
			} else if (id == R.id.menu_view_icons_large) {
				changeViewStyle(ViewMode.IconLarge);
			} else if (id == R.id.menu_view_list) {
				changeViewStyle(ViewMode.List);
			} else if (id == R.id.menu_view_details) {
				changeViewStyle(ViewMode.Detail);
			} else if (id == R.id.menu_sort_name) {
				applySort(SortField.Name, _sortOrder);
			} else if (id == R.id.menu_sort_date) {
				applySort(SortField.Date, _sortOrder);
			} else if (id == R.id.menu_sort_size) {
				applySort(SortField.Size, _sortOrder);
			} else if (id == R.id.menu_sort_ascending) {
				applySort(_sortField, SortOrder.Ascending);
			} else if (id == R.id.menu_sort_descending) {
				applySort(_sortField, SortOrder.Descending);
			} else if (id == R.id.menu_extensions) {
				toggleExtensions();
			} else if (id == R.id.menu_thumbnails) {
				toggleThumbnails();
			} else if (id == R.id.menu_hidden_files) {
				toggleHiddenFiles();
			} else if (id == R.id.menu_shortcuts) {
				setShortcutsVisible(!_showShortcuts);
			} else if (id == R.id.menu_restore) {
				getDesktop().setMaximized(0, false);
			} else if (id == R.id.menu_close) {
				getDesktop().closeWindow(window);

			}

			}
		});

		// A maximized window's menu sits at a fixed offset. Otherwise it is placed from the
		// window's position relative to the desktop, plus padding and title bar, with the dp
		// nudges scaled by fontScale.
		if (maximized) {
			getDesktop().showMenuAt(metrics.dpToPixels(getContext(), 10), metrics.paddingMedium - metrics.dpToPixels(getContext(), 8));
		} else {
			int[] deskCoord = new int[2];
			int[] wndCoord = new int[2];
			getDesktop().getLocationOnScreen(deskCoord);
			getLocationOnScreen(wndCoord);
			getDesktop().showMenuAt(
					wndCoord[0] - deskCoord[0] + metrics.windowPadding + (int) (metrics.dpToPixels(getContext(), 8) * metrics.fontScale),
					wndCoord[1] + metrics.windowPadding - deskCoord[1] + (int) getResources().getDimension(R.dimen.window_titlebar_height) - (int) (metrics.dpToPixels(getContext(), 4) * metrics.fontScale));
		}
	}

	public void refresh() {
		ensureProviderMounted();
	}

	@Override
	public void setWindowPosition(final int l, final int t, final int r, final int b) {
		_windowRect = new Rect(l, t, r, b);
	}


	/**
	 * While loading, the progress bar and cancel button show and refresh hides; otherwise it is
	 * the reverse.
	 */
	public void setLoading(final boolean loading) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.TaskProgress);
		progress.setVisibility(loading ? VISIBLE : GONE);
		findViewById(R.id.WindowRefresh).setVisibility(loading ? GONE : VISIBLE);
		findViewById(R.id.WindowCancel).setVisibility(loading ? VISIBLE : GONE);
	}

	/**
	 * Falls back to the internal path when the provider has gone or is no longer mounted. Any
	 * exception is swallowed, including the one thrown while _provider is still null before the
	 * first openPath.
	 */
	public void ensureProviderMounted() {
		try {
			IProvider provider = ProviderList.getInstance().getProviderById(_provider.getProviderId());
			if (provider == null || !provider.getAccount().Mounted)
				openPath(ProviderPath.createInternalPath(getContext()));
		} catch (Exception ex) {
		}
	}

	private void setShortcutsVisible(boolean visible) {
		_showShortcuts = visible;
		new WindowStore().updateWindowSettings(getContext(), getId(), _viewStyle, _sortField, _sortOrder, _shortcutsStyle, _showShortcuts, _showHiddenFiles, _showExtensions, _showThumbnails);
		requestLayout();
		((NavigatorView) findViewById(R.id.WindowNavigator)).requestLayout();
	}

	/**
	 * Column widths come from the measured list width and sample text at 14 sp. With a 1000 px
	 * list and "00/00/0000" measuring 100 px, dateWidth is min(140, 290) = 140.
	 */
	public void updateWindowMetrics() {
		windowMetrics = new WindowMetrics();
		TextView textView = new TextView(getContext());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textView.getTextSize());
		windowMetrics.listWidth = _listView.getMeasuredWidth();
		// A short date pattern ending in "/yy" uses an eight-character sample with a cap of 23% of
		// the width; longer patterns use ten characters and 29%.
		if (((SimpleDateFormat) DateFormat.getDateFormat(getContext())).toPattern().endsWith("/yy"))
			windowMetrics.dateWidth = (int) Math.min(paint.measureText("00/00/00") * 1.4, (double) windowMetrics.listWidth * 0.23);
		else
			windowMetrics.dateWidth = (int) Math.min(paint.measureText("00/00/0000") * 1.4, (double) windowMetrics.listWidth * 0.29);
		// Size gets 1.4 times its sample width, capped at 19% of the list.
		windowMetrics.sizeWidth = (int) Math.min(paint.measureText("000 MM") * 1.4, (double) windowMetrics.listWidth * 0.19);
	}

	/**
	 * resolvePath runs off the main thread and its result is stored for the next call.
	 */
	public void refreshProviderState() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				_providerState = _provider.resolvePath(getContext(), _providerState);
			}
		}).start();
	}

	public void notifyListChanged() {
		_listAdapter.notifyDataSetChanged();
	}

	public void refreshShortcuts() {
		_shortcutList.reloadShortcuts();
	}

	public IProvider getProvider() {
		return _provider;
	}

	public ProviderPath getProviderPath() {
		return _providerPath;

	}

	public SearchMode getSearchMode() {
		return searchMode;
	}

	/**
	 * Read from the navigator's search box, not from _searchQuery.
	 */
	public String getSearchText() {
		return ((NavigatorView) findViewById(R.id.WindowNavigator)).getSearchText();
	}

	public boolean getShortcuts() {
		return _showShortcuts;
	}

	public PanelState getShortcutsStyle() {
		return _shortcutsStyle;
	}

	public boolean getShowExtensions() {
		return _showExtensions;
	}

	public boolean getShowHiddenFiles() {
		return _showHiddenFiles;
	}

	public boolean getShowThumbnails() {
		return _showThumbnails;
	}

	/**
	 * A new pair is built on each call.
	 */
	public ProviderPair getSortType() {
		return new ProviderPair(_sortField, _sortOrder);
	}

	public ViewMode getView() {
		return _viewStyle;
	}

	public WindowMetrics getWindowMetrics() {
		return windowMetrics;
	}

	@Override
	public Rect getWindowPosition() {
		return _windowRect;
	}

	public WindowView getWindowView() {
		return this;
	}

	/**
	 * Reopens the path only while the Home view (provider -1) is shown, and ignores any error.
	 */
	public void reloadHome() {
		// Re-open the current path when showing the Home view
		if (_provider.getProviderId() == -1) {
			try {
				openPath(_providerPath);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Stops a listing that is still running and hides the progress bar in any case.
	 */
	public void cancelLoad() {
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
			loadTask.cancel(true);
		setLoading(false);
	}

	@Override
	protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Wires the shortcut list, navigator and menu button to this window, and creates the folder
	 * adapter with the current view mode.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		_shortcutList = (ShortcutListView) findViewById(R.id.WindowShortcuts);
		_shortcutList.setOnDragListener(_shortcutListDragListener);
		_shortcutList.setOnItemClickListener(_shortcutClickListener);
		_shortcutList.setOnItemLongClickListener(_shortcutLongClickListener);
		_shortcutList.setStyle(_shortcutsStyle);
		_shortcutList.setDragListener(_shortcutItemDragListener);

		NavigatorView navigator = (NavigatorView) findViewById(R.id.WindowNavigator);
		navigator.setParent(this);
		navigator.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return false;
			}
		});

		navigator.setCustomEventListener(new NavigatorView.CustomEventListener() {
			public void onCancel() {
				cancelLoad();
			}

			public void onNavigate(ProviderPath path) {
				// A null or empty path from the navigator becomes an empty path before opening.
				if (path == null || path.getSize() == 0)
					path = ProviderPath.createEmpty();
				openPath(path);
			}
		});
		navigator.setOnTextChangeListener(_searchTextListener);
		navigator.setOnSearchListener(_navigatorSearchListener);


		_listAdapter = new FileListAdapter(getContext(), new ArrayList<ProviderFile>(), _viewStyle);
		_listAdapter.setWindowView(getWindowView());

		findViewById(R.id.WindowMenu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showWindowMenu(false);
			}
		});

		// Registered once per attachment; onDetachedFromWindow unregisters it.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(_windowNotifyReceiver, new IntentFilter("WindowNotify"));
		_shortcutList.setDividerHeight(0);

		// A tiled indeterminate drawable is set only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ProgressBar progress = (ProgressBar) findViewById(R.id.TaskProgress);
			progress.setIndeterminateDrawableTiled(
					getResources().getDrawable(R.drawable.progress_indeterminate_horizontal, null));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releases everything that openPath and onAttachedToWindow registered, and stops a
		// listing still loading, whose result would register them again.
		if (loadTask != null)
			loadTask.cancel(true);
		WatcherRegistry.getInstance().releaseWatch(getContext(), _providerPath);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_windowNotifyReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_providerNotifyReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_windowTaskReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_intentCollector);
	}

	/**
	 * The base title bar is laid out first, then this window's own children below it.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.layoutTitleBar(l, t, r, b);
		layoutTitleBar(l, t, r, b);
	}
}
