/*
 * Stand-in for GreenDroid's QuickActionWidget: the actions added, shown by show(anchor); a pick
 * is handed to the listener with its position.
 */
package greendroid.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain class here; GreenDroid's QuickActionWidget extends PopupWindow, with its own showing and
 * dismissing.
 */
public abstract class QuickActionWidget {

	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}

	protected final Context context;
	protected final List<QuickAction> actions = new ArrayList<QuickAction>();
	protected OnQuickActionClickListener listener;

	public QuickActionWidget(Context context) {
		this.context = context;
	}

	public void addQuickAction(QuickAction action) {
		actions.add(action);
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		this.listener = listener;
	}

	public abstract void show(View anchor);
}
