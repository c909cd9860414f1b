/*
 * Lays out a file window's navigation bar: an up button, a source button, a breadcrumb row of path
 * segments, refresh and cancel buttons, optional shortcut toggles and a search field. showPath
 * rebuilds the breadcrumb and search-results rows from a ProviderPath and stores it as
 * currentPath. The click handlers wired in onAttachedToWindow turn currentPath into new paths for
 * CustomEventListener.onNavigate. openSearch and closeSearch toggle the search views and request a
 * layout; onLayout then reads the parent WindowView's search mode and shortcut settings and places
 * every child by hand, hiding leading breadcrumb segments that do not fit. The breadcrumb buttons
 * and the source button also accept drops, which hand the activity's pending files over as a
 * transfer to that path.
 */
package net.mideren.filemanagerlib.Window;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Search.SearchEditText;
import net.mideren.filemanagerlib.types.ItemKind;
import net.mideren.filemanagerlib.types.PanelState;
import net.mideren.filemanagerlib.types.SearchMode;
import net.mideren.filemanagerlib.views2.TextButton;

/**
 * Needs setParent before its first layout pass and before openSearch, because onLayout and
 * openSearch dereference parentWindow. Its context must be a BaseBrowserActivity, since the drag
 * listener and openSearch cast to it.
 */
public class NavigatorView extends ViewGroup {
    private CustomEventListener customEventListener;
    /**
     * Null until showPath first runs. The up, refresh, source and breadcrumb click handlers and
     * getPath all read it when they run.
     */
    private ProviderPath currentPath;
    private boolean focused;
    private WindowView parentWindow;
    private SearchListener searchListener;
    /**
     * Read only in onAttachedToWindow, so it must be set before the view is attached to reach the
     * search field.
     */
    private SearchEditText.TextChangeListener onTextChangeListener;

