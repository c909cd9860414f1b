/*
 * Adapts a list of providers to rows that show each provider's name and icon, as used in the
 * add-account chooser.
 */
package net.mideren.filemanagerlib.Settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.IProvider;

public class ProviderAdapter extends ArrayAdapter<IProvider>
{
   public ProviderAdapter(Context context, ArrayList<IProvider> items)
   {
      // Passes resource id 0 because getView inflates its own layout and never uses the superclass
      // one.
      super(context, 0, items);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      IProvider item = getItem(position);

      // Recycled rows are reused; only their text and image are overwritten.
      if (convertView == null)
      {
         convertView = LayoutInflater.from(getContext()).inflate(R.layout.provider, parent, false);
      }

      TextView serviceText = (TextView) convertView.findViewById(R.id.ProviderText);
      serviceText.setText(item.getName());

      ImageView imageView = (ImageView) convertView.findViewById(R.id.ProviderImage);
      imageView.setImageResource(item.getIconRes());

      return convertView;
   }
}
