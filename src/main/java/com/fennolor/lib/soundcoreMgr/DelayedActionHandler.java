/*
 * Turns delayed messages into calls on the sound core manager. It holds the manager only through a
 * weak reference, so a pending message does not keep the manager alive. Each message type maps to
 * one manager action, and once the manager has been collected, messages are ignored.
 */
package com.fennolor.lib.soundcoreMgr;

import android.os.Handler;
import android.os.Message;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

/**
 * This class facilitate the delaying actions for the CtSoundCoreManager.
 */
class DelayedActionHandler extends Handler
{
    final static int MESSAGE_COMMIT = 1;
    final static int MESSAGE_EQPRESET_MATCHING = 2;
    final static int MESSAGE_VFXPRESET_MATCHING = 3;
    final static int MESSAGE_MICEQPRESET_MATCHING = 4;

    private final static String TAG = "DelayedActionHandler";

    private final WeakReference<CtSoundCoreManager> mTarget;

    /**
     * Constructor.
     *
     * @param target The CtSoundCoreManager to notify when time's up
     */

    DelayedActionHandler(CtSoundCoreManager target)
    {
        CtUtilityLogger.i(TAG, "DelayedActionHandler()");
        CtUtilityLogger.i(TAG, "DelayedActionHandler Thread: " + Thread.currentThread().getName());
        // The handler is bound to the looper of the constructing thread, so the manager's actions
        // run on that thread.
        mTarget = new WeakReference<>(target);
    }

    @Override
    public void handleMessage(Message msg)
    {
        CtSoundCoreManager target = mTarget.get();

        if (target != null) {
            switch(msg.what) {
                case MESSAGE_COMMIT:
                    // An action runs only when no later message of the same type is queued, so a
                    // burst of posts collapses into one call after the last delay ends.
                    if (!hasMessages(MESSAGE_COMMIT))
                        target.commitSettingsToDevice();
                    break;
                case MESSAGE_EQPRESET_MATCHING:
                    if (!hasMessages(MESSAGE_EQPRESET_MATCHING))
                        target.handleCurrentActiveGEQPreset();
                    break;
                case  MESSAGE_VFXPRESET_MATCHING:
                    if (!hasMessages(MESSAGE_VFXPRESET_MATCHING))
                        target.handleCurrentActiveVFXPreset();
                    break;
                case MESSAGE_MICEQPRESET_MATCHING:
                    if (!hasMessages(MESSAGE_MICEQPRESET_MATCHING))
                        target.handleCurrentActiveMicEQPreset();
                    break;
                default:
            }
        }
    }
}
