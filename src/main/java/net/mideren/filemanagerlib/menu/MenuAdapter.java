/*
 * Builds the row views for a popup menu list from PopupMenuItem entries. Each row is either a
 * separator layout or a normal row whose background, arrow, checkmark and dot follow the item's
 * fields. The arrow choice looks at every item in the adapter, so a single item with a submenu
 * changes how every row in that list is drawn.
 */
package net.mideren.filemanagerlib.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.mideren.filemanagerlib.R;

public class MenuAdapter extends ArrayAdapter<PopupMenuItem> {
    /**
     * The resource id only goes to ArrayAdapter. getView below picks its own layouts, and
     * MenuListView passes 0 here.
     */
    public MenuAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Hide the menu arrow icon if none provide a sub-menu
        boolean hideMenuArrow = true;
        // Scans all items on every call. If one of five items has a submenu, the other four rows
        // get an INVISIBLE arrow that keeps their widths aligned. If no item has one, every arrow
        // is GONE.
        for(int i = 0; i < getCount(); i++) {
            PopupMenuItem item = getItem(i);
            if(item.submenu != null) {
                hideMenuArrow = false;
                break;
            }
        }

        PopupMenuItem item = getItem(position);

        if(item.type == 4) {
            // Separator
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_item_separator, parent, false);
        } else {
            // A fresh row is inflated on each call rather than reusing convertView, so the
            // visibility settings below always start from the layout's defaults.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_item, parent, false);

            ImageView menuCheckmark = (ImageView) convertView.findViewById(R.id.MenuCheckmark);
            TextView menuText = (TextView) convertView.findViewById(R.id.MenuText);
            ImageView menuArrow = (ImageView) convertView.findViewById(R.id.MenuArrow);
            ImageView menuDot = (ImageView) convertView.findViewById(R.id.MenuDot);

            if(item.selected) {
                convertView.setBackgroundResource(R.color.selection_highlight);
            } else {
                convertView.setBackgroundResource(R.drawable.listview_selector);
            }

            menuText.setText(item.label);
            menuArrow.setVisibility(item.submenu == null ? (hideMenuArrow ? View.GONE : View.INVISIBLE) : View.VISIBLE);

            // Types 3 and 2 show their mark only when checked, and type 1 removes both marks.
            // Other types, such as the 0 left by the two-argument PopupMenuItem constructor, keep
            // the layout defaults.
            switch (item.type) {
                case 3:
                    // Checkmark
                    menuCheckmark.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 2:
                    // Dot
                    menuDot.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 1:
                    // Neither dot nor checkmark
                    menuDot.setVisibility(View.GONE);
                    menuCheckmark.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        return convertView;
    }
}
