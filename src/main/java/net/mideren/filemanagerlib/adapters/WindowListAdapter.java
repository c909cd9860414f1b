/*
 * Lists the open windows, each row with a provider icon, a label and a close button. Pressing
 * close asks the desktop to close the window by id, then drops the row from this adapter. The
 * adapter's context must be a BaseBrowserActivity for that cast to work.
 */
package net.mideren.filemanagerlib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.BaseBrowserActivity;

public class WindowListAdapter extends ArrayAdapter<WindowEntry> {
	public WindowListAdapter(Context context, ArrayList<WindowEntry> windows) {
	   super(context, 0, windows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Final so the close listener captures this row's entry. The listener is replaced on every
		// bind, so a recycled row never closes a stale window.
		final WindowEntry entry = getItem(position);
		
	   if (convertView == null) {
	      convertView = LayoutInflater.from(getContext()).inflate(R.layout.windowlistitem, parent, false);
	   }
	   
	   ImageView image = (ImageView) convertView.findViewById(R.id.ProviderImage);
	   TextView label = (TextView) convertView.findViewById(R.id.WindowLabel);
	   ImageButton close = (ImageButton) convertView.findViewById(R.id.WindowClose);
	   
	   image.setImageResource(entry.iconRes);
	   label.setText(entry.label);
	   
	   close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseBrowserActivity)getContext()).getDesktopView().closeWindowById(entry.id);
				// ArrayAdapter.remove notifies the list by default, so the row disappears right
				// after the desktop closes the window.
				remove(entry);
			}
		});
	   
	   return convertView;
	}
}
