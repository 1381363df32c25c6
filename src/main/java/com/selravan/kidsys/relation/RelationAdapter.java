/*
 * Builds the cell list once from the relation_names string array and keeps one selected position,
 * which getView highlights and getSelected returns. setSelected triggers a redraw so the highlight
 * moves. Cells are recycled, so each bind resets the text, avatar and background.
 */
package com.selravan.kidsys.relation;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.entity.KeyValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The relation grid of the add-watch profile: one cell per relation, key = relation text,
 * value = its avatar asset "relationship_N.png" (N from 1).
 */
public class RelationAdapter extends BaseAdapter {

	private final Context context;
	private final List<KeyValue> items = new ArrayList<KeyValue>();
	/**
	 * Starts at 0, so the first relation is selected until the user picks another.
	 */
	private int selected = 0;

	public RelationAdapter(Context context) {
		this.context = context;
		String[] names = context.getResources().getStringArray(R.array.relation_names);
		for (int i = 0; i < names.length; i++) {
			// Asset numbers start at 1: i = 0 gives "relationship_1.png" and i = 1 gives
			// "relationship_2.png".
			items.add(new KeyValue(names[i], "relationship_" + (i + 1) + ".png"));
		}
	}

	/**
	 * There is no range check here; an out-of-range position makes getSelected throw from
	 * List.get.
	 */
	public void setSelected(int position) {
		selected = position;
		notifyDataSetChanged();
	}

	public KeyValue getSelected() {
		return items.get(selected);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.relation_grid_item, parent, false);
		}
		KeyValue item = items.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.relation_iv);
		TextView name = (TextView) convertView.findViewById(R.id.relation_tv);
		name.setText(item.key);
		try {
			// The asset is opened and decoded on every bind. If it cannot be opened, the image is
			// cleared so a recycled cell keeps no old avatar.
			InputStream in = context.getAssets().open(item.value);
			icon.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (IOException e) {
			icon.setImageBitmap(null);
		}
		convertView.setBackgroundColor(position == selected ? Color.parseColor("#FFBBDEFB") : Color.TRANSPARENT);
		return convertView;
	}
}
