/*
 * Base for the mobile pages that share a bottom bar. Subclasses call initView with their layout
 * and tab, which sets the content and creates the bar controller. The back key is offered to that
 * controller first and only reaches the default handling when the controller declines it. The
 * static helpers forward page navigation to the controller class.
 */
package com.fennolor.central.x7.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.fennolor.central.x7.BottomBarTab;

public abstract class BasicMobileActivity extends FragmentActivity {
	protected BottomBarController mBottomBarController;
	
	/**
	 * Must run before any back key press, because onKeyDown dereferences the controller created
	 * here.
	 */
	protected void initView(int resourceId, BottomBarTab tabId) {
		setContentView(resourceId);
		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initView(tabId);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mBottomBarController.handleBackKeyPressed()) {
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public static void showDevicesPage(Context context, int startPageMask) {
		BottomBarController.showDevicesPage(context, startPageMask);
	}
	
	public static void showDevicesPage(Context context) {
		BottomBarController.showDevicesPage(context);
	}
	
	public static void showResourcesPage(Context context) {
		BottomBarController.showResourcesPage(context);
	}
	
	public static void showAlarmPage(Context context) {
		BottomBarController.showAlarmPage(context);
	}
	
	protected void showAlarmTriggeredPage(Intent intent) {
		mBottomBarController.showAlarmTriggeredPage(intent);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Setting the class loader lets app parcelables in the bundle be read.
		savedInstanceState.setClassLoader(getClass().getClassLoader());
	}
}
