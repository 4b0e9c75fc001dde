/*
 * Maps the activity's shared, label-sorted list of AppInfo entries to rows showing each app's
 * label, in a fixed font, and its icon. It reads the list it was given directly, so later changes
 * to that list appear on the next redraw.
 */
package com.zenrorel.apps.monitoredapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Static, so each new adapter replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater = null;
	private final ArrayList items;

	public AppListAdapter(Context context, ArrayList items) {
		this.context = context.getApplicationContext();
		this.items = items;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		synchronized (items) {
			return items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they stay stable only while the list order does not change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Recycled rows are reused as they come; the font, label and icon are set on every call,
		// so no data from an earlier row remains.
		if (view == null)
			view = inflater.inflate(2131492897, parent, false);

		TextView label = view.findViewById(2131296845);
		label.setTypeface(ResourcesCompat.getFont(context, 2131230721));

		ImageView iconImage = view.findViewById(2131296526);
		AppListActivity.AppInfo appInfo = (AppListActivity.AppInfo) items.get(position);
		label.setText(appInfo.label);
		iconImage.setImageDrawable(appInfo.icon);

		return view;
	}
}
