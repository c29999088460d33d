/*
 * The next dialog's parameters live in static fields, and the dialog is built from them when
 * showDialog asks for it. Every setTxtDialogParam overload ends in the String-title overload,
 * which resets all fields. onCreateDialog then reads whatever was set last, so the parameters must
 * be set before each showDialog. Because the fields are static, all screens share one set of
 * parameters.
 */
package com.ixrolor.qpyplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.EditText;

import greendroid.app.GDActivity;

/**
 * Base screen whose dialogs are built from the params last given to setTxtDialogParam: an id in
 * [8000, 12000) is a prompt holding editText_prompt, any other id a confirm or message dialog.
 */
public class WBase extends GDActivity {

	/**
	 * Bumped after each use so that every showDialog gets a new id. Android builds a dialog only
	 * once per id and would otherwise show the earlier one again.
	 */
	public static int dialogIndex = 0;

	/**
	 * Shared by every instance because the setters are static; the last call wins.
	 */
	private static int dIcon;
	private static int dTitleId;
	private static String dTitle;
	private static String dMessage;
	private static String dValue;
	private static OnClickListener dYes;
	private static OnClickListener dNo;

	public static void setTxtDialogParam(int icon, int title, OnClickListener yes) {
		// Passes a null cancel listener, so the cancel button only closes the dialog.
		setTxtDialogParam(icon, title, yes, null);
	}

	public static void setTxtDialogParam(int icon, int title, OnClickListener yes,
			OnClickListener no) {
		setTxtDialogParam(icon, title, null, yes, no);
	}

	public static void setTxtDialogParam(int icon, int title, String value,
			OnClickListener yes, OnClickListener no) {
		// Clears every field first (a null title selects the String overload). The title id and
		// the value must therefore be set after this call; in the other order they would be wiped.
		setTxtDialogParam(icon, null, null, yes, no);
		dTitleId = title;
		dValue = value;
	}

	public static void setTxtDialogParam(int icon, String title, String message,
			OnClickListener yes, OnClickListener no) {
		dIcon = icon;
		// Zero title id and null value unless the int-title overload sets them afterwards.
		dTitleId = 0;
		dTitle = title;
		dMessage = message;
		dValue = null;
		dYes = yes;
		dNo = no;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (dIcon != 0) {
			builder.setIcon(dIcon);
		}
		// A text title takes precedence; the resource id is used only when the text is null.
		if (dTitle != null) {
			builder.setTitle(dTitle);
		} else {
			builder.setTitle(dTitleId);
		}
		// Ids from 8000 to 11999 get the editable prompt, filled with dValue. For example, 8001
		// shows a prompt, while 12000 (the first script output) shows dMessage instead.
		if (id >= 8000 && id < 12000) {
			View view = getLayoutInflater().inflate(R.layout.prompt, null);
			((EditText) view.findViewById(R.id.editText_prompt)).setText(dValue);
			builder.setView(view);
		} else if (dMessage != null) {
			builder.setMessage(dMessage);
		}
		// Both buttons are always added; with null listeners they just dismiss the dialog.
		return builder.setPositiveButton(android.R.string.ok, dYes)
				.setNegativeButton(android.R.string.cancel, dNo).create();
	}
}
