/*
 * Routes messages posted to this handler into CtSoundCoreManager by their what code. Bluetooth
 * callbacks go to handleBluetoothEvent. Trigger and manager event codes both pass their payload to
 * notifyObservers. The delayed connected code goes to handleDelayedDeviceConnectedNotification.
 */
package com.fennolor.lib.soundcoreMgr;

import android.os.Handler;
import android.os.Message;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;

import java.lang.ref.WeakReference;

/**
 * @internal
 *
 * @hide
 */
class NotificationHandler extends Handler {
    /**
     * Senders put these codes in msg.what. Any other value is ignored by the default branch.
     */
    static final int BLUETOOTH_SERVICES_CALLBACK = 1;
    static final int TRIGGER_CALLBACK = 2;
    static final int SOUNDCORE_MANAGER_EVENT_CALLBACK = 3;
    static final int SERVICES_DELAYED_DEVICE_CONNECTED_NOTIFICATION = 4;

    // for logging the output with coded class name
    private static final String TAG = NotificationHandler.class.getSimpleName();
    /**
     * Held weakly so pending messages do not keep the manager alive. Once it has been collected,
     * handleMessage drops every message without acting.
     */
    private final WeakReference<CtSoundCoreManager> mTarget;

    NotificationHandler(CtSoundCoreManager soundcore) {
        CtUtilityLogger.v(TAG, "NotificationHandler()");
        CtUtilityLogger.d(TAG, "NotificationHandler Thread: " + Thread.currentThread().getName());
        mTarget = new WeakReference<>( soundcore );
    }

    @Override
    public void handleMessage(Message msg) {
        CtUtilityLogger.d(TAG, "handleMessage() - message: " + msg.what);
        CtSoundCoreManager soundcore = mTarget.get();
        if (soundcore != null)
        {
            switch (msg.what)
            {
                case BLUETOOTH_SERVICES_CALLBACK:
                    CtUtilityLogger.d(TAG, "handleMessage, BLUETOOTH_SERVICES_CALLBACK");
                    // For this code msg.obj must be a CtBluetoothDeviceManagerCallbackWrapper, or
                    // the cast throws.
                    soundcore.handleBluetoothEvent((CtBluetoothDeviceManagerCallbackWrapper) msg.obj);
                    break;
                case TRIGGER_CALLBACK:
                    CtUtilityLogger.d(TAG, "handleMessage, TRIGGER_CALLBACK");
                    soundcore.notifyObservers(msg.obj);
                    break;
                // The payload is passed on unchanged, exactly as for TRIGGER_CALLBACK.
                case SOUNDCORE_MANAGER_EVENT_CALLBACK:
                    CtUtilityLogger.d(TAG, "handleMessage, EVENT_CALLBACK");
                    soundcore.notifyObservers(msg.obj);
                    break;
                case SERVICES_DELAYED_DEVICE_CONNECTED_NOTIFICATION:
                    soundcore.handleDelayedDeviceConnectedNotification(msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
