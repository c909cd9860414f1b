package net.mideren.filemanagerlib.menu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.mideren.filemanagerlib.LayoutMetrics;

/**
 * Overlay holding a root panel and one sub panel. A press that reaches this view, not a panel,
 * hides both.
 */
public class CascadingMenu extends ViewGroup {

    public CascadingMenu(Context context) {
        super(context);
    }

    // This is the root menu panel
    private MenuPanel mainPanel;

    // This is the secondary menu (for sub-menu items)
    private MenuPanel subPanel;

    private int x;
    private int y;
    private int selectedIndex;

    /**
     * subPanel exists only after onAttachedToWindow, so hide() needs the view attached.
     */
    public void hide() {
        subPanel.setVisibility(GONE);

        setVisibility(GONE);
    }

    /**
     * The tap point is shifted by paddingMedium so the panel's padded list, not its background
     * edge, lands on the tap.
     */
    public void setOffset(int x, int y) {
        this.x = x - LayoutMetrics.getInstance().paddingMedium;
        this.y = y - LayoutMetrics.getInstance().paddingMedium;
    }

    /**
     * mainPanel is created in onAttachedToWindow, so this needs the view attached.
     */
    public MenuAdapter getAdapter() {
        return mainPanel.getAdapter();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Create our main menu panel (contains the list of menu items)
        mainPanel = new MenuPanel(getContext());
        // Panels are built here, so adapters can be filled only after attaching.
        addView(mainPanel);

        // Shared menu item click listener
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopupMenuItem clickedItem = (PopupMenuItem)parent.getAdapter().getItem(position);

                // Clearing every item in the clicked level leaves at most one highlighted row
                // there.
                for(int i = 0; i <parent.getAdapter().getCount(); i++)
                    ((PopupMenuItem)parent.getAdapter().getItem(i)).selected = false;

                // Items with a submenu only open it. The outside listener hears leaf clicks alone,
                // with itemId passed as the id.
                if(clickedItem.submenu != null) {
                    // Select the item
                    clickedItem.selected = true;
                    ((MenuAdapter)parent.getAdapter()).notifyDataSetChanged();

                    // Show the sub panel
                    selectedIndex = position;
                    // The sub panel shares this listener, so a deeper submenu replaces its
                    // contents in place.
                    subPanel.setVisibility(VISIBLE);
                    subPanel.setAdapter(clickedItem.submenu);
                } else {
                    // Forward the event to the developer to handle the click event
                    itemClickListener.onItemClick(parent, view, position, clickedItem.itemId);

                    // This is a leaf menu item (also hide the entire drop down)
                    hide();
                }
            }
        };
        mainPanel.setOnItemClickListener(clickListener);

        // Create the sub panel (more menu items)
        subPanel = new MenuPanel(getContext());
        // The sub panel stays GONE until a submenu item is clicked.
        subPanel.setVisibility(GONE);
        subPanel.setOnItemClickListener(clickListener);
        addView(subPanel);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutMetrics m = LayoutMetrics.getInstance();

        // Main panel height is limited to the view height less paddingMedium plus 4dp.
        mainPanel.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(
                        getHeight() - m.paddingMedium + m.dpToPixels(getContext(), 4),
                        MeasureSpec.AT_MOST
                )
        );

        // Try and display the menu above the tap if it is near the bottom of the screen
        if (y + mainPanel.getMeasuredHeight() - m.paddingMedium > getHeight()) {
            // Near the bottom, the panel flips above the tap by its height plus 8dp. With view
            // 1000, y 900, panel 300, paddingMedium 16 at 1px per dp: 900+300-16 > 1000, so y =
            // 900-308 = 592.
            y -= mainPanel.getMeasuredHeight() + m.dpToPixels(getContext(), 8);

            // Keep the panel from going above the top of the view
            if (y < -m.paddingSmall + m.dpToPixels(getContext(), 2)) {
                // The top may rise at most paddingSmall minus 2dp above the view.
                y = -m.paddingSmall + m.dpToPixels(getContext(), 2);
            }
        }

        // Position panel on screen (X, Y)
        mainPanel.layout(x, y, x + mainPanel.getMeasuredWidth(), y + mainPanel.getMeasuredHeight());

        // Set next sub-panel to appear just to the right and next to the opener which spawned it
        if (subPanel.getAdapter() != null && subPanel.getAdapter().getCount() > 0) {
            // Runs only when the sub adapter has items. The sub panel overlaps the main panel's
            // right edge by 6dp plus two paddings.
            int panelX = x + mainPanel.getMeasuredWidth() - m.dpToPixels(getContext(), 6) - (m.paddingMedium * 2);
            // Starts at the main panel's top. The loop adds the heights of rows above
            // selectedIndex, dividers not counted, to reach the opener's row.
            int panelY = mainPanel.getTop() + m.dpToPixels(getContext(), 5) - m.paddingMedium;

            // Add up the heights of the menu items above the selected one
            for(int i = 0; i < selectedIndex; i++) {
                View menuItem = mainPanel.getAdapter().getView(i, mainPanel, null);
                menuItem.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );
                panelY += menuItem.getMeasuredHeight();
            }

            // Measure the sub panel with the available height as a limit
            subPanel.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(
                            getHeight() - m.paddingSmall - m.dpToPixels(getContext(), 2),
                            MeasureSpec.AT_MOST
                    )
            );

            // If the sub panel would run past the bottom, it is pulled up to fit.
            if (subPanel.getMeasuredHeight() + panelY - m.paddingMedium > getHeight()) {
                panelY = getHeight() - subPanel.getMeasuredHeight() + m.paddingMedium - m.dpToPixels(getContext(), 6);
            }
            // The right edge is held 2dp inside the view's width.
            if (subPanel.getMeasuredWidth() + panelX > getWidth() - m.dpToPixels(getContext(), 2)) {
                panelX = getWidth() - subPanel.getMeasuredWidth() - m.dpToPixels(getContext(), 2);
            }
            subPanel.layout(panelX, panelY, panelX + subPanel.getMeasuredWidth(), panelY + subPanel.getMeasuredHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any ACTION_DOWN reaching here closes the menu. Returning true consumes every touch, so
        // nothing beneath the overlay receives it.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            setVisibility(GONE);
            subPanel.setVisibility(GONE);
        }
        return true;
    }

    /**
     * The click handler calls this without a null check, so it must be set before a leaf item is
     * clicked.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }
}
