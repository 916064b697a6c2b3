/*
 * Handles the Dolby Digital dynamic-range setting through a DeviceControl service, following the
 * same request-then-callback pattern. getDDDSettings asks for the range only when the device
 * supports DRC. The answer arrives as a GetParamCallback through mObserver, is mapped from 1, 2 or
 * 3 to a DynamicRange by int2Range, and is passed to every listener. setDRCRange maps the other
 * way, writes the value, and notifies listeners at once.
 */
package com.fennolor.central.x7.device;

import android.util.SparseArray;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DDDProperty;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.Property;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DDDSettings {
    private static final String TAG = "DDDSettings";

    private DeviceControl mServices;
    private SharedObserverListeners<Listener> mListeners;

    public enum DynamicRange {
        Full,
        Normal,
        Night,
        Unknown
    }

    public enum Setting {
        MALCOLM_SUBFEATURE_DOLBY_DIGITAL_DECODING(0),
        MALCOLM_SUBFEATURE_DOLBY_DIGITAL_DRC(1);

        /**
         * Maps the numeric keys 0 and 1 to their constants. The static block fills it from
         * values().
         */
        static final SparseArray<Setting> LOOKUP = new SparseArray<Setting>();

        int mSetting;

        static {
            Setting[] settings = values();
            for (Setting setting : settings) {
                LOOKUP.put(setting.mSetting, setting);
            }
        }

        Setting(int setting) {
            mSetting = setting;
        }

        public static Setting lookup(int value) {
            return LOOKUP.get(value);
        }

        public static int lookupKey(Setting setting) {
            int index = LOOKUP.indexOfValue(setting);
            return LOOKUP.keyAt(index);
        }
    }

    public DDDSettings(DeviceControl services) {
        mServices = services;
        // mObserver is a field initializer, so it is already set when the constructor body runs.
        mListeners = new SharedObserverListeners<DDDSettings.Listener>(mServices, mObserver);
    }

    private Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data != null && data instanceof GetParamCallback) {
                handleGetParam((GetParamCallback) data);
            }
        }
    };

    void cleanupListeners() {
        CtUtilityLogger.v(TAG, "cleanupListeners()");

        mListeners.cleanupListeners();
    }

    /**
     * After this call mServices and mListeners are null, so any later call that reaches them
     * fails.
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

    // Feature Support
    public boolean supportDolbyDigitalDRC() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DD_DRC);
    }

    /**
     * When DRC is unsupported the list stays empty and no request is sent.
     */
    public void getDDDSettings() {
        ArrayList<DDDProperty> properties = new ArrayList<DDDProperty>();

        if (supportDolbyDigitalDRC()) {
            properties.add(DDDProperty.DynamicRange.Range);
        }

        if (properties.size() > 0) {
            DDDProperty params[] = properties.toArray(new DDDProperty[properties.size()]);
            mServices.getProperties(params);
        }
    }

    // Dynamic Range
    public void setDRCRange(DynamicRange range) {
        float value = 1;

        switch (range) {
        default:
        case Full:
            value = 1;
            break;

        case Normal:
            value = 2;
            break;

        case Night:
            value = 3;
            break;
        }

        mServices.setProperty(DDDProperty.DynamicRange.Range, value);

        for (Listener listener : mListeners.get()) {
            listener.updateDynamicRange(range);
        }
    }

    /**
     * Each listener receives every param of the callback in order before the next listener is
     * served.
     */
    private void handleGetParam(GetParamCallback callback) {
        for (Listener listener : mListeners.getCopy()) {
            for (GetParamCallback.ParamData data : callback.params()) {
                handleParam(listener, data);
            }
        }
    }

    private void handleParam(Listener listener, GetParamCallback.ParamData data) {
        Property prop = data.property();
        if (null == prop) {
            CtUtilityLogger.d(TAG, "handleParam() - null property in callback");
            return;
        }

        if (prop.equals(DDDProperty.DynamicRange.Range)) {
            listener.updateDynamicRange(int2Range(data.intValue()));
        }
    }

    /**
     * Inverse of the mapping in setDRCRange. Any code other than 1, 2 or 3, for example 0, becomes
     * Unknown.
     */
    private DynamicRange int2Range(int value) {
        DynamicRange range;

        switch (value) {
        case 1:
            range = DynamicRange.Full;
            break;

        case 2:
            range = DynamicRange.Normal;
            break;

        case 3:
            range = DynamicRange.Night;
            break;

        default:
            range = DynamicRange.Unknown;
            break;
        }

        return range;
    }

    public interface Listener {
        public void updateDynamicRange(DynamicRange range);
    }
}
