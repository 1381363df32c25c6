/*
 * Backs the country list with CountryItem rows and answers section lookups in which a section
 * number is the row's letter as a char code. getView shows the letter header only on the first row
 * carrying each letter, found by a linear scan, so headers fall at letter boundaries only when
 * rows are grouped by letter, as PinyinComparator's order gives.
 */
package com.selravan.kidsys.extra.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selravan.kidsys.R;

import java.util.List;

/**
 * Country rows: the letter header is shown on the first row of each letter, then name and number.
 * Sections are the letters themselves.
 */
public class CountryAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	private List<CountryItem> list;

	public CountryAdapter(Context context, List<CountryItem> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * The given list itself is held, not a copy, so later changes to it show on the next redraw.
	 */
	public void updateList(List<CountryItem> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_country, parent, false);
		}
		CountryItem item = list.get(position);
		TextView letter = (TextView) convertView.findViewById(R.id.catalog);
		// Example: with rows A, A, B, row 2 maps to section 'B' (66), whose first row is 2, so it
		// gets a header; row 1 maps to 'A', whose first row is 0, so its header is gone. Recycled
		// rows keep their old visibility, which is why both branches set it.
		if (position == getPositionForSection(getSectionForPosition(position))) {
			letter.setVisibility(View.VISIBLE);
			letter.setText(String.valueOf(item.getLetter()));
		} else {
			letter.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.country_name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.country_number)).setText(item.getNumber());
		return convertView;
	}

	/** The first row whose letter is the given one, or -1. */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getLetter() == section) {
				return i;
			}
		}
		// -1 when no row has that letter, for example a sidebar letter with no country.
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return list.get(position).getLetter();
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
