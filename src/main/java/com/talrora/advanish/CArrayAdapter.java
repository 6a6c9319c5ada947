/*
 * Shows installed apps in a list, one row per position, with name, package, version and icon. The
 * strings passed to the base class set the row count, while getView takes each row's data from the
 * parallel PackInfo list and its tick mark from the toggle array by the same position, so all
 * three must line up.
 */
package com.talrora.advanish;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnnecessaryLocalVariable")
public class CArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private List <PackInfo> PackList = new ArrayList<PackInfo>();
	/**
	 * Shares the caller's array rather than a copy, so toggles the caller makes show up on the
	 * next redraw.
	 */
	private boolean[] itemToggled;
	public CArrayAdapter(Context context, List<String> items,
			List<PackInfo> packs, boolean[] itemToggled) {
		super(context, R.id.row_appname,items);
		this.context = context;
		PackList = packs;
		this.itemToggled = itemToggled;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new row is inflated on every call and convertView is unused, so an untoggled row never
		// carries a stale tick and needs no reset.
		View rowView = inflater.inflate(R.layout.listrow, parent, false);
		
		TextView versionNametxtv = (TextView) rowView.findViewById(R.id.versionname);
		TextView packNametxtv= (TextView) rowView.findViewById(R.id.packname);
		TextView appNametxtv = (TextView) rowView.findViewById(R.id.row_appname);
		ImageView appIconv = (ImageView) rowView.findViewById(R.id.app_icon);
		ImageView selectStatusv = (ImageView)rowView.findViewById(R.id.row_options_button);
		if (itemToggled[position] == true)
		selectStatusv.setImageResource(R.drawable.tick);

		appNametxtv.setText(PackList.get(position).getAppName());
		packNametxtv.setText(PackList.get(position).getPackageName());
		versionNametxtv.setText(PackList.get(position).getVersionName());
		appIconv.setImageDrawable(PackList.get(position).getAppIcon());
		return rowView;
	}
		
	}
