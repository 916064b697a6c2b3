package com.fennolor.central.x7;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.fennolor.lib.utility.CtUtilitySystemCheck;

/**
 * Base for activities that choose a layout from the screen size.
 */
abstract class RedirectorActivity extends Activity {
	
	/**
	 * Use the tablet layout if the display metrics have tablet dimensions.
	 */
	protected boolean useTabletLayout() {
		// Filled from the default display's metrics, so the result reflects this activity's window
		// manager at call time.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return CtUtilitySystemCheck.isTabletDimension(displayMetrics);
	}

}
