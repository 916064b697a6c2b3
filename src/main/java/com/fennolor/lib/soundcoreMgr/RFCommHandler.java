package com.fennolor.lib.soundcoreMgr;

import android.os.Handler;
import android.os.Message;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;

import java.lang.ref.WeakReference;

/**
 * RFCommHanlder is used to process response from the Malcolm device
 * It processes responses in a separate thread instead of hijacking
 * the system bluetooth rfcomm read thread .
 *
 */

class RFCommHandler extends Handler {
    private static final String TAG = RFCommHandler.class.getSimpleName();
    /**
     * Held weakly so a queued message cannot keep the manager alive; messages arriving after it is
     * collected are dropped.
     */
    private final WeakReference<CtSoundCoreManager> mTarget;

    /**
     * Constructor.
     *
     * @param manager SoundCoreManager instance.
     */
    RFCommHandler(CtSoundCoreManager manager) {
        CtUtilityLogger.i(TAG, "RFCommHandler()");

        // Need to explicitly call Thread.currentThread().getName() for Handler Thread
        // Debugging purpose.
        CtUtilityLogger.i(TAG, "RFCommHandler Thread: " + Thread.currentThread().getName());

        mTarget = new WeakReference<>(manager);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages processed after the manager has gone are ignored.
        CtSoundCoreManager soundcoreManager = mTarget.get();
        if (soundcoreManager != null) {
            switch (msg.what) {

                // Response received from the device
                case CtBluetoothDevice.RFCOMM_READ:

                    final byte[] response = (byte[]) msg.obj;
                    // arg1 carries the valid length, which may be shorter than the array.
                    final int size = msg.arg1;
                    soundcoreManager.handleIncomingCommands(response, size);
                    break;
            }
        }

    }
}
