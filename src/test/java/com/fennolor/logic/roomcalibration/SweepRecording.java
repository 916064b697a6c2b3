/*
 * Simulates the phone microphone for calibration tests by serving a prepared sweep to
 * Robolectric's recorder shadow, and drives the recorder until the whole sweep has been heard.
 * Microphone turns float samples into little-endian 16-bit PCM and hands it out one read at a
 * time. record waits until a recorder object has been assigned and the sweep-start event has been
 * seen. It then posts platform events and idles the main looper until played() reports every byte
 * served, and finally waits for the expected calibration state. rewind restores the start-up
 * position so the same sweep can play again.
 */
package com.fennolor.logic.roomcalibration;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import com.fennolor.standin.StandInHost;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Test helper: the phone's microphone hearing a sweep, and the recorder's run through it. */
class SweepRecording {

    /**
     * The microphone: silence for the recorder's start-up read (the device starts its tone only
     * once recording runs), then the synthetic sweep as 16-bit PCM, then silence.
     */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] mPcm;
        /**
         * -1 marks that the start-up read has not happened yet; that first read returns only
         * silence and moves the position to 0.
         */
        private int mPos = -1;
        /**
         * record polls this until it is non-null, and volatile makes a write from another thread
         * visible to that poll.
         */
        volatile AudioRecord mRecord;

        Microphone(float[] samples) {
            mPcm = new byte[samples.length * 2];
            for (int i = 0; i < samples.length; i++) {
                // Scales to the 16-bit range, so 0.5 becomes round(16383.5) = 16384 and -1.0
                // becomes -32767; samples beyond ±1 do not fit in 16 bits.
                int v = Math.round(samples[i] * 32767);
                // Low byte first; the cast keeps only the low 8 bits, and v >> 8 keeps the sign,
                // so -1 is stored as 0xFF, 0xFF.
                mPcm[2 * i] = (byte) v;
                mPcm[2 * i + 1] = (byte) (v >> 8);
            }
        }

        synchronized void rewind() {
            mPos = -1;
        }

        synchronized boolean played() {
            return mPos >= mPcm.length;
        }

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Clears the whole requested region first, so any part not filled from the sweep reads
            // as silence.
            Arrays.fill(data, offset, offset + size, (byte) 0);
            if (mPos < 0) {
                mPos = 0;
            } else if (mPos < mPcm.length) {
                // The last chunk may be shorter than the request; the rest of the buffer stays
                // zero.
                int n = Math.min(size, mPcm.length - mPos);
                System.arraycopy(mPcm, mPos, data, offset, n);
                mPos += n;
            }
            // Always reports the full size read, so the recorder treats every read as complete,
            // even after the sweep has ended.
            return size;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the platform's recorder notify its periodic reads until the sweep has been heard. */
    static void record(Microphone mic, List<Object> states, CalibrationState expected) {
        // Events are only posted once the recorder exists and the device has signalled the sweep
        // start.
        StandInHost.await("recording", () -> mic.mRecord != null && states.contains(CalibrationControl.Event.AUDIOSWEEP_STARTED));
        while (!mic.played()) {
            // Each call posts an event for the recorder, wrapped in a WeakReference as this method
            // expects; the idle that follows delivers it on the main looper.
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(mic.mRecord)),
                    ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
            idle();
        }
        // Moves the main looper clock 11 seconds ahead, so tasks delayed after the sweep can run
        // before the state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        StandInHost.await(expected.name(), () -> states.contains(expected));
    }

}