    /**
     * Shared by the source button and every breadcrumb button, each of which carries its target
     * ProviderPath as its tag. Views without such a tag get no handling and return false.
     */
    View.OnDragListener dragListener = new View.OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {

            boolean result = false;

            BaseBrowserActivity activity = (BaseBrowserActivity) getContext();

            if (v.getTag() instanceof ProviderPath) {
                ProviderPath path = (ProviderPath) v.getTag();

                ProviderFile file = path.getLast();

                // Target key in the form providerId:uniqueId, e.g. provider 3 and unique id 17
                // give "3:17"; it is compared against each pending file below.
                String key = file.getProviderId() + ":" + file.getUniqueId();

                int action = event.getAction();
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Only drags without local state are accepted. Returning false here means
                        // Android sends this view no further events for that drag, and every other
                        // event returns false.
                        result = event.getLocalState() == null;
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                    {
                        // Shortcut drags and targets with provider id -1 get no highlight. The
                        // same pending-file match is repeated under ACTION_DROP, so both copies
                        // must change together.
                        if (activity.getPendingKind() != ItemKind.Shortcut) {
                            if (file.getProviderId() != -1) {
                                // A target that matches one of the pending files is ignored
                                boolean pending = false;
                                for (ProviderFile f : activity.getPendingFiles()) {
                                    String otherKey;

                                    // Root pending files are keyed the same way as the target;
                                    // other files supply their own key through getKey().
                                    if (f.isRoot()) {
                                        otherKey = f.getProviderId() + ":" + f.getUniqueId();
                                    } else {
                                        otherKey = f.getKey();
                                    }

                                    if (key.equals(otherKey)) {
                                        pending = true;
                                        break;
                                    }
                                }

                                if (!pending) {
                                    // Highlights the hovered segment and shows "<drag action> to
                                    // <name>" in the desktop toast; ACTION_DRAG_EXITED undoes
                                    // both.
                                    v.setBackgroundColor(getResources().getColor(R.color.hover_highlight));

                                    activity.getDesktopView().getRomaToast().showMessage(activity.getDragActionName() + " to " + file.getDisplayName());
                                }
                            }
                        }
                    }
                    break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        // Reset background
                        v.setBackgroundResource(R.drawable.background_button);
                        activity.getDesktopView().getRomaToast().hide();

                        break;
                    case DragEvent.ACTION_DROP:
                        // Uses the same shortcut, provider id and pending-file rules as
                        // ACTION_DRAG_ENTERED, so a drop is acted on only where a highlight was
                        // shown.
                        if (activity.getPendingKind() != ItemKind.Shortcut) {
                            if (file.getProviderId() != -1) {
                                // A target that matches one of the pending files is ignored
                                boolean pending = false;
                                for (ProviderFile f : activity.getPendingFiles()) {
                                    String otherKey;

                                    if (f.isRoot()) {
                                        otherKey = f.getProviderId() + ":" + f.getUniqueId();
                                    } else {
                                        otherKey = f.getKey();
                                    }

                                    if (key.equals(otherKey)) {
                                        pending = true;
                                        break;
                                    }
                                }

                                if (!pending) {
                                    // The drop path is stored on the activity first, then the
                                    // selection is transferred with the activity's drag action,
                                    // and finally the button is reset and the activity's action
                                    // mode is finished.
                                    activity.setTargetPath(path);
                                    activity.transferSelection(activity.getDragAction());

                                    v.setBackgroundResource(R.drawable.background_button);

                                    ((BaseBrowserActivity) getContext()).getActionMode().finish();
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }
            }

            return result;

        }
    };


    /**
     * Children are inflated in onAttachedToWindow, not here, so every method that uses
     * findViewById needs the view to be attached first.
     */
    public NavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hides and clears the search field and its cancel button, moves focus to HackLayout, hides
     * the keyboard and requests a layout so onLayout re-places the search icon. It does not change
     * the parent window's search mode.
     */
    public void closeSearch() {
        EditText searchText = (EditText) findViewById(R.id.WindowSearchText);
        View search = findViewById(R.id.WindowSearchCancel);
        View hackLayout = findViewById(R.id.HackLayout);

        searchText.setVisibility(View.GONE);
        search.setVisibility(View.GONE);

        searchText.setText("");

        hackLayout.requestFocus();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

        requestLayout();

    }

    /**
     * Rebuilds both rows from path. The results row is always a "/" label followed by a
     * non-clickable "Search Results" button, which onLayout reads back as children 0 and 1 in
     * search mode.
     */
    public void showPath(ProviderPath path) {
        View v = findViewById(R.id.WindowSource);

        IProvider provider = ((WindowView) getParent()).getProvider();

        // With no provider, the source button keeps its previous icon and tag.
        if (provider != null) {
            ((ImageButton) v).setImageResource(provider.getIconRes());
            v.setTag(new ProviderPath(path, 1));
        }

        {
            LinearLayout resultsGroup = (LinearLayout) findViewById(R.id.WindowResultsGroup);

            resultsGroup.removeAllViews();

            TextView divider = new TextView(getContext());
            divider.setText("/");
            divider.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.window_navigator_text));
            divider.setTextColor(Color.BLACK);
            divider.setGravity(Gravity.CENTER);
            resultsGroup.addView(divider);

            TextButton button = new TextButton(getContext(), "Search Results", null);
            button.setTextColor(Color.BLACK);
            button.setClickable(false);
            resultsGroup.addView(button);
        }

        currentPath = path;

        LinearLayout pathGroup = (LinearLayout) findViewById(R.id.WindowPathGroup);

        pathGroup.removeAllViews();

        // p grows by one file per iteration, so the button for file i is tagged with a path made
        // from files 0 through i, which dragListener uses as the drop target.
        ProviderPath p = new ProviderPath();
        p.append(path.getFile(0));

