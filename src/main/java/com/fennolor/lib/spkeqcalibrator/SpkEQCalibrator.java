/*
 * Singleton that analyses a recorded sweep file on a background thread and reports progress to
 * java.util.Observable observers. A client calls instance() and init(), sets the filter parameters
 * and the mic calibration buffer, then calls setRecordingFilePath. That call sets the state to
 * ANALYSING, builds a CSweep engine and starts run() on a new thread. run() moves the state to
 * DATA_READY, or back to IDLE with an error id, and posts a message to a static Handler, which
 * turns it into an observer notification on the handler's thread.
 */
package com.fennolor.lib.spkeqcalibrator;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fennolor.lib.spkeqcalibrator.engine.CError;
import com.fennolor.lib.spkeqcalibrator.engine.CSweep;
import com.fennolor.lib.spkeqcalibrator.engine.FRDPair;
import com.fennolor.lib.utility.CallbackWrapper;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.CharBuffer;
import java.util.Observable;

public class SpkEQCalibrator extends Observable implements Runnable {
	private static final String TAG = "SpkEQCalibrator";
	
	// spkeqcalibrator state
	public static final int SPKEQCALIBRATOR_STATE_IDLE        = 0;
	public static final int SPKEQCALIBRATOR_STATE_ANALYSING   = 1;
	public static final int SPKEQCALIBRATOR_STATE_DATA_READY  = 2;
	
	// spkeqcalibrator event
	public static final int SPKEQCALIBRATOR_EVENT_STATE_CHANGED  = 1;
	public static final int SPKEQCALIBRATOR_EVENT_ERROR          = 2;

	// spkeqcalibrator error id
	public static final int SPKEQCALIBRATOR_ERROR_NO_ERROR        = 0; 
	public static final int SPKEQCALIBRATOR_ERROR_GENERAL         = 1;
	public static final int SPKEQCALIBRATOR_ERROR_LEVEL_TOO_LOW   = 2;
	public static final int SPKEQCALIBRATOR_ERROR_LEVEL_TOO_HIGH  = 3;
	public static final int SPKEQCALIBRATOR_ERROR_FILE_LENGTH     = 4; 

	// spkeqcalibrator sweep data type
	public static final int SPKEQCALIBRATOR_SWEEP_DATA_VERIFICATION  = 0;
	
	// message id
	private static final int MSG_ANALYZE = 1;
	private static final int MSG_DATA_READY = 2;
	private static final int MSG_ERROR = 3;
	
	// signleton obj
	private static SpkEQCalibrator sSpkEQCalibrator = null;
	
	/**
	 * Application context captured by the first init() call, with later calls keeping it. CSweep
	 * receives it, so init must run before setRecordingFilePath.
	 */
	private Context mContext = null;
	
	// state
	private int mState = SPKEQCALIBRATOR_STATE_IDLE;
	/**
	 * Set together with mState: NO_ERROR whenever analysis starts or succeeds, and one of the
	 * error ids whenever run() returns to IDLE.
	 */
	private int mError = SPKEQCALIBRATOR_ERROR_NO_ERROR;
	/**
	 * A new engine replaces this one on each accepted setRecordingFilePath. It is null before the
	 * first one, which is why the forwarding setters check it.
	 */
	private CSweep mSweep = null;
	
	// parameters
	private int mSampleRate = 48000;
	private int mCoefficientType = COEFF_TYPE_FREQ_COMPRESSED; //STORE_COEFFICIENT_FREQ_COMPRESSED
	private boolean mTestMode = false;
	private boolean mMicCompIgnore = false;
	private int mSweepDataType = SPKEQCALIBRATOR_SWEEP_DATA_VERIFICATION;
	
	/**
	 * run() reads these filter settings when it calls Analyze, passing them in this order as its
	 * first six arguments; defaults come from the constants below.
	 */
	private int mIgnoreLo = DEFAULT_IGNORELO;
	private int mIgnoreHi = DEFAULT_IGNOREHI;
	private float mGain = DEFAULT_GAIN;
	private float mMaxAttenuation = DEFAULT_MAX_ATTENUATION;
	private float mMaxGain = DEFAULT_MAX_GAIN;
	private float mSmoothing = DEFAULT_SMOOTHING;
	
