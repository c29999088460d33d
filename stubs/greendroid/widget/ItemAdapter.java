/*
 * Stand-in for GreenDroid's ItemAdapter: a list adapter of items, each row showing the item's
 * text and, for a DrawableItem, its icon.
 */
package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import greendroid.widget.item.DrawableItem;
import greendroid.widget.item.TextItem;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends BaseAdapter {

	private final Context context;
	private final List<TextItem> items = new ArrayList<TextItem>();

	public ItemAdapter(Context context) {
		this.context = context;
	}

	public void add(TextItem item) {
		items.add(item);
	}

	public void remove(TextItem item) {
		items.remove(item);
	}

	public void clear() {
		items.clear();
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

	/**
	 * Rows here are plain padded TextViews with the icon on the left; GreenDroid's ItemAdapter has
	 * each item create its own item view instead.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView instanceof TextView ? (TextView) convertView
				: new TextView(context);
		TextItem item = items.get(position);
		row.setText(item.text);
		row.setPadding(12, 12, 12, 12);
		int icon = item instanceof DrawableItem ? ((DrawableItem) item).drawableId : 0;
		row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		return row;
	}
}
