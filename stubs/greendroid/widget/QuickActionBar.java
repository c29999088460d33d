/*
 * Stand-in for GreenDroid's QuickActionBar: shows the added actions (icon and title) as a list
 * dialog.
 */
package greendroid.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class QuickActionBar extends QuickActionWidget {

	public QuickActionBar(Context context) {
		super(context);
	}

	/**
	 * Ignores the anchor and shows a list dialog, unlike GreenDroid, which pops the bar up beside
	 * the anchor.
	 */
	@Override
	public void show(View anchor) {
		ArrayAdapter<QuickAction> adapter = new ArrayAdapter<QuickAction>(context,
				android.R.layout.select_dialog_item, actions) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				QuickAction action = getItem(position);
				row.setText(action.title);
				row.setCompoundDrawablesWithIntrinsicBounds(action.drawable, null, null, null);
				return row;
			}
		};
		new AlertDialog.Builder(context).setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onQuickActionClicked(QuickActionBar.this, which);
						}
					}
				}).show();
	}
}