	// constant - default param for analyze
	private static final int DEFAULT_IGNORELO = 60;
	private static final int DEFAULT_IGNOREHI = 300;
	private static final float DEFAULT_GAIN = +0.0f;
	private static final float DEFAULT_MAX_ATTENUATION = -6.0f;
	private static final float DEFAULT_MAX_GAIN = 0.0f;
	private static final float DEFAULT_SMOOTHING = 0.6f;
	private static final int COEFF_TYPE_FREQ_COMPRESSED = 4;

	// microphone calibration .frd sorted text file
	private static CharBuffer mMicCalCharBuf = null;
	
	// recording file path
	private static String sRecordingFilePath = null;
	
	// destination folder for exported file
	private static boolean mUseExternalFolder;
	/**
	 * These fields are static, so the folder settings are shared by any instance; each new CSweep
	 * is given their values when it is built.
	 */
	private static String sOutputFolderPath = null;
	private static StaticHandler sDelayedHandler;

	// constructor
	private SpkEQCalibrator() {
		CtUtilityLogger.v(TAG, "create SpkEQCalibrator");
	    // The no-argument Handler constructor binds to the Looper of the thread that first calls
	    // instance(). That thread needs a Looper, and every observer callback runs on it.
	    sDelayedHandler = new StaticHandler(this);
	}
	
	public void init(Context context) {
		if(mContext == null) {
			mContext = context.getApplicationContext();
		}
	}
	
	// get instance
	public static synchronized SpkEQCalibrator instance() {
		if(sSpkEQCalibrator == null) {
			sSpkEQCalibrator = new SpkEQCalibrator();
		}
		return sSpkEQCalibrator;
	}

	// Observer Pattern ( notify client )
    @Override
	public void notifyObservers(Object data) {
		// Observable notifies only when its changed flag is set, and it clears the flag
		// afterwards, so the flag is set before each call to let every notification reach the
		// observers.
		setChanged();
    	super.notifyObservers(data);
    }
    
    public void giveNotification(int event, Object[] pData) {
    	// Observers receive a CallbackWrapper with the event id and data. The handler passes null
    	// data in every case, so observers must query getState or getError.
    	CallbackWrapper notif = new CallbackWrapper(event, pData);
    	this.notifyObservers(notif);
    }    
    
    
    // get state
    public int getState() {
    	return mState;
    }
    
    // get error
    public int getError() {
    	return mError;
    }
    
    // get/set mic compensation ignore
    public boolean isMicCompensationIgnore() {
    	return mMicCompIgnore;
    }
    
    /**
     * The value is stored for the next engine and also forwarded to the current one, if any; the
     * two setters below follow the same pattern.
     */
    public void setMicCompensationIgnore(boolean bIgnore) {
    	mMicCompIgnore = bIgnore;  
    	if(mSweep != null) {
    		mSweep.SetMicCompensationIgnored(bIgnore);
    	}
    }
    
    public void useExternalFolder(boolean enable) {
    	mUseExternalFolder = enable;  
    	if(mSweep != null) {
    		mSweep.useExternalFolder(mUseExternalFolder);
    	}
    }
    
    public void setOutputFolder(String path) {
    	sOutputFolderPath = path;  
    	if(mSweep != null) {
    		mSweep.setOutputFolder(sOutputFolderPath);
    	}
    }
    
    // set parameters
    public void setParameters(int sampleRate, int coefficientType) {
    	// Takes effect only on the next setRecordingFilePath, because the sample rate is passed to
    	// CSweep when the engine is built.
    	mSampleRate = sampleRate;
    	mCoefficientType = coefficientType;
    }
    
    // set test mode
    public void setTestMode(boolean enable) {
    	// When true, run() ignores the recording path and the filter settings and runs two
    	// built-in test vectors instead.
    	mTestMode = enable;
    }
    
