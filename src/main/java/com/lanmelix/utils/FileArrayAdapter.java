package com.lanmelix.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmelix.bluetooth.bluetoothlegatt.R;

import java.util.List;

/**
 * Shows Items in the given row layout (file_view): icon, name, size or item count, and date. The
 * icon is the drawable named by Item.getImage().
 */
public class FileArrayAdapter extends ArrayAdapter<Item> {

	private Context c;
	private int layoutId;
	private List<Item> items;

	public FileArrayAdapter(Context context, int layoutId, List<Item> objects) {
		super(context, layoutId, objects);
		c = context;
		this.layoutId = layoutId;
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutId, parent, false);
		}

		final Item o = items.get(position);
		TextView nameView = v.findViewById(R.id.TextView01);
		TextView dataView = v.findViewById(R.id.TextView02);
		TextView dateView = v.findViewById(R.id.TextViewDate);
		ImageView icon = v.findViewById(R.id.fd_Icon1);

		// An image name with no drawable gives 0, which leaves the icon empty.
		icon.setImageResource(c.getResources().getIdentifier(o.getImage(), "drawable", c.getPackageName()));

		nameView.setText(o.getName());
		dataView.setText(o.getData());
		dateView.setText(o.getDate());
		return v;
	}
}
