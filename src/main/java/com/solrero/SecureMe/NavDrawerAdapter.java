/*
 * Feeds the navigation drawer list. Each row takes its title from the drawer_list_values string
 * array and its icon from a fixed five-entry array, both indexed by position. The first three rows
 * show database counts, and rows 3 and 4 hide the count label.
 */
package com.solrero.SecureMe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;

class NavDrawerAdapter extends BaseAdapter
{
	private String[] navDrawerValues;
	private Context context;
	/**
	 * The order must match the string array, since getView indexes both by position; a string
	 * array longer than five entries would overrun this array.
	 */
	private int[] navDrawerIcons = {R.drawable.ic_nav_photo, R.drawable.ic_nav_notes, R.drawable.ic_nav_websites, R.drawable.ic_nav_message,
			R.drawable.ic_nav_preferene};
	
	public NavDrawerAdapter(Context context)
	{
		this.context = context;
		navDrawerValues = context.getResources().getStringArray(
				R.array.drawer_list_values);
	}
	
	@Override
	public int getCount() 
	{
		return navDrawerValues.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return navDrawerValues[position];
	}

	@Override
	public long getItemId(int pos) 
	{
		return pos;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup container) 
	{
		View row = null;
		// Reuses the recycled row when one is given and inflates a new one only otherwise.
		if(convertView == null)
		{
			final LayoutInflater inflater = (LayoutInflater) context
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
			row = inflater.inflate(R.layout.nav_drawer_item, container, false);
		}
		else
			row = convertView;
		
		final TextView itemTitle = (TextView) row.findViewById(R.id.txtNavDrawerItem);
		final TextView itemCount = (TextView) row.findViewById(R.id.txtNavDrawerItemCount);
		final ImageView itemIcon = (ImageView) row.findViewById(R.id.navDrawerIcon);
		
		itemTitle.setText(navDrawerValues[position]);
		
		// A new adapter is built on every getView call, so the counts are queried each time a row
		// is drawn.
		final DatabaseAdapter dbAdapter = new DatabaseAdapter(context);
		
		// Made visible again because a recycled row may have been hidden for position 3 or 4.
		itemCount.setVisibility(View.VISIBLE);
		// Any position above 4 keeps whatever count text the recycled row last had.
		if (position == 0)
			itemCount.setText(String.valueOf(dbAdapter.countImages()));
		else if (position == 1)
			itemCount.setText(String.valueOf(dbAdapter.countNotes()));
		else if (position == 2)
			itemCount.setText(String.valueOf(dbAdapter.countWebsites()));
		else if (position == 3 || position == 4)
			itemCount.setVisibility(View.INVISIBLE);
		
		itemIcon.setImageResource(navDrawerIcons[position]);
		
		return row;
	}
}
