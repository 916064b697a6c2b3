/*
 * Records microphone PCM audio into a WAV file at the first sample rate, from a fixed descending
 * list, that the device accepts, and reports each state change or error to observers as a
 * CallbackWrapper. Callers go through getInstance, setOutputFile, prepare, start and stop in that
 * order. prepare, start and stop check the current State and, when called out of order, switch to
 * ERROR and send an error event. prepare writes a 44-byte little-endian WAV header with zero size
 * fields, the periodic AudioRecord callback appends each captured buffer and counts its bytes, and
 * stop goes back to fill in the two size fields. Failures in the callback, start, stop and reset
 * release the AudioRecord and delete the partial file through errorCleanup.
 */
package com.fennolor.logic.roomcalibration;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.fennolor.lib.utility.CallbackWrapper;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Observable;

/**
 * Implements API for capturing PCM Audio from the device's microphone and store captured data into file.
 */

public class CustomAudioRecorder extends Observable{
	// Recorder states
    public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED};
    
    private static final String TAG = "CustomAudioRecoder";
    /**
     * Static, so every instance shares one state and one error value; getInstance reads the value
     * that the constructor it just ran has set.
     */
    private static State mState;
	private static Error mError; 
	public enum Error {
		NO_ERROR,
		GENERAL_ERROR,
		READ_BUFFER_ERROR,
		FILE_IO_ERROR
	};
	
	// Sampling rate is taken from sampleRates array below, which will select the first one for which
	// an AudioRecorder is supported from the phone running this application
	private static final int[] sampleRates = new int[] { 48000, 44100, 22050, 16000, 11025, 8000 };
	
	// Private variables for AudioRecord initialization
	private int mSource;
	private int mFormat;
	private int mRate;
	private int mChannelConfig;
	/**
	 * Size in bytes of both the AudioRecord buffer and mBuffer, which each periodic read fills.
	 */
	private int mBufferSize;
	
	/**
	 * Bits per sample (8 or 16) and channel count (1 or 2); both go straight into the WAV header.
	 */
	private short mSamples;
	private short mChannels;
	/**
	 * Frames between periodic notifications, which works out to one full mBuffer of audio per
	 * notification.
	 */
	private int mFramePeriod;
	
	// Internally used variables
	private AudioRecord mAudioRecorder = null;
	private String mFilePath = null;
	/**
	 * Audio bytes written after the header; stop turns this into the two WAV size fields.
	 */
	private int mPayloadSize;
	private RandomAccessFile randomAccessWriter;
	private byte[] mBuffer;
	
	private static final int TIMER_INTERVAL = 120; // Buffer can hold 120ms audio in default sampling rate
	
	private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener ()
	{
		@Override
		public void onPeriodicNotification(AudioRecord audRecord)
		{
			// Zero or a negative error code from read aborts the recording: the recorder is
			// released, the partial file is deleted and observers are told READ_BUFFER_ERROR.
			int numOfBytes = mAudioRecorder.read(mBuffer, 0, mBuffer.length);
			if(numOfBytes<=0){
				CtUtilityLogger.e(TAG, "Error occured during recording, recording is aborted");
				errorCleanup();
				mState = State.ERROR;
				mError = Error.READ_BUFFER_ERROR;
				giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);
			}
			else
			{
				try 
				{
					// Appends at the current file position, right after the header or after the
					// previous buffer.
					randomAccessWriter.write(mBuffer, 0, numOfBytes);
					mPayloadSize += numOfBytes;
				}
				catch (IOException e)
				{
					CtUtilityLogger.e(TAG, "Error occured while writing file, recording is aborted");
					errorCleanup();
					 mState = State.ERROR;
					 mError = Error.FILE_IO_ERROR;
					 giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);
				}
			}
		}
		
		@Override
		public void onMarkerReached(AudioRecord audRecord) {
			// Do nothing
		}
	};
	
	public static CustomAudioRecorder getInstance(int channelConfig, int format) {
		int i = 0;
		CustomAudioRecorder tempRecorder;
		// Tries each rate in order and stops at the first recorder left in INITIALIZING. If every
		// rate fails, the 8000 Hz recorder is returned in ERROR, so callers must check getState.
		do
		{
			tempRecorder = new CustomAudioRecorder(MediaRecorder.AudioSource.MIC,sampleRates[i], channelConfig, format);
			i++;
		}
		while ((i < sampleRates.length) & !(tempRecorder.getState() == State.INITIALIZING));
		return tempRecorder;
	}
	private CustomAudioRecorder(int source, int rate, int channelConfig, int format)
	{
		try 
		{
			mSource = source;
			mRate = rate;
			mChannelConfig = channelConfig;
			mFormat = format;
			
			// Any channel mask other than mono counts as two channels, and any encoding other than
			// 16-bit PCM counts as 8 bits.
			mChannels = (mChannelConfig == AudioFormat.CHANNEL_IN_MONO) ? (short) 1 : (short) 2;
			mSamples = (mFormat == AudioFormat.ENCODING_PCM_16BIT) ? (short) 16 : (short) 8;
			
			// At 48000 Hz this gives 48000 * 120 / 1000 = 5760 frames, and for 16-bit mono 5760 *
			// 16 * 1 / 8 = 11520 bytes.
			mFramePeriod = mRate * TIMER_INTERVAL / 1000;
			mBufferSize = mFramePeriod * mSamples * mChannels / 8;
			
			int minBufferSize = AudioRecord.getMinBufferSize(mRate, mChannelConfig, mFormat);
			CtUtilityLogger.i(TAG, "BufferSize:"+mBufferSize+" MinBufferSize:"+minBufferSize);
			// The buffer is raised to the platform minimum and the frame period recomputed from
			// it; a minimum of 16000 bytes at 16-bit mono, for example, gives 16000 / 2 = 8000
			// frames per notification.
			if (mBufferSize < minBufferSize)
			{
				// Set frame period accordingly
				mBufferSize = minBufferSize;
				mFramePeriod = mBufferSize / (mSamples * mChannels / 8);
				CtUtilityLogger.w(TAG, "Settign buffer size to " + Integer.toString(mBufferSize));
			}
			
			mAudioRecorder = new AudioRecord(mSource, mRate, mChannelConfig, mFormat, mBufferSize);
			// An AudioRecord can be constructed without its native side initializing, so the state
			// is checked and a failure ends in the catch as GENERAL_ERROR.
			if(mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED)
				throw new Exception("AudioRecord initialization failed");
			// Once recording starts, the listener fires every mFramePeriod frames.
			mAudioRecorder.setRecordPositionUpdateListener(updateListener);
			mAudioRecorder.setPositionNotificationPeriod(mFramePeriod);
			mFilePath = null;
			mState = State.INITIALIZING;
			mError = Error.NO_ERROR;
		} 
		catch (Exception e)
		{
			if(e.getMessage()!=null)
				CtUtilityLogger.e(TAG, e.getMessage());
			else
				CtUtilityLogger.e(TAG, "Unknown error occured while initializing recorder");
			mState = State.ERROR;
			mError = Error.GENERAL_ERROR;
		}
	}

    public State getState()
    {
    	return mState;
    }

	public Error getError()
    {
    	return mError;
    }
	
	@Override
	public void notifyObservers(Object data)
	{
		// Calling setChanged on each send makes every notification reach observers; Observable
		// would otherwise drop it.
		setChanged();
		super.notifyObservers(data);
	}
	
	public void giveNotification(int eventType)
	{
		// An eventType other than the two constants leaves cw null, and observers then receive
		// null.
		CallbackWrapper cw = null;
		switch (eventType)
		{
		case CUSTOMAUDIORECORDER_EVENT_STATE_CHANGED:
		{
			// The payload is a one-element array holding the current State or Error.
			Object[] dummyData = new Object[1];
			dummyData[0] = mState;
			cw = new CallbackWrapper(CUSTOMAUDIORECORDER_EVENT_STATE_CHANGED, dummyData);
			break;
		}
		case CUSTOMAUDIORECORDER_EVENT_ERROR:
		{
			Object[] dummyData = new Object[1];
			dummyData[0] = mError;
			cw = new CallbackWrapper(CUSTOMAUDIORECORDER_EVENT_ERROR, dummyData);
			break;
		}
		}
		notifyObservers(cw);
	}
	
	private void errorCleanup()
	{
		if(mAudioRecorder!=null)
		{
			// Stops only while recording is in progress; the listener is cleared and the field
			// nulled, so this AudioRecord is never used again.
			if(mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			{
				mAudioRecorder.stop();
			}
			//release() will stop the recording immediately even when there are samples still in the underlying 
			//implementation's queue to be transferred
			mAudioRecorder.setRecordPositionUpdateListener(null);
			mAudioRecorder.release();
			mAudioRecorder = null;
			CtUtilityLogger.d(TAG, "AudioRecord Released!");			
		}
				
		if(randomAccessWriter != null)
		{
			try {
				randomAccessWriter.close();
			} 
			catch (IOException e) 
			{
				CtUtilityLogger.e(TAG, "I/O exception occured while closing output file");
			}
		}
		
		// The file is deleted whenever a path is set, so a failed recording leaves no partial WAV
		// behind.
		if(mFilePath != null)
		{
			//delete incomplete file
			File unfinishedFile = new File(mFilePath);
			unfinishedFile.delete();
		}
	}
	
	public void setOutputFile(String outputFile)
	{
		try
		{
			// The path is only taken in INITIALIZING; in any other state the call is ignored
			// without an event.
			if(mState == State.INITIALIZING)
			{
				mFilePath = outputFile;
			}
		} 
		catch (Exception e)
		{
			if(e.getMessage()!=null)
				CtUtilityLogger.e(TAG, e.getMessage());
			else
				CtUtilityLogger.e(TAG, "Unknown error occured while setting output file");
			mState = State.ERROR;
			mError = Error.GENERAL_ERROR;
			giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);
		}
	}
	
	public void prepare()
	{
		try {
			if(mState == State.INITIALIZING)
			{
				// Needs both an initialized AudioRecord and a path set by setOutputFile; otherwise
				// prepare reports GENERAL_ERROR.
				if((mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) & (mFilePath != null))
				{
					randomAccessWriter = new RandomAccessFile(mFilePath, "rw");
					// Truncates any earlier file at the path, so the header starts at byte 0.
					randomAccessWriter.setLength(0);
					randomAccessWriter.writeBytes("RIFF");
					// RandomAccessFile writes big-endian, so multi-byte fields go through
					// reverseBytes to get the little-endian order WAV expects; the zero
					// placeholders need no swap.
					randomAccessWriter.writeInt(0); //final file size not known yet, to be written later
					randomAccessWriter.writeBytes("WAVE");
					randomAccessWriter.writeBytes("fmt ");
					randomAccessWriter.writeInt(Integer.reverseBytes(16));	//little endian sub-chunk size
					randomAccessWriter.writeShort(Short.reverseBytes((short)1)); //PCM format
					randomAccessWriter.writeShort(Short.reverseBytes(mChannels));
					randomAccessWriter.writeInt(Integer.reverseBytes(mRate));
					// At 48000 Hz, 16-bit mono, the byte rate is 48000 * 16 * 1 / 8 = 96000 and
					// the block align is 2.
					randomAccessWriter.writeInt(Integer.reverseBytes(mRate * mSamples * mChannels / 8)); //byte rate
					randomAccessWriter.writeShort(Short.reverseBytes((short)(mChannels * mSamples / 8))); //block align
					randomAccessWriter.writeShort(Short.reverseBytes(mSamples));
					randomAccessWriter.writeBytes("data");
					// The header ends here at 44 bytes, with the RIFF size at offset 4 and the
					// data size at offset 40.
					randomAccessWriter.writeInt(0); //data size to be written later
					
					mBuffer = new byte[mBufferSize];
					mState = State.READY;
					mError = Error.NO_ERROR;
					giveNotification(CUSTOMAUDIORECORDER_EVENT_STATE_CHANGED);	
				}
				else
				{
					CtUtilityLogger.e(TAG, "prepare() method called on uninitialized recorder");
					mState = State.ERROR;
					mError = Error.GENERAL_ERROR;
					giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);	
				}
			}
			else
			{
				CtUtilityLogger.e(TAG, "prepare() method called on illegal state");
                // In READY this closes and deletes the header-only file; in RECORDING it finalizes
                // the file through stop.
                release();
                mState = State.ERROR;
                mError = Error.GENERAL_ERROR;
                giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);
			}
		} 
		catch (Exception e)
		{
			if(e.getMessage()!=null)
				CtUtilityLogger.e(TAG, e.getMessage());
			else
				CtUtilityLogger.e(TAG, "Unknown error occured in prepare()");
			mState = State.ERROR;
			mError = Error.GENERAL_ERROR;
			giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);
		}
	}
	
	public void release()
	{
		// A recording in progress is finished through stop and its file kept; a READY recorder's
		// file holds only the header, so it is closed and deleted.
		if(mState == State.RECORDING)
		{
			stop();
		}
		else
		{
			if(mState == State.READY)
			{
				try
				{
					randomAccessWriter.close();
				} 
				catch (IOException e) 
				{
					CtUtilityLogger.e(TAG, "I/O exception occured while closing output file");
				}
				
				if(mFilePath != null)
				{
					//delete incomplete file
					File unfinishedFile = new File(mFilePath);
					unfinishedFile.delete();
				}
			}
		}
		
		// The AudioRecord is released in every state, but mState is not changed here.
		if(mAudioRecorder!=null)
		{
			mAudioRecorder.setRecordPositionUpdateListener(null);
			mAudioRecorder.release();
			mAudioRecorder = null;
			CtUtilityLogger.d(TAG, "AudioRecord Released!");
		}
	}
	
	public void reset()
	{
		try 
		{
			release();
			mFilePath = null;
			// Rebuilds the AudioRecord with the rate, channels, format and buffer size chosen at
			// construction; the path was cleared, so setOutputFile and prepare must run again
			// before start.
			mAudioRecorder = new AudioRecord(mSource, mRate, mChannelConfig, mFormat, mBufferSize);
			if(mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED)
				throw new Exception("AudioRecord initialization failed");

			mAudioRecorder.setRecordPositionUpdateListener(updateListener);
			mAudioRecorder.setPositionNotificationPeriod(mFramePeriod);
			mState = State.INITIALIZING;
			mError = Error.NO_ERROR;	
			giveNotification(CUSTOMAUDIORECORDER_EVENT_STATE_CHANGED);
		}
		catch (Exception e)
		{
			CtUtilityLogger.e(TAG, e.getMessage());
			errorCleanup();
			mState = State.ERROR;
			mError = Error.GENERAL_ERROR;
			giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);
		}
	}
	
	public void start()
	{
		if(mState == State.READY)
		{
			mPayloadSize = 0;
			mAudioRecorder.startRecording();
			CtUtilityLogger.i(TAG, "start()");
			
			// This first read checks that capture delivers data; its bytes are not written to the
			// file and mPayloadSize stays 0, so the file holds only data from later periodic
			// notifications.
			int numOfBytes = mAudioRecorder.read(mBuffer, 0, mBuffer.length);
			if(numOfBytes<=0){
				CtUtilityLogger.e(TAG, "Error occured during start recording, recording is aborted");
				errorCleanup();
				mState = State.ERROR;
				mError = Error.READ_BUFFER_ERROR;
				giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);
			}
			else
			{
				mState = State.RECORDING;
				mError = Error.NO_ERROR;
				giveNotification(CUSTOMAUDIORECORDER_EVENT_STATE_CHANGED);
			}
		}
		else 
		{
			CtUtilityLogger.e(TAG, "start() called on illegal state");
			mState = State.ERROR;
			mError = Error.GENERAL_ERROR;
			giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);
		}
	}
	
	public void stop()
	{
		if(mState == State.RECORDING)
		{
			mAudioRecorder.stop();
			try {
				//writing the payload size
				randomAccessWriter.seek(4);
				// The RIFF chunk size is the file length minus 8, which is 36 header bytes plus
				// the payload; 11520 payload bytes give 11556.
				randomAccessWriter.writeInt(Integer.reverseBytes(36+mPayloadSize));
				randomAccessWriter.seek(40);
				randomAccessWriter.writeInt(Integer.reverseBytes(mPayloadSize));
				// The writer is closed here, so a second stop finds STOPPED and reports
				// GENERAL_ERROR.
				randomAccessWriter.close();
				mState = State.STOPPED;
				mError = Error.NO_ERROR;
				giveNotification(CUSTOMAUDIORECORDER_EVENT_STATE_CHANGED);
			}
			catch (IOException e)
			{
				CtUtilityLogger.e(TAG, "I/O exception occured while closing output file");
				errorCleanup();
				mState = State.ERROR;
				mError = Error.FILE_IO_ERROR;
				giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);
			}	
		}
		else
		{
			CtUtilityLogger.e(TAG, "stop() called on illegal state");
			mState = State.ERROR;
			mError = Error.GENERAL_ERROR;
			giveNotification(CUSTOMAUDIORECORDER_EVENT_ERROR);
		}
	}
	    
    /**
     * Event codes passed to giveNotification and carried as the first value of each
     * CallbackWrapper.
     */
    public static final int CUSTOMAUDIORECORDER_EVENT_STATE_CHANGED = 1;
    public static final int CUSTOMAUDIORECORDER_EVENT_ERROR = 2;
}
