/*
 * Generates an exponential sine sweep preceded by beeps, on the left channel, the right channel or
 * both. init derives the sweep constants from the sample rate and the length. Start resets the
 * sample counter and starts the beep for the chosen side. Each Fill variant (interleaved or split,
 * float or 16-bit) writes beep frames first, then sweep samples at amplitude 0.25, then silence
 * once the sweep ends. Frequency and SampleNumber convert between a sample index and the
 * instantaneous frequency.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

public class CSweepGenerator {
    protected int          minfreq;
    protected int          maxfreq;
    protected int          mSampleRate;

    /**
     * Lower bound on the index returned by SampleNumber.
     */
    protected static final int kMinPos = 3200;
    protected double          mTotalSamples_D;
    protected int          mTotalSamples;
    protected int          mCurSample;
    protected static final int kDefaultSweepLengthInSeconds = 6;

    protected static final int kMaxLengthInSeconds = 32;

    protected double          T;
    protected double          w1;
    protected double          w2;
    /**
     * Phase constants: the phase at time t is K·(exp(t/L)−1), which gives an instantaneous angular
     * frequency of w1·exp(t/L), rising from w1 at t=0 to w2 at t=T.
     */
    protected double          theta, K, L, Kover2piL;
    protected int mSideCounter;
    protected CBeepGenerator mBeep = null;
    
    /**
     * Bit mask: 1 is left, 2 is right, 3 is both.
     */
    class Side {
        protected int sidebits = kLeft;
        public static final int kLeft  = 0x1;
        public static final int kRight = 0x2;
        public static final int kSimul = kLeft | kRight;
        
        public boolean Left() {
            return (sidebits & kLeft) != 0;
        }

        public boolean Right() {
            return (sidebits & kRight) != 0;
        }
        
        /**
         * From kLeft it moves to kRight; from any other value it moves to kSimul.
         */
        public int increment() {
            if (sidebits != kLeft)
                sidebits = kSimul;
            else
                sidebits = kRight;
            return sidebits;
        }
        
        public int assign(int bits) {
            sidebits = bits;
            return sidebits;
        }
        
    }
    
    protected Side mSide = null;
    
    
    public CSweepGenerator(int sampleRate) {
        
    	mSampleRate = sampleRate;
        mSide = new Side();
        mBeep = new CBeepGenerator(mSampleRate);
        mSweepLengthInSeconds = kDefaultSweepLengthInSeconds;
        init();
    }
    /**
     * Passing -1 reads the length without changing it, because only positive values are applied.
     */
    int SweepLengthInSeconds() {return SweepLengthInSeconds(-1);}
    
    int SweepLengthInSeconds(int val) { 
        
        if ( val > 0 ) {
        	// For example, 40 is clamped to 32. After any change, init recomputes every sweep
        	// constant.
        	mSweepLengthInSeconds = val > kMaxLengthInSeconds ? kMaxLengthInSeconds : val;
        	init();
        }
        return mSweepLengthInSeconds; 
    }
    
    int mSweepLengthInSeconds;
    
    void init() {
        minfreq = 20;
        // At 48000 Hz this gives 21000; at 32000 Hz it gives 16000, half the rate.
        maxfreq = (mSampleRate < 42000) ? (mSampleRate/2) : 21000;
        
        T  = mSweepLengthInSeconds;
        w1 = minfreq * 2 * Math.PI;
        w2 = maxfreq * 2 * Math.PI;
        theta = 0;
        // At 48000 Hz with T=6, w2/w1 = 21000/20 = 1050, ln(1050) ≈ 6.956, so L ≈ 0.8625 s.
        K = (T*w1) / Math.log(w2/w1);
        L = T / Math.log(w2/w1);
        // This equals w1/(2π), i.e. minfreq, so Frequency(n) = minfreq·exp(t/L).
        Kover2piL = K / (L*2*Math.PI);
        
        // number of samples in the sweep
        mTotalSamples = (int) (T*mSampleRate + 0.5);
        
        // the same length as a double
        mTotalSamples_D = mTotalSamples;
        
        // past the end, so the sweep is not running until Start
        mCurSample = mTotalSamples + 1;
    }

    // Number of sweep samples returned by calls to integer Fill
    public int SweepLength() { return mSweepLengthInSeconds*mSampleRate; }   

    // Number of sample-frames, 2 per sweep sample, output to the audio device    
    public int TotalSampleFramesOutput() {
        return 2*(SweepLength() + mBeep.LengthInFile());
    }
    
    public final float MinFreq(){ return minfreq; }
    public final float MaxFreq(){ return maxfreq; }
    public final int SampleRate() {return mSampleRate;}

    public void Start(int side) {
        mSide.assign(side);
        // A counter of 1 means Fill's end check decrements it to 0, so no further side is started
        // automatically.
        mSideCounter = 1;
        mCurSample   = 0;
        // Uses beep channel 0 for left or both, and 1 for right only.
        mBeep.Start((mSide.Left()) ? 0 : 1);
    }
    
    public final boolean Running() { return mCurSample < mTotalSamples; }
    public void Fill(float [] buffer, int frames) {
        
        int i=0;

        // composition - beeps and then sweep
        if ( mBeep.Running() ) {
            int n = mBeep.Fill(buffer, frames);
            frames          -= n;
            // Interleaved output advances by two samples per beep frame.
            i               += 2*n;
        }
        
        while ( frames-- > 0 ) {
            
            if ( Running() ) {
                // T·mCurSample/mTotalSamples_D is the elapsed time in seconds, so x = t/L and the
                // phase starts at theta.
                double x = T * mCurSample/mTotalSamples_D / L;
                double w = K * (Math.exp(x) - 1) + theta;
                float val = (float)(0.25*Math.sin(w));
                
                // Each channel receives the sample only if its bit is set; with kSimul, both do.
                buffer[i++] = mSide.Left() ? val : 0;
                buffer[i++] = mSide.Right()? val : 0;
                ++mCurSample;
                
            } else { // silence once the signal has finished
                buffer[i++] = 0;
                buffer[i++] = 0;
            }
        }
        
        if ( !Running() ) {
            if ( --mSideCounter > 0 ) {
                Start(mSide.increment());
            }
        }
    }


    public void Fill(short [] buffer, int frames) {
        int i=0;
        
        // composition - beeps and then sweep
        if ( mBeep.Running() ) {
            int n = mBeep.Fill(buffer, frames);
            frames          -= n;
            i               += 2*n;
        }
        
        while ( frames-- > 0 ) {
            if ( Running() ) {
                double x = T * mCurSample/mTotalSamples_D / L;
                double w = K * (Math.exp(x) - 1) + theta;
                float val = (float)(0.25*Math.sin(w));
                // The float sample is converted to 16 bits with FloatingFixedValueConvertor before
                // being written to both channels.
                short shortval = FloatingFixedValueConvertor.Float32ToInt16(val);
                buffer[i++] = mSide.Left() ? shortval : 0;
                buffer[i++] = mSide.Right()? shortval : 0;
                ++mCurSample;
            } else {
                buffer[i++] = 0;
                buffer[i++] = 0;
            }
        }

        if ( !Running() ) {
            if ( --mSideCounter > 0 ) {
                Start(mSide.increment());
            }
        }
    }
    
    
    public void Fill(float [] l, float[] r, int frames) {
        
        int i = 0;

        // beeps first, then the sweep
        if ( mBeep.Running() ) {
            long n = mBeep.Fill(l, r, frames);
            frames -= n;
            // Split buffers advance by one index per beep frame.
            i      += n ;
        }
        
        while ( frames-- > 0 ) {
            
            if ( Running() ) {
                double x = T * mCurSample/mTotalSamples_D / L;
                double w = K * (Math.exp(x) - 1) + theta;
                float val = (float)(0.25*Math.sin(w));
                
                l[i] = mSide.Left() ? val : 0;
                r[i] = mSide.Right()? val : 0;
                
                ++mCurSample;
                
                ++i;
                
            } else {
                
                l[i] = 0;
                r[i] = 0;
                
                ++i;
            }
        }
        
        if ( !Running() ) {
            if ( --mSideCounter > 0 ) {
                Start(mSide.increment());
            }
        }
    }
    
    public void Fill(short [] l, short[] r, int frames){
        int i = 0;

        // beeps first, then the sweep
        if ( mBeep.Running() ) {
            long n = mBeep.Fill(l, r, frames);
            frames -= n;
            i      += n ;
        }
        
        while ( frames-- > 0 ) {         
            if ( Running() ) {
                double x = T * mCurSample/mTotalSamples_D / L;
                double w = K * (Math.exp(x) - 1) + theta;
                float val = (float)(0.25*Math.sin(w));
                short shortval = FloatingFixedValueConvertor.Float32ToInt16(val);
                l[i] = mSide.Left() ? shortval : 0;
                r[i] = mSide.Right()? shortval : 0;
                ++mCurSample;
                ++i;
            } else {
                
                l[i] = 0;
                r[i] = 0;
                
                ++i;
            }
        }

        if ( !Running() ) {
            if ( --mSideCounter > 0 ) {
                Start(mSide.increment());
            }
        }
    }
    
    public double Frequency(int sample) {
        double val = Kover2piL * Math.exp(T * sample/mTotalSamples_D / L);
        return val;
    }

    public int SampleNumber(double freq) {
        // A binary search starts at the middle sample and halves the step each time, moving back
        // when the frequency there exceeds freq. With 288000 samples at 48000 Hz, pos starts at
        // 144000, where the frequency is about 648 Hz.
        int n = mTotalSamples/2, pos = mTotalSamples/2;
        while ((n = n/2) > 0)
            pos += (Frequency(pos) > freq) ? -n : n;
        // Results at or below kMinPos are raised to kMinPos.
        return (pos > kMinPos) ? pos : kMinPos;
    }
}
