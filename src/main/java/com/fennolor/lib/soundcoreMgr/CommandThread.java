/*
 * Runs one consumer loop that takes framed commands from a bounded queue and writes them to the
 * current device one at a time, pausing for a set interval before each write. Producers call put,
 * which can block while 100 commands are waiting. setDevice may swap the target at any time; it
 * uses a lock that the loop also holds while writing. Interrupting the thread ends the loop.
 */
package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityString;

import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 *  Container thread for sending out commands to the device.
 */
class CommandThread extends Thread
{
    private static final String TAG = "CommandThread";
    private ArrayBlockingQueue<byte[]> mCommandQueue =
            new ArrayBlockingQueue<>(100);
    private int mDefaultCommandInterval = 20;
    private int mCommandInterval = mDefaultCommandInterval;

    private SoundCoreDevice mDevice = null;
    private final Object mDeviceLock = new Object();

    /**
     * A value above 20 ms replaces the interval, a value below it restores 20 ms, and exactly 20
     * leaves the interval unchanged and returns false.
     */
    public boolean setCommandInterval(int controlValue) {
        if (controlValue > mDefaultCommandInterval) {
            mCommandInterval = controlValue;
            return true;
        } else if (controlValue < mDefaultCommandInterval) {
            mCommandInterval = mDefaultCommandInterval;
            return true;
        } else return false;
    }

    public void setDevice(final SoundCoreDevice device) {
        synchronized (mDeviceLock) {
            mDevice = device;
        }
    }

    public void put(byte[] data) {
        try {
            // If the caller is interrupted while waiting for space, the command is discarded
            // without being sent.
            mCommandQueue.put(data);
        } catch (InterruptedException ignored) {}
    }

    public void resetQueue() {
        mCommandQueue.clear();
    }

    @Override
    public void run()
    {
        CtUtilityLogger.i(TAG, "BEGIN CommandThread");
        this.setName(TAG);

        try {
            while ( true ) {
                byte[] data = mCommandQueue.take();

                // The pause comes after a command is taken and before it is sent, so consecutive
                // sends are spaced at least the interval apart.
                Thread.sleep(mCommandInterval);

                synchronized (mDeviceLock) {
                    if (mDevice != null) {
                        CtUtilityLogger.i(TAG, "CommandThread - Send... datalen:" + data.length +
                                " data:" + CtUtilityString.hexConvert(data));
                        mDevice.sendCommand(data);
                    } else {
                        // With no device set, the taken command is discarded, not requeued.
                        CtUtilityLogger.d(TAG, "run() - device not set.");
                    }
                }
            }
        } catch ( InterruptedException ignored ) {
            CtUtilityLogger.v(TAG, "CommandThread - Interrupted");
        } catch ( NoSuchElementException e ) {
            CtUtilityLogger.e(TAG, "CommandThread - NoSuchElement: " + e.getMessage());
        }
    } 
}
