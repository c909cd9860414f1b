/*
 * Fills each row of the upgrade_item layout with an UpgradeItem's name, description and price
 * text. A recycled row is reused when the list supplies one, and a new row is inflated only when
 * none is given.
 */
package net.mideren.filemanagerlib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.mideren.filemanagerlib.R;

public class UpgradeAdapter extends ArrayAdapter<UpgradeItem> {
	public UpgradeAdapter(Context context, ArrayList<UpgradeItem> items) {
	   // Resource id 0 is passed because getView inflates and binds its own layout, so
	   // ArrayAdapter's default text-view row is never built.
	   super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UpgradeItem item = getItem(position);
		
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.upgrade_item, parent, false);
		}
		
		TextView name = (TextView) convertView.findViewById(R.id.UpgradeItemName);
		TextView description = (TextView) convertView.findViewById(R.id.UpgradeItemDescription);
		TextView price = (TextView) convertView.findViewById(R.id.UpgradeItemPrice);

		name.setText(item.name);
		description.setText(item.description);
		// Price is a string and is shown exactly as stored, with no formatting.
		price.setText(item.price);
		
		return convertView;
	}
}
