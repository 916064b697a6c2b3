/*
 * Runs a named worker thread that prepares an Android Looper, has the CtSoundCoreManager build its
 * handlers on that thread, and then loops messages until cancel quits the looper. Other threads
 * call getLooper, which blocks under this object's monitor until run has published the looper.
 */
package com.fennolor.lib.soundcoreMgr;

import android.os.Looper;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * @internal
 *
 * @hide
 */
class HandlerThread extends Thread {
    public Boolean isRunning = true;
    Looper myLooper;
    CtSoundCoreManager soundcore;

    // for logging the output with coded class name
    private static final String TAG = HandlerThread.class.getSimpleName();

    HandlerThread (CtSoundCoreManager soundcore) {
        super( "HandlerThread" );
        CtUtilityLogger.d(TAG, "HandlerThread() - " + Thread.currentThread().getName());
        this.soundcore = soundcore;
    }

    @Override
    public void run() {
        Looper.prepare();

        // The handlers are created and the looper is stored inside the same lock, so getLooper's
        // notifyAll wake-up arrives only after both are done.
        synchronized (this) {
            soundcore.createHandlers();
            myLooper = Looper.myLooper();
            notifyAll();
        }

        Looper.loop();
        CtUtilityLogger.v(TAG, "run() - after Looper.loop()");
    }

    public Looper getLooper() {
        CtUtilityLogger.i(TAG, "getLooper()");
        synchronized (this) {
            // The while loop re-checks after each wake-up. If the wait is interrupted, the
            // exception is printed and waiting resumes, so this returns only a non-null looper.
            while (myLooper == null) {
                try {
                    CtUtilityLogger.w(TAG, "waiting for looper not to null");
                    wait();
                } catch (InterruptedException e) {
                        e.printStackTrace();

                }
            }
        }

        return myLooper;
    }

    public void cancel() {
        CtUtilityLogger.v(TAG, "cancel()");
        myLooper.quit();
    }

}
