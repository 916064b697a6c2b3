/*
 * Drives the three-tab bottom bar shared by the mobile screens, and the navigation between those
 * tabs. An instance binds to one activity through a weak reference, marks the active tab's button,
 * and gives the other two buttons click handlers that call the static show methods. Those static
 * methods share one piece of state, mLastDeviceActivity: leaving for the resources or alarm tab
 * stores the top activity if it is a devices-tab screen, and the next showDevicesPage call reopens
 * that screen once and clears it. handleBackKeyPressed applies back-key rules chosen by the parent
 * activity's simple class name.
 */
package com.fennolor.central.x7.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.MainFeatureItem;
import com.fennolor.central.x7.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class BottomBarController {
    /**
     * Weak, so the controller does not keep its activity alive; every use checks for null and does
     * nothing once the activity is gone.
     */
    protected WeakReference<Activity> mParentActivity = null;

    protected Button mDevicesButton;
    protected Button mResourcesButton;
    protected Button mAlarmButton;

    /**
     * Static and shared by all instances and screens; set by storeMainTabActivity or by the
     * battery mask, then read once and cleared by showDevicesPage.
     */
    private static ComponentName mLastDeviceActivity;

    public BottomBarController(Activity parentActivity) {
        mParentActivity = new WeakReference<>(parentActivity);
    }

    protected void initView(BottomBarTab activeTab) {
        initBottomBar(activeTab);
    }

    protected void initBottomBar(BottomBarTab activeTab) {
        // If the activity is already collected, no buttons are looked up and no click handlers are
        // wired.
        Activity parentActivity = mParentActivity.get();
        if (parentActivity != null) {
            mDevicesButton = (Button) parentActivity
                    .findViewById(R.id.devicesButton);
            mResourcesButton = (Button) parentActivity
                    .findViewById(R.id.resourcesButton);
            mAlarmButton = (Button) parentActivity
                    .findViewById(R.id.alarmButton);

            // Only the active tab gets the selected label color and selected state; the others
            // keep their layout defaults.
            switch (activeTab) {
            case devices: {
                mDevicesButton
                        .setTextColor(mDevicesButton
                                .getResources()
                                .getColor(
                                        R.color.bottom_bar_selected_label));
                mDevicesButton.setSelected(true);
                break;
            }
            case resources: {
                mResourcesButton.setTextColor(mResourcesButton.getResources()
                        .getColor(R.color.bottom_bar_selected_label));
                mResourcesButton.setSelected(true);
                break;
            }
            case alarm: {
                mAlarmButton.setTextColor(mAlarmButton.getResources().getColor(
                        R.color.bottom_bar_selected_label));
                mAlarmButton.setSelected(true);
                break;
            }
            default:
                break;
            }

            // The active tab's button gets no listener, so tapping the current tab does nothing;
            // with the devices tab active, for example, only the resources and alarm buttons are
            // wired.
            if (activeTab != BottomBarTab.devices) {
                initDevicesButton();
            }

            if (activeTab != BottomBarTab.resources) {
                initResourcesButton();
            }

            if (activeTab != BottomBarTab.alarm) {
                initAlarmButton();
            }
        }
    }

    protected void initDevicesButton() {
        // The handler reads the weak reference at click time rather than when it is wired, so a
        // click after the activity is gone is ignored.
        mDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity parentActivity = mParentActivity.get();
                if (parentActivity != null) {
                    showDevicesPage(parentActivity);
                }
            }
        });
    }

    protected void initResourcesButton() {
        mResourcesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity parentActivity = mParentActivity.get();
                if (parentActivity != null) {
                    showResourcesPage(parentActivity);
                }
            }
        });
    }

    protected void initAlarmButton() {
        mAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity parentActivity = mParentActivity.get();
                if (parentActivity != null) {
                    showAlarmPage(parentActivity);
                }
            }
        });
    }

    /**
     * Returns true only when the press became navigation, which happens only for AlarmPageActivity
     * and ResourcesActivity when they are not the task root.
     */
    protected boolean handleBackKeyPressed() {
        boolean consumed = false;
        Activity parentActivity = mParentActivity.get();

        if (parentActivity != null) {
            // At the task root nothing is handled here and false is returned.
            if (parentActivity.isTaskRoot())
                return consumed;

            consumed = true;

            // Screens are matched by simple class name, so renaming one of these classes changes
            // its back behaviour.
            String page = parentActivity.getClass().getSimpleName();
            if (page.equals("DeviceMainActivity")) {
                // From DeviceMainActivity the alarm page is opened and the task is sent to the
                // background, yet the press is reported as not consumed.
                showAlarmPage(parentActivity);
                parentActivity.moveTaskToBack(true);
                consumed = false;
            } else if (page.equals("AlarmSettingActivity")) {
                consumed = false;
            } else if (page.equals("AlarmPageActivity")
                    || page.equals("ResourcesActivity")) {
                showDevicesPage(parentActivity);
            } else {
                consumed = false;
            }
        }

        return consumed;
    }

    /**
     * Example: with the battery mask, mLastDeviceActivity is replaced by a component whose short
     * class name contains BatteryActivity, so the call below opens BatteryActivity; any other mask
     * keeps whatever was stored.
     */
    public static void showDevicesPage(Context context, int startPageMask) {
        if (startPageMask == MainFeatureItem.ITEM_MASK_BATTERY) {
            mLastDeviceActivity = new ComponentName(
                    "com.fennolor.central.mobile",
                    "com.fennolor.central.mobile.BatteryActivity");
        }
        showDevicesPage(context);
    }

    public static void showDevicesPage(Context context) {
        Intent nextActivity;

        // Matching uses contains on the short class name and the first hit wins; a stored name
        // that matches no branch, such as SpkSetupActivity from storeMainTabActivity's list, falls
        // through to DeviceMainActivity.
        if (mLastDeviceActivity != null) {
            if (mLastDeviceActivity.getShortClassName().contains("BatteryActivity")) {
                nextActivity = new Intent(context, BatteryActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("RemoteActivity")) {
                nextActivity = new Intent(context, RemoteActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("SettingsActivity")) {
                nextActivity = new Intent(context, SettingsActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("BluetoothActivity")) {
                nextActivity = new Intent(context, BluetoothActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("SpkProfileSelectionActivity")) {
                nextActivity = new Intent(context, SpkProfileSelectionActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("SpkProfileSelection2Activity")) {
                nextActivity = new Intent(context, SpkProfileSelection2Activity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("SpkProfileSelection3Activity")) {
                nextActivity = new Intent(context, SpkProfileSelection3Activity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("MicProfileSelectionActivity")) {
                nextActivity = new Intent(context, MicProfileSelectionActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("SpkSettingsPageActivity")) {
                nextActivity = new Intent(context, SpkSettingsPageActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("MicSettingsPageActivity")) {
                nextActivity = new Intent(context, MicSettingsPageActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("CinematicActivity")) {
                nextActivity = new Intent(context, CinematicActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("ScoutModeActivity")) {
                nextActivity = new Intent(context, ScoutModeActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("MixerActivity")) {
                nextActivity = new Intent(context, MixerActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("SpkConfigurationActivity")) {
                nextActivity = new Intent(context, SpkConfigurationActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("SpkCalibrationActivity")) {
                nextActivity = new Intent(context, SpkCalibrationActivity.class);
            }
            else if (mLastDeviceActivity.getShortClassName().contains("UserProfileActivity")) {
                nextActivity = new Intent(context, UserProfileActivity.class);
            }
            else {
                nextActivity = new Intent(context, DeviceMainActivity.class);
            }

            // The stored screen is used only once; the next call without a new store opens
            // DeviceMainActivity.
            mLastDeviceActivity = null;
        }
        else {
            nextActivity = new Intent(context, DeviceMainActivity.class);
        }

        // CLEAR_TOP returns to an existing instance by finishing the activities above it,
        // REORDER_TO_FRONT brings a running instance forward, and NO_USER_ACTION keeps the screen
        // being left from receiving onUserLeaveHint.
        nextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(nextActivity);
    }

    public static void showResourcesPage(Context context) {
        // Must run before startActivity, while the devices-tab screen is still the top activity.
        storeMainTabActivity(context);
        Intent nextActivity = new Intent(context, ResourcesActivity.class);
        // Without CLEAR_TOP, the activities above an existing ResourcesActivity are kept when it
        // is brought to the front.
        nextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(nextActivity);
    }

    public static void showAlarmPage(Context context) {
        storeMainTabActivity(context);
        Intent nextActivity = new Intent(context, AlarmPageActivity.class);
        nextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(nextActivity);
    }

    // remembers the top activity if it belongs to the devices tab
    private static void storeMainTabActivity(Context context) {
        // Only the top activity of the most recent task is examined; getRunningTasks(1) limits the
        // list to one entry.
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;

        // Short-class-name fragments of the screens that count as part of the devices tab; a
        // screen whose name matches none of them is never remembered.
        String[] activityList = {
                "DeviceMainActivity",
                "BatteryActivity",
                "RemoteActivity",
                "SettingsActivity",
                "BluetoothActivity",
                "SpkProfileSelectionActivity",
                "SpkProfileSelection2Activity",
                "SpkProfileSelection3Activity",
                "MicProfileSelectionActivity",
                "SpkSettingsPageActivity",
                "MicSettingsPageActivity",
                "CinematicActivity",
                "ScoutModeActivity",
                "MixerActivity",
                "SpkConfigurationActivity",
                "SpkSetupActivity",
                "CalibrationPageMobileActivity",
                "MicLocationMobileActivity",
                "UserProfileActivity"
        };

        // The first contained fragment wins; if nothing matches, the previously stored value is
        // kept, so going from the resources page to the alarm page leaves the earlier devices
        // screen in place.
        for (String activityName : activityList) {
            if (componentInfo.getShortClassName().contains(activityName)) {
                mLastDeviceActivity = componentInfo;
                break;
            }
        }
    }

    /**
     * The caller's intent is redirected to AlarmTriggeredActivity in place, keeping its action and
     * extras, and is started from the parent activity.
     */
    protected void showAlarmTriggeredPage(Intent intent) {
        Activity parentActivity = mParentActivity.get();
        if (parentActivity != null) {
            intent.setClass(parentActivity, AlarmTriggeredActivity.class);
            parentActivity.startActivity(intent);
        }
    }
}
