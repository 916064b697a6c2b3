/*
 * Demo screen that drives the SpkEQCalibrator singleton. onCreate initialises the calibrator and
 * loads a per-model microphone calibration file into a CharBuffer. The button starts a test-mode
 * analysis of a fixed recording path, and update() prints the results to a text console. The
 * activity observes the calibrator only between onResume and onPause, so notifications that arrive
 * while it is paused are not shown.
 */
package com.fennolor.lib.spkeqcalibrator;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fennolor.lib.spkeqcalibrator.engine.FRDPair;
import com.fennolor.lib.utility.CallbackWrapper;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityString;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Observable;
import java.util.Observer;

public class SpkEQCalibratorActivity extends Activity implements View.OnClickListener, Observer {
	private static final String TAG = "SpkEQCalibratorActivity"; 
	
	private static final String BASE_DIR = "RoomCalibration";
	private static final String TEST_FILE = "/test/signals/playrec_testvector0.wav"; 
	/**
	 * Absolute path of the test recording, built once at class load from the external storage
	 * root.
	 */
	private static final String mTestFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + BASE_DIR +
			                                "/" + TEST_FILE;
	
	/**
	 * onCreate replaces {model} with Build.MODEL, so a model named X1 reads
	 * RoomCalibration/mic_calibration/microphone_X1.frd under external storage.
	 */
	private static String MIC_CALIBRATION_FILE = "/mic_calibration/microphone_{model}.frd";
	
	private Button mCalibrateButton = null;
	private TextView mCallbackConsoleText = null;
	/**
	 * True from a click that starts analysis until either the DATA_READY notification or a second
	 * click resets it.
	 */
	private boolean mCalibrationStated = false;
	
