/*
 * Stand-in for GreenDroid's GDActivity (no registry serves GreenDroid): a plain Activity whose
 * action-bar content view is the activity's content view.
 */
package greendroid.app;

import android.app.Activity;

public class GDActivity extends Activity {

	/**
	 * Here the layout becomes the whole content view; GreenDroid's GDActivity places it in a frame
	 * below its action bar.
	 */
	public void setActionBarContentView(int resID) {
		setContentView(resID);
	}
}
