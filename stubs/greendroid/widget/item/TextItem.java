/*
 * Stand-in for GreenDroid's TextItem: a list item with a text and tags kept by key.
 */
package greendroid.widget.item;

import android.util.SparseArray;

public class TextItem {

	public String text;
	private final SparseArray<Object> tags = new SparseArray<Object>();

	public TextItem(String text) {
		this.text = text;
	}

	public void setTag(int key, Object value) {
		tags.put(key, value);
	}

	public Object getTag(int key) {
		return tags.get(key);
	}
}
