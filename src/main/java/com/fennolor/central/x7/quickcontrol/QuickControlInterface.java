package com.fennolor.central.x7.quickcontrol;

import android.content.Context;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.HardwareControl;
import com.fennolor.central.x7.device.QuickControlSettings;

/**
 * The view of QuickControl that the control method and the view use to read device state and push
 * button updates back.
 */
interface QuickControlInterface {

    DeviceServices getDeviceServices();

    /**
     * For UI to manage/update button states received from DeviceServices
     *
     * @param button the button to update
     * @param on true for ON, false for OFF
     */
    public void updateButtonState(QuickControlViewButton button, boolean on);

    public QuickControlSettings getQuickControlSettings();

    public void onShowOrHideQuickControl();

    public HardwareControl getHardwareControl();

    /**
     * Can open the device connection, so callers should not treat it as a plain query.
     */
    public boolean connectDevice();

    public Context getContext();

    public boolean isEnabled();

}