	private SpkEQCalibrator mCalibrator = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize custom title
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.mainpage_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		try {
			((TextView) findViewById(R.id.custom_title_left_text)).setText(R.string.app_name);
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.custom_title_right_text)).setText(String.format(getString(
					R.string.version_format), appVersion));
		}
		catch (PackageManager.NameNotFoundException e) {
			CtUtilityLogger.v(TAG, e.getMessage());
		}
		
		// get instance
		mCalibrator = SpkEQCalibrator.instance();
		// init (required)  
		mCalibrator.init(getApplicationContext());  
		
		mCalibrateButton = (Button) findViewById(R.id.calibrateBtn);
		mCallbackConsoleText = (TextView) findViewById(R.id.callbackText);
		
		// register onClick listener
		mCalibrateButton.setOnClickListener(this);

		// set mic calibration frd file
		try {
			// If the file is missing, the exception is only printed and no mic buffer is set, so
			// any buffer set earlier in the static field stays in place.
			FileInputStream fis = new FileInputStream (Environment.getExternalStorageDirectory().getAbsolutePath() + 
					"/" + BASE_DIR + MIC_CALIBRATION_FILE.replace("{model}", Build.MODEL));
			try {
				// available() serves as the file length. The loop reads into the backing array
				// until that many bytes are in or read returns -1, and it leaves the buffer
				// position at 0, so decode sees the whole array.
				int buflen = fis.available();
				ByteBuffer buf = ByteBuffer.allocate(buflen);
				buf.mark();
				for (int idx = 0;idx < buflen;) {
					final int readed = fis.read(buf.array(), idx, buflen - idx);
					if (readed == -1) {
						break;
					}
					idx += readed;
				}
				// Decodes with the platform default charset; the result starts at position 0,
				// which is where the following mark is placed.
				CharBuffer charbuf = Charset.defaultCharset().newDecoder().decode(buf);
				// ReadFRD resets the char buffer to its mark before reading
				charbuf.mark();
				mCalibrator.setMicCalibrationFRDCharBuf(charbuf);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		CtUtilityLogger.v(TAG,"onStart() event");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		CtUtilityLogger.v(TAG,"onRestart() event");		
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.v(TAG,"onResume() event");
		// Registered here and removed in onPause, so the calibrator holds a reference to this
		// activity only while it is in the foreground.
		mCalibrator.addObserver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.v(TAG,"onPause() event");
		mCalibrator.deleteObserver(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		CtUtilityLogger.v(TAG,"onStop() event");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CtUtilityLogger.v(TAG,"onDestroy() event");
	}

	@Override
	public void onClick(View v) {
		// A second click while started only resets the button label; it does not stop the
		// calibrator's analysis.
		if(v.equals(mCalibrateButton)) {
			if(mCalibrationStated) {
				setCalibrateButtonState(false);
			}
			else {
				setCalibrateButtonState(true);
				// Test mode makes the calibrator skip the recording and run its built-in test
				// vectors, but the path and sweep data type 1 are still stored.
				mCalibrator.setTestMode(true);
				mCalibrator.setRecordingFilePath(mTestFile, 1);
			}
		}
	}

	/**
	 * Keeps the flag and the button label in step: the started state shows the stop text, and the
	 * stopped state shows the start text.
	 */
	private void setCalibrateButtonState(boolean bStarted) {
		if(bStarted) {
			mCalibrationStated = true;
			mCalibrateButton.setText(R.string.calibrate_stop);
		}
		else {
			mCalibrationStated = false;
			mCalibrateButton.setText(R.string.calibrate_start);
		}
	}

	@Override
	public void update(Observable pObservable, Object pNotifObject) {
		if( !pObservable.equals( mCalibrator) ) {
			return;
		}
		
		// Notifications come from the calibrator's handler, which is bound to the thread that
		// first called instance(). When that was onCreate here, this runs on the UI thread, so
		// views can be updated directly.
		CallbackWrapper notif = (CallbackWrapper)pNotifObject;
		
		switch (notif.getEvent()) {
		case SpkEQCalibrator.SPKEQCALIBRATOR_EVENT_STATE_CHANGED: {
			// The event carries no state, so the current state is read back, and by then it may
			// differ from the one that triggered the event.
			final int state = mCalibrator.getState();
			switch (state) {
			case SpkEQCalibrator.SPKEQCALIBRATOR_STATE_IDLE:
				mCallbackConsoleText.append("Idle.\n");
				break;
			case SpkEQCalibrator.SPKEQCALIBRATOR_STATE_ANALYSING:
				mCallbackConsoleText.append("Analyzing...\n");
				break;
			case SpkEQCalibrator.SPKEQCALIBRATOR_STATE_DATA_READY:
				mCallbackConsoleText.append("Data Ready.\n");
				setCalibrateButtonState(false);

				// Only the first five gains of each array are printed, so both arrays must hold at
				// least five pairs. The getters return null unless the state is still DATA_READY.
				FRDPair[] freqResp = mCalibrator.getFreqResponse();
				FRDPair[] coeffFull = mCalibrator.getCoefficientsFull();
				byte[] compressedCoeff = mCalibrator.getCoefficientsForTransfer();
				
				mCallbackConsoleText.append("Frequency Response:" + freqResp[0].gain + " "
						                                                                  + freqResp[1].gain + " "
										                                                  + freqResp[2].gain + " "
													                                      + freqResp[3].gain + " "
						                                                                  + freqResp[4].gain + "\n");

				mCallbackConsoleText.append("Coefficients:" + coeffFull[0].gain + " "
						                                                              + coeffFull[1].gain + " "
										                                              + coeffFull[2].gain + " "
													                             	  + coeffFull[3].gain + " "
						                                                              + coeffFull[4].gain + "\n");

				mCallbackConsoleText.append("Compress Coeff Length:" + compressedCoeff.length + " data:" +
				                        CtUtilityString.hexConvert(compressedCoeff, compressedCoeff.length) + "\n");
                break;
			}
			break;
		}
		// EVENT_ERROR lands here and is not shown; the error id can be read from getError.
		default:
			// ignored
		}
	}
}
