/*
 * Builds the float samples of a synthetic recording and writes them to a WAV file for the analysis
 * tests. samples renders the beep and sweep with the engine's own generators, so sweepStart can
 * give the exact sample where the sweep begins. writeWav stores the same mono signal in both
 * channels.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import java.io.File;
import java.io.IOException;

/**
 * Test helper: the engine's own beep and sweep (left pass) as a recording, with leading and
 * trailing silence, an optional tilt of -6 dB per decade around 1 kHz (held between 100 Hz and
 * 10 kHz), a level factor and clipping at full scale.
 */
public class SyntheticSweep {
    public static final int kRate = 48000;
    public static final int kLead = 9600;

    public static float[] samples(float level, boolean tilt) {
        CSweepGenerator gen = new CSweepGenerator(kRate);
        int beep = new CBeepGenerator(kRate).LengthInFile();
        int n = beep + gen.SweepLength();
        float[] l = new float[n], r = new float[n];
        gen.Start(1);
        gen.Fill(l, r, n);
        // Adds 9600 samples (0.2 s) of silence before the signal and half a second after it; with
        // n signal samples the array holds 9600 + n + 24000.
        float[] out = new float[kLead + n + kRate / 2];
        for (int i = 0; i < n; i++) {
            float g = level;
            // The tilt applies only to the sweep, not the beep. It gives +6 dB at 100 Hz and -6 dB
            // at 10 kHz, and the clamp holds it at those values beyond them.
            if (tilt && i >= beep) {
                double db = -6 * Math.log10(gen.Frequency(i - beep) / 1000.0);
                g *= (float) Math.pow(10, Math.max(-6, Math.min(6, db)) / 20);
            }
            // Only the left channel is used; each value is clipped to ±1 after the gain is
            // applied.
            out[kLead + i] = Math.max(-1f, Math.min(1f, l[i] * g));
        }
        return out;
    }

    /** The sweep start a correct analysis finds in samples(). */
    public static int sweepStart() {
        return kLead + new CBeepGenerator(kRate).LengthInFile();
    }

    public static File writeWav(File file, float[] mono) throws IOException {
        file.getParentFile().mkdirs();
        CWav wav = new CWav();
        // Stereo 32-bit float at 48 kHz, with both channels carrying the same samples.
        wav.Create(file.getAbsolutePath(), kRate, 2, CWav.kFloat, 32, mono.length);
        wav.WriteSamples(mono, mono, mono.length);
        wav.Finish();
        return file;
    }
}
