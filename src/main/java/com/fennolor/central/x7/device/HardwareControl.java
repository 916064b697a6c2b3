/*
 * Exposes a device's hardware buttons, audio levels and mute states to the app, forwarding each
 * query or setting to a DeviceControl and fanning replies back out to Listener objects. Requests
 * return nothing; replies reach this class as objects delivered to its java.util.Observer, which
 * sorts them by callback type and hands each to a handler that notifies every registered listener.
 * The observer and the DeviceControl are both handed to SharedObserverListeners at construction.
 * After cleanup both references are null, so any later call that reaches them throws
 * NullPointerException.
 */
package com.fennolor.central.x7.device;

import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.logic.device.DeviceEventCallback;
import com.fennolor.logic.device.GetAudioLevelCallback;
import com.fennolor.logic.device.GetAudioMuteCallback;
import com.fennolor.logic.device.GetHardwareButtonCallback;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class HardwareControl {

    private static final String TAG = "HardwareControl";

    /**
     * Callbacks a caller implements to learn of device replies; each method is called once per
     * registered listener when the observer receives the matching callback type.
     */
    public interface Listener {
        void updateButtonState(long buttonState);

        void updateAudioLevel(byte index, short value, byte channel);

        void updateAudioMute(byte index, boolean mute);

        void hardwareSubFeatureSupportReady();
    }

    private DeviceControl mServices;
    private SharedObserverListeners<Listener> mListeners;
    /**
     * Receives device replies; null data is skipped, and any object that is none of the four
     * callback types is ignored, so unrelated updates cause no listener calls.
     */
    private Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data == null) {
                // null update
                return;
            }

            if (data instanceof GetHardwareButtonCallback) {
                HardwareControl.this.handleData((GetHardwareButtonCallback) data);
            } else if (data instanceof DeviceEventCallback) {
                HardwareControl.this.handleEvent((DeviceEventCallback) data);
            } else if (data instanceof GetAudioLevelCallback) {
                HardwareControl.this.handleAudioLevelData((GetAudioLevelCallback) data);
            } else if (data instanceof GetAudioMuteCallback) {
                HardwareControl.this.handleAudioMuteData((GetAudioMuteCallback) data);
            }
        }
    };

    public HardwareControl(DeviceControl services) {

        mServices = services;
        // Replies reach the handlers below only through mObserver, which is handed over together
        // with the services here.
        mListeners = new SharedObserverListeners<Listener>(mServices, mObserver);
    }

    void cleanupListeners() {

        CtUtilityLogger.v(TAG, "cleanupListeners()");
        mListeners.cleanupListeners();
    }

    /**
     * Order matters: cleanupListeners needs mListeners, so it runs before the fields are nulled;
     * afterwards addListener, the queries and the setters all dereference null fields and throw
     * NullPointerException.
     */
    void cleanup() {

        CtUtilityLogger.v(TAG, "cleanup()");
        cleanupListeners();
        mListeners = null;
        mServices = null;
    }

    public void addListener(Listener listener) {

        mListeners.addListener(listener);
    }

    public void removeListener(Listener listener) {

        mListeners.removeListener(listener);
    }

    public boolean supportHardwareButtons() {

        return mServices.supportHardwareButtons();
    }

    /**
     * The state is not returned here; listeners receive a button state only when a
     * GetHardwareButtonCallback reaches the observer.
     */
    public void getButtonState() {

        mServices.getButtonStates();
    }

    public boolean supportSBXMasterEnable() {

        return mServices.isButtonSupported(DeviceControl.BUTTON_SBX);
    }

    public boolean supportVIPEnable() {
        return mServices.isButtonSupported(DeviceControl.BUTTON_VIP);
    }

    public boolean isButtonSupported(int button) {
        return mServices.isButtonSupported(button);
    }

    public void setButton(int buttonId, boolean enable) {
        mServices.setButton(buttonId, enable);
    }

    public boolean isAudioControlReady() {

        return mServices.isAudioControlReady();
    }

    public ArrayList<stAudioControl> getAudioControl() {

        return mServices.getAudioControl();
    }

    public void getAudioLevel(byte index) {

        mServices.getAudioLevel(index);
    }

    public void getAudioLevel(byte index, byte dwChannelNum) {
        mServices.getAudioLevel(index, dwChannelNum);
    }

    public void setAudioLevel(byte index, short dwLevel) {
        mServices.setAudioLevel(index, dwLevel);
    }

    public void setAudioLevel(byte index, short dwLevel, byte dwChannelNum) {
        mServices.setAudioLevel(index, dwLevel, dwChannelNum);
    }

    public void getAudioMute(byte index) {

        CtUtilityLogger.d(TAG, "getAudioMute(): index " + index);
        mServices.getAudioMute(index);
    }

    public void setAudioMute(byte index, boolean muted) {

        mServices.setAudioMute(index, muted);
    }

    /**
     * Requests the current mute and volume of every source control in the list from
     * getAudioControl, using each control's list position as its index; a null list requests
     * nothing. For example, a source at position 2 with mute and two channels leads to
     * getAudioMute(2), getAudioLevel(2, 1) and getAudioLevel(2, 2).
     */
    public void getAudioPlaybackSettings() {
        ArrayList<stAudioControl> list = this.getAudioControl();
        if (list != null) {
            for (byte index = 0; index < list.size(); index++) {
                stAudioControl audioControl = list.get(index);
                if (audioControl.isSource()) {
                    // Check if it has mute
                    if (audioControl.hasMute()) {
                        this.getAudioMute(index);
                    } else if (audioControl.getType() == 1
                            && this.isButtonSupported(DeviceControl.BUTTON_SPK_MUTE)) {
                        this.getButtonState();
                    }

                    // Check if it has volume: query each channel, or the control itself if it has none
                    if (audioControl.getNumChannels() > 0) {
                        // Channels are numbered from 1 up to and including getNumChannels, not
                        // from 0.
                        for (byte channel = 1; channel <= audioControl.getNumChannels(); channel++) {
                            this.getAudioLevel(index, channel);
                        }
                    } else {
                        this.getAudioLevel(index);
                    }
                }
            }
        }
    }

    private void handleData(GetHardwareButtonCallback data) {

        // The reply's fields are passed unchanged to every listener in the list returned by
        // getCopy.
        for (Listener listener : mListeners.getCopy()) {
            listener.updateButtonState(data.state());
        }
    }

    private void handleAudioLevelData(GetAudioLevelCallback data) {
        for (Listener listener : mListeners.getCopy()) {
            listener.updateAudioLevel(data.index(), data.level(), data.channelNum());
        }
    }

    private void handleAudioMuteData(GetAudioMuteCallback data) {
        CtUtilityLogger.v(TAG, "handleAudioMuteData() index: " + data.index() + " state: " + data.state());
        for (Listener listener : mListeners.getCopy()) {
            listener.updateAudioMute(data.index(), data.state());
        }
    }

    private void handleEvent(DeviceEventCallback data) {

        // Only the device-ready event is forwarded, as hardwareSubFeatureSupportReady; every other
        // DeviceEventCallback is dropped.
        if (data.event() == DeviceEvent.eDeviceEvent_DeviceReady) {
            for (Listener listener : mListeners.getCopy()) {
                listener.hardwareSubFeatureSupportReady();
            }
        }
    }
}
