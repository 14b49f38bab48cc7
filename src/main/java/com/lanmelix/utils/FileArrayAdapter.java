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
	private int id;
	private List<Item> items;

	public FileArrayAdapter(Context context, int textViewResourceId, List<Item> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, parent, false);
		}

		final Item o = items.get(position);
		TextView t1 = v.findViewById(R.id.TextView01);
		TextView t2 = v.findViewById(R.id.TextView02);
		TextView t3 = v.findViewById(R.id.TextViewDate);
		ImageView icon = v.findViewById(R.id.fd_Icon1);

		// An image name with no drawable gives 0, which leaves the icon empty.
		icon.setImageResource(c.getResources().getIdentifier(o.getImage(), "drawable", c.getPackageName()));

		t1.setText(o.getName());
		t2.setText(o.getData());
		t3.setText(o.getDate());
		return v;
	}
}