    // set param filter { ignore lo, ignore hi ; gain, max atten, max gain, smoothing }
    public void setParams(int ignoreLo, int ignoreHi, float gain, float maxAtten, float maxGain, float smoothing) {
    	mIgnoreLo = ignoreLo;
    	mIgnoreHi = ignoreHi;
    	mGain = gain;
    	mMaxAttenuation = maxAtten;
    	mMaxGain = maxGain;
    	mSmoothing = smoothing;
    }
    
    public int getParamIgnoreLo() {
    	return mIgnoreLo;
    }
    
    public void setParamIgnoreLo(int lo) {
    	mIgnoreLo = lo;
    }
    
    public int getParamIgnoreHi() {
    	return mIgnoreHi;
    }
    
    public void setParamIgnoreHi(int hi) {
    	mIgnoreHi = hi;
    }
    
    public float getParamGain() {
    	return mGain;
    }
    
    public void setParamGain(float gain) {
    	mGain = gain;
    }
    
    public float getParamMaxAtten() {
    	return mMaxAttenuation;
    }
    
    public void setParamMaxAtten(float maxAtten) {
    	mMaxAttenuation = maxAtten;
    }
    
    public float getParamMaxGain() {
    	return mMaxGain;
    }
    
    public void setParamMaxGain(float maxGain) {
    	mMaxGain = maxGain;
    }
    
    public float getParamSmoothing() {
    	return mSmoothing;
    }
    
    public void setParamSmoothing(float smoothing) {
    	mSmoothing = smoothing;
    }
        
    // set mic calibration .frd text
    public void setMicCalibrationFRDCharBuf(CharBuffer charbuf) {
    	// Stored statically and handed to the engine at the start of each run(); if it was never
    	// set, null is passed on.
    	mMicCalCharBuf = charbuf;
    }
    
    // set recording file path for calibration
    public void setRecordingFilePath(String path, int sweepDataType) {    	
    	// A call made while an analysis is running is ignored, so the running analysis is not
    	// replaced. A call made in IDLE or DATA_READY starts a fresh one.
    	if(mState != SPKEQCALIBRATOR_STATE_ANALYSING) {
    		mState = SPKEQCALIBRATOR_STATE_ANALYSING;
        	mError = SPKEQCALIBRATOR_ERROR_NO_ERROR;
        	// The state is set before posting, so observers handling this STATE_CHANGED event read
        	// ANALYSING unless the worker has already finished.
        	sDelayedHandler.sendEmptyMessage(MSG_ANALYZE);
        	
    		sRecordingFilePath = path;
    		mSweepDataType = sweepDataType;
    		
    		// create sweep engine
        	mSweep = new CSweep(mContext, mSampleRate, mMicCompIgnore, mUseExternalFolder, sOutputFolderPath);
        	
    		// start thread
    		new Thread(this).start();    		
    	}
    }

    // Get Frequency Response
    public FRDPair[] getFreqResponse() {
    	// Reads channel 0 only. Returns null until an analysis succeeds, and again as soon as a
    	// new one starts, because the state then leaves DATA_READY; the two getters below behave
    	// the same way.
    	if(mState == SPKEQCALIBRATOR_STATE_DATA_READY) {
        	return mSweep.getFrequencyResponse(0);    		
    	}
    	else {
    		return null;
    	}
    }

    // Get Coefficients Full
    public FRDPair[] getCoefficientsFull() {
    	if(mState == SPKEQCALIBRATOR_STATE_DATA_READY) {
        	return mSweep.getCoefficientFull(0);    		
    	}
    	else {
    		return null;
    	}
    }
    
    // Get Compressed Coefficients for Transfer/Store
    public byte[] getCoefficientsForTransfer() {
    	if(mState == SPKEQCALIBRATOR_STATE_DATA_READY) {
        	return mSweep.getCoefficientTransfer(0);    		
    	}
    	else {
    		return null;
    	}
    }
       
