/*
 * Stand-in for the switch backport the app was written against (no registry serves it): the
 * platform's android.widget.Switch does the work. Only the constructors that layouts and code use.
 */
package android.switchwidget.backport.app;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
