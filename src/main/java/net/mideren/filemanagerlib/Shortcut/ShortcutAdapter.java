/*
 * Binds ShortcutItem objects to shortcut rows. getView inflates or reuses a row, sets the provider
 * icon, shows the label only while the owning ShortcutListView is in the Open style, and colors
 * the row by the item's checked flag. Selection lives in those flags, and getSelectedItems
 * collects the checked items in list order.
 */
package net.mideren.filemanagerlib.Shortcut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.types.PanelState;

public class ShortcutAdapter extends ArrayAdapter<ShortcutItem> {
	private View.OnDragListener dragListener;

    public ShortcutAdapter(Context context, ArrayList<ShortcutItem> shortcuts) {
       // Resource id 0 is passed because getView inflates its own layout and never uses the base
       // class row.
       super(context, 0, shortcuts);
    }
    
    public ArrayList<ShortcutItem> getSelectedItems() {
    	ArrayList<ShortcutItem> items = new ArrayList<ShortcutItem>();
    	
		for (int itemIndex = 0; itemIndex < this.getCount(); itemIndex++) 
		{
			ShortcutItem item = this.getItem(itemIndex);
			if (item.checked) {
				items.add(this.getItem(itemIndex));
			}
		}
		
		return items;
    }
    
    public void setDragListener(View.OnDragListener listener) {
    	this.dragListener = listener;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The parent must be a ShortcutListView, because its style decides whether labels are
        // shown.
        ShortcutListView listView = (ShortcutListView)parent;
        PanelState style = listView.getStyle();
        Context context;
        TextView text;
        ShortcutItem item;
        ImageView image;
        IProvider provider;

        item = getItem(position);

        if (view == null) {
            context = getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            view = inflater.inflate(R.layout.shortcut, parent, false);
        }

        // The icon comes from the provider registered for the item's providerType.
        provider = ProviderList.getInstance().getProviderById(item.providerType);

        image = (ImageView)view.findViewById(R.id.ShortcutImage);
        image.setImageResource(provider.getIconRes());

        text = (TextView)view.findViewById(R.id.ShortcutText);
        if (style == PanelState.Open) {
            text.setVisibility(View.VISIBLE);
            text.setText(item.label);
            text.setWidth(LayoutMetrics.getInstance().shortcutPanelWidth);
        } else {
            text.setVisibility(View.GONE);
        }

        if (item.checked) {
            view.setBackgroundResource(R.color.selection_highlight);
        } else {
            view.setBackgroundResource(R.drawable.listview_selector);
        }

        // Tagging the row with its item lets the drag listener find which shortcut a view holds.
        view.setTag(item);

        // The listener is applied on every bind, so a later setDragListener call reaches rows only
        // as they are rebound.
        view.setOnDragListener(this.dragListener);

        return view;
    }
}