    @Override
    public void run() {
		try {
    		// -- analyse recording to generate coefficient data --------------------------------
    		int result = 0;
        	// The engine is reset and given the current mic buffer before analysis, so each run
        	// starts from the buffer set at that moment.
        	mSweep.reset();
        	
        	mSweep.SetMicCalibrationFRDCharBuf(mMicCalCharBuf);
        	if(!mTestMode) {
        		result = mSweep.Analyze(mIgnoreLo, mIgnoreHi, mGain, mMaxAttenuation, mMaxGain, mSmoothing, sRecordingFilePath, mSweepDataType);
       	    }
        	else {
        		// Only the second test vector's result decides success; the return value of the
        		// first call is discarded.
        		mSweep.TestVector0(150,20000,0.0f,-15.0f,5.0f,0.6f,"default",0);
        		result = mSweep.TestVector0(100,10000,0.2f,-10.0f,8.0f,0.3f,"test1",0);
        	}
    		
    		// A zero result means success. Any other value is mapped to one of this class's error
    		// ids, and unrecognised codes become GENERAL.
    		if(result == 0) {
    			CtUtilityLogger.i(TAG, "Sweep Data Ready");
            	// State and error are set before the message is posted, so an observer that calls
            	// getState from the handler sees DATA_READY.
            	mState = SPKEQCALIBRATOR_STATE_DATA_READY;
            	mError = SPKEQCALIBRATOR_ERROR_NO_ERROR;            	
            	sDelayedHandler.sendEmptyMessage(MSG_DATA_READY);
    		}
    		else {
            	mState = SPKEQCALIBRATOR_STATE_IDLE;
        		if(result == CError.kSweepRespLevelTooLow) { // gain too low
    				CtUtilityLogger.w(TAG, "Sweep Audio Too Soft");
    	        	mError = SPKEQCALIBRATOR_ERROR_LEVEL_TOO_LOW;
    			}
    			else if(result == CError.kSweepRespClipped) { // gain too high
    				CtUtilityLogger.w(TAG, "Sweep Audio Clipping");
    	        	mError = SPKEQCALIBRATOR_ERROR_LEVEL_TOO_HIGH;
    			}
    			else if(result == CError.kSweepRespLength) { // audio length too short
    				CtUtilityLogger.e(TAG, "Sweep File Length too short");
    	        	mError = SPKEQCALIBRATOR_ERROR_FILE_LENGTH;
    			}
    			else {
    				CtUtilityLogger.e(TAG, "Unknown Error");
    	        	mError = SPKEQCALIBRATOR_ERROR_GENERAL;
    			}
            	sDelayedHandler.sendEmptyMessage(MSG_ERROR);
    		}
    		
    		
		} 
		catch (IOException e) {
			// An IOException returns the state to IDLE and is reported as a general error.
			e.printStackTrace();
			mState = SPKEQCALIBRATOR_STATE_IDLE;
			mError = SPKEQCALIBRATOR_ERROR_GENERAL;
			sDelayedHandler.sendEmptyMessage(MSG_ERROR);
		}
    	
    }
    
    
	/**
	 * Holds the calibrator through a WeakReference so queued messages do not keep it reachable; if
	 * it has been collected, the message is dropped.
	 */
	static class StaticHandler extends Handler {
	    private final WeakReference<SpkEQCalibrator> mTarget; 
	 
	    StaticHandler(SpkEQCalibrator target) {
	        mTarget = new WeakReference<SpkEQCalibrator>(target); 
	    }
	 
	    @Override
	    public void handleMessage(Message msg) {
	        SpkEQCalibrator target = mTarget.get();
	        if(target != null) {
	        	CtUtilityLogger.v(TAG, "sDelayedHandler - handleMessage");
	        	
		        // MSG_ANALYZE and MSG_DATA_READY both become STATE_CHANGED, so observers can tell
		        // them apart only through getState; MSG_ERROR becomes EVENT_ERROR.
		        if(msg.what == MSG_ANALYZE) {
		        	target.giveNotification(SPKEQCALIBRATOR_EVENT_STATE_CHANGED, null);
		        }
		        else if(msg.what == MSG_DATA_READY) {
		        	target.giveNotification(SPKEQCALIBRATOR_EVENT_STATE_CHANGED, null);
		        }
		        else if(msg.what == MSG_ERROR) {
		        	target.giveNotification(SPKEQCALIBRATOR_EVENT_ERROR, null);
		        }
	        }
	    }
	}

}
