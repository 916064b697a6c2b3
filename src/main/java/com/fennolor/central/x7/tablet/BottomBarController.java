/*
 * Keeps the phone bottom bar's behaviour except for the devices button, whose click opens the
 * tablet devices page through BasicTabletActivity. The other two overrides only pass through to
 * the phone class.
 */
package com.fennolor.central.x7.tablet;

import android.app.Activity;
import android.view.View;

import com.fennolor.central.x7.BottomBarTab;

/**
 * The phone's bottom bar on the tablet: the same tabs and Back rule, with the devices tab opening
 * the tablet devices page.
 */
public class BottomBarController extends com.fennolor.central.x7.mobile.BottomBarController {

    public BottomBarController(Activity parentActivity) {
        super(parentActivity);
    }

    @Override
    public void initView(BottomBarTab activeTab) {
        super.initView(activeTab);
    }

    @Override
    public boolean handleBackKeyPressed() {
        return super.handleBackKeyPressed();
    }

    @Override
    protected void initDevicesButton() {
        mDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mParentActivity is read with get(). A null result leaves no activity to launch
                // from, so the click is dropped.
                Activity parentActivity = mParentActivity.get();
                if (parentActivity != null) {
                    BasicTabletActivity.showDevicesPage(parentActivity);
                }
            }
        });
    }
}
