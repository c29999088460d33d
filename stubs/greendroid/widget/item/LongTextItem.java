/*
 * Stand-in for GreenDroid's LongTextItem: a text item for a long text.
 */
package greendroid.widget.item;

public class LongTextItem extends TextItem {

	public LongTextItem(String text) {
		super(text);
	}
}