        // File 0 gets no breadcrumb button. Every later file adds a divider and then a button, so
        // dividers sit at even indices and buttons at odd ones; a path of three files yields
        // divider, button(file 1), divider, button(file 2).
        for (int i = 1; i < path.getSize(); i++) {
            p.append(path.getFile(i));

            TextView divider = new TextView(getContext());
            divider.setText("/");
            divider.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.window_navigator_text));
            divider.setTextColor(Color.BLACK);
            divider.setGravity(Gravity.CENTER);
            pathGroup.addView(divider);

            TextButton button = new TextButton(getContext(), path.getFile(i).getFileName(), i + 1);
            button.setTextColor(Color.BLACK);

            button.setTag(new ProviderPath(p));

            button.setOnDragListener(dragListener);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (customEventListener != null) {
                        ProviderPath np = new ProviderPath(currentPath, (Integer) view.getTag());
                        customEventListener.onNavigate(np);
                    }
                }
            });
            pathGroup.addView(button);
        }
    }

    /**
     * Finishes the activity's action mode only when it belongs to this window, then switches the
     * parent to SearchMode.Results so onLayout takes the results branch. searchListener is called
     * without a null check, so it must be set first.
     */
    public void openSearch() {
        BaseBrowserActivity activity = (BaseBrowserActivity) getContext();
        if (activity.getActionMode() != null && activity.getWindowId() == parentWindow.getId()) {
            activity.getActionMode().finish();
        }

        parentWindow.setSearchMode(SearchMode.Results);

        searchListener.onSearchOpened();

        EditText text = (EditText) findViewById(R.id.WindowSearchText);
        text.setVisibility(View.VISIBLE);
        text.requestFocus();

        View search = findViewById(R.id.WindowSearchCancel);
        search.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up for the newly focused field; closeSearch hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        requestLayout();
    }

    /**
     * Only notifies the listener; it does not hide the search views itself.
     */
    public void cancelSearch() {
        if (searchListener != null) {
            searchListener.onSearchClosed();
        }

    }

    /**
     * Call only after showPath, because currentPath is null before that.
     */
    public ProviderFile getPath() {
        return currentPath.getLast();
    }

    public String getSearchText() {
        EditText text = (EditText) findViewById(R.id.WindowSearchText);
        return text.getText().toString();
    }

    /**
     * Inflates the navigator layout into this view and wires its buttons. The handlers read
     * currentPath and customEventListener at click time, so those may be set later, but
     * onTextChangeListener is taken now.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.navigator, this, true);

        findViewById(R.id.ShortcutsClosed).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                parentWindow.setShortcutsStyle(PanelState.Closed);
            }
        });

        findViewById(R.id.ShortcutsOpen).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                parentWindow.setShortcutsStyle(PanelState.Open);
            }
        });

        // Up is ignored when there is no path, the path is empty, or its last file has provider id
        // -1. Otherwise the last file is removed, so a four-file path navigates to its first
        // three.
        findViewById(R.id.WindowUp).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Move up one level
                if (customEventListener != null
                        && currentPath != null
                        && currentPath.getSize() > 0
                        && currentPath.getFile(currentPath.getSize() - 1).getProviderId() != -1) {
                    ProviderPath np = new ProviderPath(currentPath);
                    np.removeLast();
                    customEventListener.onNavigate(np);
                }
            }
        });

        {
            View v = findViewById(R.id.WindowSource);

            v.setOnDragListener(dragListener);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (customEventListener != null) {
                        ProviderPath np = new ProviderPath(currentPath, 1);
                        customEventListener.onNavigate(np);
                    }
                }
            });
        }

        findViewById(R.id.WindowRefresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (customEventListener != null) {
                    // Refresh navigates again to the path already shown.
                    customEventListener.onNavigate(currentPath);
                }
            }
        });

        findViewById(R.id.WindowCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (customEventListener != null) {
                    customEventListener.onCancel();
                }
            }
        });

        findViewById(R.id.WindowSearchIcon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openSearch();
            }
        });

        findViewById(R.id.WindowSearchCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelSearch();
            }
        });

        {
            SearchEditText text = (SearchEditText) findViewById(R.id.WindowSearchText);
            text.setOnTextChangeListener(onTextChangeListener);
        }
    }

    /**
     * Places every child by hand from this view's current size. The shortcut toggle, search icon
     * and search cancel are squares of the bar's height, and the remaining width goes to
     * navigatorGroup or, while searching, to the results row. Examples below assume a 600 × 48 px
     * bar, 8 px padding and no shortcuts unless stated.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutMetrics metrics = LayoutMetrics.getInstance();
        int padding = metrics.dpToPixels(getContext(), 4);
        int shortcutsWidth = 0;

        View up = findViewById(R.id.WindowUp);
        View navigatorGroup = findViewById(R.id.NavigatorGroup);
        View source = findViewById(R.id.WindowSource);

        LinearLayout pathGroup = (LinearLayout) findViewById(R.id.WindowPathGroup);
        LinearLayout resultsGroup = (LinearLayout) findViewById(R.id.WindowResultsGroup);

        View searchCancel = findViewById(R.id.WindowSearchCancel);
        TextView searchText = (TextView) findViewById(R.id.WindowSearchText);
        View searchIcon = findViewById(R.id.WindowSearchIcon);

        View refresh = findViewById(R.id.WindowRefresh);
        View cancel = findViewById(R.id.WindowCancel);

        View searchProgress = findViewById(R.id.WindowSearchProgress);

        // Only one toggle shows: while the panel is Open the ShortcutsClosed button is laid out,
        // otherwise ShortcutsOpen, and the other is set GONE. At height 48 the toggle is 48 px
        // wide and shortcutsWidth becomes 48; without shortcuts shortcutsWidth is just the
        // padding.
        if (parentWindow.getShortcuts()) {
            View shortcut = findViewById(
                    parentWindow.getShortcutsStyle() == PanelState.Open ?
                            R.id.ShortcutsClosed :
                            R.id.ShortcutsOpen);
            shortcut.setVisibility(View.VISIBLE);
            shortcut.measure(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            shortcut.layout(shortcutsWidth, 0,
                    shortcutsWidth + shortcut.getMeasuredWidth(), shortcut.getMeasuredHeight());
            shortcutsWidth += shortcut.getMeasuredWidth();

            findViewById(parentWindow.getShortcutsStyle() != PanelState.Open ?
                    R.id.ShortcutsClosed :
                    R.id.ShortcutsOpen).setVisibility(
                    View.GONE);

        } else {
            shortcutsWidth += padding;
            findViewById(R.id.ShortcutsClosed).setVisibility(View.GONE);
            findViewById(R.id.ShortcutsOpen).setVisibility(View.GONE);
        }

        searchIcon.measure(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

        searchCancel.measure(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

        // The field takes the width left after two icon-sized slots, or three with shortcuts: 600
        // − 2 × 48 = 504, or 600 − 3 × 48 = 456.
        searchText.measure(
                MeasureSpec.makeMeasureSpec(getWidth() - searchIcon.getMeasuredWidth()
                        * (parentWindow.getShortcuts() ? 3 : 2), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

        // Width reserved at the right for search: the icon alone (48) while the field is GONE, or
        // icon plus field plus cancel when it shows, e.g. 48 + 456 + 48 = 552 with shortcuts on.
        int searchTotal = searchIcon.getMeasuredWidth();
        if (searchText.getVisibility() != View.GONE) {
            searchTotal += searchText.getMeasuredWidth() + searchCancel.getMeasuredWidth();
        }

        if (parentWindow.getSearchMode() == SearchMode.NotSearching) {
            up.setVisibility(View.VISIBLE);
            navigatorGroup.setVisibility(View.VISIBLE);
            pathGroup.setVisibility(View.VISIBLE);
            resultsGroup.setVisibility(View.GONE);

            // Height loses padding twice, once here and once in navigatorGroup.measure. At height 48 and
            // padding 8 px, navigatorGroup is 32 px high at top 8.
            int btnWidth = getWidth() - searchTotal;
            int btnMaxHeight = getHeight() - padding;

            // navigatorGroup has not been laid out yet in this pass, so this uses its height from
            // the previous pass; refresh is measured again further down.
            refresh.measure(
                    MeasureSpec.makeMeasureSpec((int) (navigatorGroup.getHeight() * .9), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(), MeasureSpec.EXACTLY));

            // With search closed and no shortcuts the width is 600 − 48 − 8 = 544, placed from x =
            // 8, so it ends at 552 where the search icon begins.
            navigatorGroup.measure(
                    MeasureSpec.makeMeasureSpec(btnWidth - shortcutsWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(btnMaxHeight - padding, MeasureSpec.EXACTLY));

            navigatorGroup.layout(shortcutsWidth, padding, shortcutsWidth + navigatorGroup.getMeasuredWidth(), padding
                    + navigatorGroup.getMeasuredHeight());

            // navigatorGroup was laid out just above, so getHeight() here is this pass's value. Buttons are
            // 0.9 of it wide: 32 → 28.
            up.measure(
                    MeasureSpec.makeMeasureSpec((int) (navigatorGroup.getHeight() * .9),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(), MeasureSpec.EXACTLY));

            // Up, source and the breadcrumb row are placed left to right from x = 0. Up is 28 px
            // wide and source is a 32 px square, so the row starts at 60.
            up.layout(0, 0, up.getMeasuredWidth(), up.getMeasuredHeight());

            int syslocation = 0 + up.getMeasuredWidth();

            source.measure(
                    MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(), MeasureSpec.EXACTLY));
            source.layout(syslocation, 0, syslocation + source.getMeasuredWidth(),
                    source.getMeasuredHeight());

            syslocation += source.getMeasuredWidth();

            // The row leaves a slot of 0.9 × height at the right for refresh and cancel: 544 − 60
            // − 28 = 456 px.
            pathGroup.measure(
                    MeasureSpec.makeMeasureSpec(
                            navigatorGroup.getMeasuredWidth() - syslocation
                                    - (int) (navigatorGroup.getHeight() * .9), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(), MeasureSpec.EXACTLY));

            // Its bottom edge uses this view's full height, not navigatorGroup's.
            pathGroup.layout(syslocation, 0, syslocation + pathGroup.getMeasuredWidth(),
                    getHeight());

            int remainingPathWidth = pathGroup.getMeasuredWidth();

            // Walks divider+button pairs from the last one, measured unconstrained. The first pair
            // that drives the remainder to ≤0 sets minIndex to the
            // divider after it. That pair and all earlier ones are hidden. With 312 px and pairs
            // of 100, 120 and 110 from the end, the third pair is hidden. If nothing overflows,
            // minIndex stays 0.
            int minIndex = 0;

            // Find the first path segment that still fits, starting from the end
            for (int i = pathGroup.getChildCount() - 1; i > 0; i -= 2) {
                TextButton button = (TextButton) pathGroup.getChildAt(i);
                TextView divider = (TextView) pathGroup.getChildAt(i - 1);

                button.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(navigatorGroup.getMeasuredHeight(),
                                MeasureSpec.EXACTLY));

                divider.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(navigatorGroup.getMeasuredHeight(),
                                MeasureSpec.EXACTLY));

                remainingPathWidth -= button.getMeasuredWidth() + divider.getMeasuredWidth();

                if (remainingPathWidth <= 0) {
                    minIndex = i + 1;
                    break;
                }
            }

            // Reached when the last pair alone overflows. Stepping back two keeps that pair, so
            // the deepest segment always shows; with four children and a last pair of 500 px
            // against 456, minIndex goes from 4 to 2.
            if (minIndex == pathGroup.getChildCount()) {
                minIndex -= 2;
            }

            // Hidden pairs are made INVISIBLE rather than GONE and are skipped by the layout loop
            // below, so they keep their old bounds but draw nothing.
            for (int i = 0; i < pathGroup.getChildCount(); i++) {
                View child = pathGroup.getChildAt(i);
                if (i < minIndex) {
                    child.setVisibility(View.INVISIBLE);
                } else {
                    child.setVisibility(View.VISIBLE);
                }
            }

            remainingPathWidth = pathGroup.getMeasuredWidth();

            int left = 0;
            int top = 0;

            // minIndex is always even, so this loop starts on a divider. Each visible pair is laid
            // out left to right from 0, with the divider at its natural width and the button
            // capped at the width still left, so a lone oversized last segment is squeezed into
            // the row.
            for (int i = minIndex; i < pathGroup.getChildCount(); i++) {
                if (pathGroup.getChildAt(i) instanceof TextButton) {

                    TextView divider = (TextView) pathGroup.getChildAt(i - 1);
                    TextButton button = (TextButton) pathGroup.getChildAt(i);

                    divider.measure(
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(),
                                    MeasureSpec.EXACTLY));

                    divider.layout(left, top, left + divider.getMeasuredWidth(),
                            top + divider.getMeasuredHeight());

                    left += divider.getMeasuredWidth();

                    remainingPathWidth -= divider.getMeasuredWidth();

                    button.measure(
                            MeasureSpec.makeMeasureSpec(remainingPathWidth,
                                    MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(),
                                    MeasureSpec.EXACTLY));
                    button.layout(left, top, left + button.getMeasuredWidth(),
                            top + button.getMeasuredHeight());

                    left += button.getMeasuredWidth();

                    remainingPathWidth -= button.getMeasuredWidth();

                }
            }
        } else {
            // In the search branch the navigation views go GONE and the results row shows. The
            // progress view takes the slot two icon widths from the right, from 504 to 552 at
            // width 600.
            up.setVisibility(View.GONE);
            navigatorGroup.setVisibility(View.GONE);
            pathGroup.setVisibility(View.GONE);
            resultsGroup.setVisibility(View.VISIBLE);

            searchProgress.layout(getWidth() - searchIcon.getMeasuredWidth() * 2, 0, getWidth() - searchIcon.getMeasuredWidth(),
                    getHeight());

            TextView label = (TextView) resultsGroup.getChildAt(0);
            TextButton button = (TextButton) resultsGroup.getChildAt(1);

            // The row is empty until showPath first runs. navigatorGroup is not laid out in this
            // branch, so these heights use the size it kept from the last non-search pass, or 0 if
            // there was none.
            if (label != null) {

                label.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(), MeasureSpec.EXACTLY));

                label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());

                button.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(), MeasureSpec.EXACTLY));

                button.layout(label.getMeasuredWidth(), 0,
                        label.getMeasuredWidth() + button.getMeasuredWidth(),
                        button.getMeasuredHeight());
            }
        }

        // ox sums the widths already laid out at the right edge so the search icon sits just left
        // of them. With cancel (48) and a 456 px field visible it is 504, putting the icon at
        // 48–96; with search closed the icon takes 552–600.
        int ox = 0;

        if (searchCancel.getVisibility() == View.VISIBLE) {
            searchCancel.layout(getWidth() - searchCancel.getMeasuredWidth(), 0, getWidth(), searchCancel.getMeasuredHeight());
            ox += searchCancel.getMeasuredWidth();
        }

        if (searchText.getVisibility() == View.VISIBLE) {
            searchText.layout(getWidth() - searchText.getMeasuredWidth() - searchCancel.getMeasuredWidth(), 0, getWidth()
                            - searchCancel.getMeasuredWidth(),
                    searchText.getMeasuredHeight());
            ox += searchText.getMeasuredWidth();
        }

        // Refresh and cancel share the slot at navigatorGroup's right edge that pathGroup left free.
        refresh.measure(
                MeasureSpec.makeMeasureSpec((int) (navigatorGroup.getHeight() * .9), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(), MeasureSpec.EXACTLY));

        // With navigatorGroup at 544 × 32, refresh and cancel both land on 516–544.
        refresh.layout(navigatorGroup.getMeasuredWidth() - refresh.getMeasuredWidth(), 0, navigatorGroup.getMeasuredWidth(),
                navigatorGroup.getHeight());

        cancel.measure(
                MeasureSpec.makeMeasureSpec((int) (navigatorGroup.getHeight() * .9), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(navigatorGroup.getHeight(), MeasureSpec.EXACTLY));

        cancel.layout(navigatorGroup.getMeasuredWidth() - cancel.getMeasuredWidth(), 0, navigatorGroup.getMeasuredWidth(),
                navigatorGroup.getHeight());

        searchIcon.layout(getWidth() - searchIcon.getMeasuredWidth() - ox, 0, getWidth() - ox,
                searchIcon.getMeasuredHeight());
    }

    public void setCustomEventListener(CustomEventListener listener) {
        customEventListener = listener;
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
    }

    public void setOnSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Reaches the search field only if called before onAttachedToWindow.
     */
    public void setOnTextChangeListener(SearchEditText.TextChangeListener onTextChangeListener) {

        this.onTextChangeListener = onTextChangeListener;
    }

    /**
     * Must be called before the first layout and before any openSearch call.
     */
    public void setParent(WindowView parentWindow) {
        this.parentWindow = parentWindow;
    }

    public void setSearchText(String searchText) {
        EditText text = (EditText) findViewById(R.id.WindowSearchText);
        text.setText(searchText);
    }

    /**
     * onNavigate receives paths from the up, source, refresh and breadcrumb buttons; onCancel
     * fires from WindowCancel.
     */
    public interface CustomEventListener {
        void onCancel();

        void onNavigate(ProviderPath sourcePath);
    }

    /**
     * onSearchOpened is sent by openSearch, and onSearchClosed by cancelSearch.
     */
    public interface SearchListener {
        void onSearchOpened();
        void onSearchClosed();
    }

}
