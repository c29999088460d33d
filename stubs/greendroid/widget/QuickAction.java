/*
 * Stand-in for GreenDroid's QuickAction: an icon and a title.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class QuickAction {

	public final Drawable drawable;
	public final CharSequence title;

	public QuickAction(Context ctx, Drawable d, int titleId) {
		this.drawable = d;
		this.title = ctx.getResources().getString(titleId);
	}
}
