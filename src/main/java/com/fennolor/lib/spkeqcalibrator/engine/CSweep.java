/*
 * Drives a speaker measurement by pairing a streaming sweep generator with a sweep-response
 * analyzer, both built at the same sample rate. The constructor stores the mic-compensation and
 * output-folder settings in static fields, passes them to Filename and creates the folders. Play
 * emits the sweep. PostProcess, Analyze, TestVector0 and PostProcessAveraging load recordings and
 * run the per-side frequency-response processors with the mic calibration buffer. The getters
 * return data only after Analyze or TestVector0 has set mHasData; reset clears it.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.CharBuffer;

public class CSweep {
    protected CSweepResponse mResponse;
    protected CStreamingSweepGenerator mSweepGen;
    protected int mSampleRate = 48000;
    private CharBuffer mMicCalCharBuf = null;
    private boolean mHasData = false;
    
    public static final int kDefaultSampleRate = 48000;
    /**
     * These settings are static and shared by all instances. Each five-argument construction
     * overwrites them, so the shorter constructors reuse whatever values were stored last.
     */
    private static boolean sIgnoreMicComp = false;
    /**
     * Passed to Filename.createFolders as the number of sweep folders to create.
     */
    private static final int MAX_NUM_SWEEP = 0x01;
    private static String sOutputPath = null;
    private static boolean sUseExtPath = false;
    
    private Context mContext = null;

    public CSweep(Context context) {
        this(context, kDefaultSampleRate);
    }

    public CSweep(Context context, int sampleRate) {
        this(context, sampleRate, sIgnoreMicComp, sUseExtPath, sOutputPath);
    }
    
    public CSweep(Context context, int sampleRate, boolean ignoreMicComp, boolean useExternalFolder, String output) {
        mContext = context;
        mSampleRate = sampleRate;
        mSweepGen = new CStreamingSweepGenerator(context, mSampleRate);
        mResponse = new CSweepResponse(context, mSampleRate);
        sIgnoreMicComp = ignoreMicComp;
        CSweep.sUseExtPath = useExternalFolder;
        CSweep.sOutputPath = output;        
        Filename.setUseExternalFolder(CSweep.sUseExtPath);
        Filename.setOutputFolder(CSweep.sOutputPath);
        // Folders are created only after both the external-folder flag and the output path have
        // been set, so they follow the new settings.
        Filename.createFolders(context, MAX_NUM_SWEEP);
    }
    
    /* enable or disable the mic compensation */
    public void SetMicCompensationIgnored(boolean ignore){ sIgnoreMicComp = ignore;}

    public void useExternalFolder(boolean use) {
        // Reconfigures only when the value changes, so repeated calls with the same flag do not
        // recreate the folders.
        if (sUseExtPath != use) {
            sUseExtPath = use;
            Filename.setUseExternalFolder(sUseExtPath);
            Filename.createFolders(mContext, MAX_NUM_SWEEP);
        }
    }

    public void setOutputFolder(String path) {
        // A null path is ignored, and an unchanged path does nothing.
        if (path != null && !path.equals(sOutputPath)) {
            sOutputPath = path;
            Filename.setOutputFolder(sOutputPath);
            Filename.createFolders(mContext, MAX_NUM_SWEEP);
        }
    }

    public void SetMicCalibrationFRDCharBuf(CharBuffer charBuf) {
        mMicCalCharBuf = charBuf;
    }

    int SendCoefs() {
        return SendCoefs(true);
    }

    public int Play() {
        return mSweepGen.Play();
    }

    public int PostProcess(int minFreq, int maxFreq, int nIndex) throws IOException {
        // Defaults: a 0 dB offset, limits of -100 and 100, and smoothing of 0.56.
        return PostProcess(minFreq, maxFreq, 0.0f, -100, 100, 0.56f, nIndex);
    }
    
    public int PostProcess(int minFreq, int maxFreq, float dcboffset, float dcbmin, float dcbmax, float smoothing, int nIndex) throws IOException {
        int result = 0;
        
        // single file processing
        for (int side = CSide.getMin();
                CSide.Valid(side);
                ++side
                ) {
                        
            result =
                    mResponse.Open(Filename.SweepFilename(mContext, side), nIndex, side);
            
            if ( CError.OK(result) ) {
                
                // The mic calibration buffer is set again on every pass, so a buffer supplied
                // after construction still applies.
                mResponse.FreqResponseProcessor(side).SetMicCalFRDCharBuf(mMicCalCharBuf);
                mResponse.FreqResponseProcessor(side).Process(minFreq, maxFreq, dcboffset, dcbmin, dcbmax, smoothing, side);
                
            } else {
                
                break;
                
            }
        }
        // Only a zero result is replaced by SendCoefs's value, which is also 0.
        if (result == 0)
            result = SendCoefs(true);
        
        return result;
    }
    
    public int TestVector0() throws IOException {
        return TestVector0(150, 20000, 0.0f, -100, 100, 0.56f, null, 0);
    }
    
    public int TestVector0(int minFreq, int maxFreq, float dcboffset, float dcbmin, float dcbmax, float smoothing, String targetname, int index) throws IOException {
        String test_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoomCalibration/test";
        int result =
                mResponse.Open(test_path + "/signals/playrec_testvector0.wav", index, 0);
        
        if ( CError.OK(result) ) {
            mResponse.FreqResponseProcessor(0).SetMicCalFRDCharBuf(mMicCalCharBuf);
            // Unlike PostProcess, this call also passes the mic-compensation flag and true, and it
            // processes side 0 only.
            mResponse.FreqResponseProcessor(0).Process(minFreq, maxFreq, dcboffset, dcbmin, dcbmax, smoothing, 0, sIgnoreMicComp, true);
            mResponse.Close();
            
            // result
            String combinedTest = test_path + "/results/win32/" + targetname;
            File d = new File(combinedTest);
            d.mkdirs();
            // Writes the real and imaginary coefficient files for side 0 into the results folder
            // named by targetname.
            mResponse.FreqResponseProcessor(0).WriteMalcolm(combinedTest + "/coef_re_l.txt", combinedTest + "/coef_im_l.txt");
            // refs
            String combinedTestAck = test_path + "/reference/" + targetname;
            File d2 = new File(combinedTestAck);
            d2.mkdirs();
            // Setting this lets the getters return the processor arrays instead of null.
            mHasData = true;
        }
        
        return result;
    }
    
    public int PostProcessAveraging(int minFreq, int maxFreq) {
        return PostProcessAveraging(minFreq, maxFreq, 0.0f, -100, 100, 0.56f);
    }

    public int PostProcessAveraging(int minFreq, int maxFreq, float dcboffset, float dcbmin, float dcbmax, float smoothing) {
        // The second CSweep is built with this instance's context and sample rate. Its constructor
        // re-applies the static folder settings.
        CSweep sweep2 = new CSweep(mContext, mSampleRate);
        
        // The raw FRD files come from fixed relative paths: the sweep1 files go into this instance
        // and the sweep2 files into the second one.
        mResponse.FreqResponseProcessor(0).ReadFRD("sweep1/raw_l.frd");
        mResponse.FreqResponseProcessor(1).ReadFRD("sweep1/raw_r.frd");
        sweep2.mResponse.FreqResponseProcessor(0).ReadFRD("sweep2/raw_l.frd");
        sweep2.mResponse.FreqResponseProcessor(1).ReadFRD("sweep2/raw_r.frd");
        
        for (int side = CSide.getMin();
                CSide.Valid(side);
                ++side
                ) {
            
            // After averaging the second sweep into this side, Process runs on a new processor
            // built from the averaged one rather than on mResponse's own. The method always
            // returns 0.
            mResponse.FreqResponseProcessor(side).AverageIn(sweep2.mResponse.FreqResponseProcessor(side));
            CFreqResponseProcessor rp = new CFreqResponseProcessor(mContext, mResponse.FreqResponseProcessor(side));
            
            rp.SetMicCalFRDCharBuf(mMicCalCharBuf);
            rp.Process(minFreq, maxFreq, dcboffset, dcbmin, dcbmax, smoothing, side);
        }
        
        return 0;
    }
    
    void SweepDirty() {
        
        for (int side = CSide.getMin();
                CSide.Valid(side);
                ++side
                ) {
            Filename.Remove( Filename.VSweepFilename(mContext,side) );
            Filename.Remove( Filename.VRawFilename(mContext,side) );
            
            // also remove the files of sweep index 1, then restore the current index
            int currIdx =  CGlobalSweepIndex.instance().getIndex();
            CGlobalSweepIndex.instance().assign(1);
            Filename.Remove( Filename.VSweepFilename(mContext,side) );
            Filename.Remove( Filename.VRawFilename(mContext,side) );
            CGlobalSweepIndex.instance().assign(currIdx);

        }
    }
    
    public int Analyze(int minFreq, int maxFreq, float dcboffset, float dcbmin, float dcbmax, float smoothing, String destName, int index) throws IOException {
        // The index is recorded in the global singleton as well as passed to Open.
        CGlobalSweepIndex.instance().assign(index);
        int result = mResponse.Open(destName, index, 0);
        if (CError.OK(result)) {
            mResponse.FreqResponseProcessor(0).SetMicCalFRDCharBuf(mMicCalCharBuf);
            // Only side 0 of destName is processed, with the mic-compensation flag applied.
            mResponse.FreqResponseProcessor(0).Process(minFreq, maxFreq, dcboffset, dcbmin, dcbmax, smoothing, 0, sIgnoreMicComp, true);
            mResponse.Close();
            mHasData = true;
        }
        
        return result;
    }
    
    public void reset() {
        mResponse.reset();
        mHasData = false;
    }
    
    public FRDPair[] getFrequencyResponse(int channel) {
        if ( mHasData ) {
            // Returns the processor's own array reference, so a caller's changes affect the stored
            // data.
            return mResponse.FreqResponseProcessor(channel).mPairRaw;
        } else {
            return null;
        }
    }
    
    public FRDPair[] getCoefficientFull(int channel) {
        if ( mHasData ) {
            return mResponse.FreqResponseProcessor(channel).mPair;
        } else {
            return null;
        }
    }

    public byte[] getCoefficientTransfer(int channel) {
        if (mHasData) {
            return mResponse.FreqResponseProcessor(channel).getCoefficientTransfer();
        } else {
            return null;
        }
    }
    
    /**
     * Returns 0 whatever the value of end.
     */
    int SendCoefs(boolean end) {
        return 0;
    }
}
