/*
 * Streams PCM audio to an Android AudioTrack through a fixed ring of equally sized slots. A
 * producer copies data into slots with queueBuffer, and a background thread started by startStream
 * writes them to the track. mRemainingBuffers is the count of filled slots and is shared by the
 * two threads; the producer advances mCurrWriteBuffer and the thread advances mCurrReadBuffer,
 * each wrapping at mNumBuffers. Callers open the stream first, then queue and start. stopStream
 * only clears the playing flag so the thread winds down, and closeStream hands the release to that
 * thread if the track is still playing.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Observable;

public class AudioTrackStream extends Observable implements Runnable {

	private static final String TAG = "AudioTrackStream";
	
	/**
	 * At least three slots are kept because run waits until more than two buffers are queued
	 * before it starts the track, and with fewer slots that wait could never end.
	 */
	private static final int MIN_NUM_BUFFERS = 3;
	/**
	 * Milliseconds the playback thread sleeps when it finds no filled slot.
	 */
	public static final int BUFFER_EMTPY_WAIT_TIME = 10;
	public static final int BUFFER_BUSY_WAIT_TIME = 50;
	
	private AudioTrack mAudioTrack = null;
	
	private boolean mStreamOpen = false;
	private int mBufSizeInBytes = 0;
	private int mSampleSizeInBytes = 0;
	private int mNumBuffers = 0;
	/**
	 * Set by the control calls and polled by the playback thread; clearing it makes the thread
	 * leave its loop and stop the track.
	 */
	private volatile boolean mPlaying = false;
	
	private short[][] mShortBuffers = null;
	private byte[][] mByteBuffers = null;
	
	/**
	 * Number of filled slots not yet written to the track; queueBuffer raises it and the playback
	 * thread lowers it, each under the object lock.
	 */
	private volatile int mRemainingBuffers = 0;
	private int mCurrWriteBuffer = 0;
	private int mCurrReadBuffer = 0;
	
	/**
	 * Set when closeStream is called during playback, so the playback thread performs the release
	 * after it stops the track.
	 */
	private volatile boolean mPendingClose = false;
	
	// Constructor.
	
	public AudioTrackStream() {
		
	}
	
	// Open an audio stream with optional settings.
	
	public boolean openStream(int streamType, int sampleRate, int numChannels, int bitsPerSample, int numDataBuffers) {
		
		boolean result = false;
		
		// Only mono or stereo 8- or 16-bit PCM is accepted, and only when no stream is open;
		// otherwise false is returned and nothing changes.
		if ((mStreamOpen == false) && 
			((numChannels == 1) || (numChannels == 2)) && 
			((bitsPerSample == 8) || (bitsPerSample == 16))) {
												
			int channelConfig = (numChannels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			int encoding = (bitsPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
			mSampleSizeInBytes = bitsPerSample / 8;
			
			// Allocate a circular buffer queue for audio data.
			mBufSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding) * 4;
			
			// The track buffer is the same size as one slot, four times the platform minimum; e.g.
			// a minimum of 3840 bytes gives 15360 bytes, which is 7680 16-bit samples or 3840
			// stereo frames.
			mAudioTrack = new AudioTrack(streamType, sampleRate, channelConfig, encoding, mBufSizeInBytes, AudioTrack.MODE_STREAM);
			
			CtUtilityLogger.e(TAG, "openStream - mBufSizeInBytes:" + mBufSizeInBytes + 
					" Samples:" + (mBufSizeInBytes / mSampleSizeInBytes) + 
					" Frames:" + (mBufSizeInBytes / (mSampleSizeInBytes * numChannels)));
			
			if (numDataBuffers <= MIN_NUM_BUFFERS) {
				numDataBuffers = MIN_NUM_BUFFERS;
			}
			
			mNumBuffers = numDataBuffers;
			
			// Only one of the two slot arrays is allocated, chosen by sample size; the other stays
			// null, and each later access branches on mSampleSizeInBytes first.
			if (mSampleSizeInBytes == 2) {
				mShortBuffers = new short[mNumBuffers][];
				for (int i = 0; i < mNumBuffers; i++) {
					mShortBuffers[i] = new short[mBufSizeInBytes / 2];
				}
			}
			else {
				mByteBuffers = new byte[mNumBuffers][];
				for (int i = 0; i < mNumBuffers; i++) {
					mByteBuffers[i] = new byte[mBufSizeInBytes];
				}
			}
			
			if (mAudioTrack != null) {
				mStreamOpen = true;
				result = true;
			}		
		}
			
		return result;
	}
	
	// Close an audio stream.
	
	public void closeStream() {
		
		if (mStreamOpen == true) {
			// While still playing, defer the close until the playback
			// thread finishes.
			
			int state = mAudioTrack.getPlayState();
			
			// Clearing mPlaying lets the playback thread exit its loop, stop the track and then
			// call internalCloseStream because mPendingClose is set.
			if (state == AudioTrack.PLAYSTATE_PLAYING) {
				mPendingClose = true;
				mPlaying = false;
			}
			else {			
				internalCloseStream();
			}
		}
	}
	
	// Actually close the stream and cleanup audio buffer queue.
	
	private void internalCloseStream() {
		
		// Every index and counter is reset below so that a later openStream starts from an empty
		// ring.
		stopStream();
		
		mAudioTrack.release();
		mAudioTrack = null;
		
		if (mSampleSizeInBytes == 2) {
			for (int i = 0; i < mNumBuffers; i++) {
				mShortBuffers[i] = null;
			}
			mShortBuffers = null;
		}
		else {
			for (int i = 0; i < mNumBuffers; i++) {
				mByteBuffers[i] = null;
			}
			mByteBuffers = null;
		}
		
		mSampleSizeInBytes = 0;
		mNumBuffers = 0;
		mRemainingBuffers = 0;
		mCurrWriteBuffer = 0;
		mCurrReadBuffer = 0;
		mStreamOpen = false;
		mPendingClose = false;	
	}
	
	// Start playback thread.
	
	public void startStream() {
		
		// mPlaying is set before the thread starts so that run's pre-fill wait sees it as true.
		if ((mStreamOpen == true) && (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)) {
			mPlaying = true;
			
			// Start thread...
			
			new Thread(this).start();
		}
	}
	
	// Stop playback thread.
	
	public void stopStream() {
		
		// Only clears the flag; the playback thread notices it at its next loop check and then
		// stops the track itself.
		if ((mStreamOpen == true) && ((mPlaying == true) || (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))) {
			mPlaying = false;
		}
	}
	
	// Return the sample buffer length in number of bytes
	
	public int getBufSizeInBytes() {
		return mBufSizeInBytes;
	}
	
	// Write audio buffer.
	
	private void writeBuffer(byte[] data, int sizeInSamples) {
		int samplesWritten = 0;
		int bytesWritten;
		
		if (mStreamOpen == true) {
			if (mSampleSizeInBytes == 1) {
				bytesWritten = 0;
				// Loops until the track has taken all sizeInSamples entries, moving the offset by
				// each write's return value, since a streaming write can accept fewer than
				// requested.
				while (samplesWritten < sizeInSamples) { 
					bytesWritten = mAudioTrack.write(data, samplesWritten, sizeInSamples - samplesWritten);
					
					samplesWritten += bytesWritten;
				}
			}
		}
	}
	
	/**
	 * Same loop for 16-bit data, where offsets and counts are in shorts.
	 */
	private void writeBuffer(short[] data, int sizeInSamples) { 
		int samplesWritten = 0;
		int bytesWritten;
		
		if (mStreamOpen == true) {
			if (mSampleSizeInBytes == 2) {
				bytesWritten = 0;
				while (samplesWritten < sizeInSamples) {
					bytesWritten = mAudioTrack.write(data, samplesWritten, sizeInSamples - samplesWritten);
					
					samplesWritten += bytesWritten;
				}
			}
		}
	}
	
	// Buffer queue.
	
	public void queueBuffer(byte[] data, int sizeInSamples) {
		
		if (mStreamOpen == true) {
			if (mSampleSizeInBytes == 1) {
				// When every slot is filled, the data is dropped without notice; callers can check
				// hasFreeBuffer first.
				if (mRemainingBuffers < mNumBuffers) {
					for (int i = 0; i < sizeInSamples; i++) {
						mByteBuffers[mCurrWriteBuffer][i] = data[i];
					}
					mCurrWriteBuffer++;
					if (mCurrWriteBuffer == mNumBuffers) {
						mCurrWriteBuffer = 0;
					}
					// The slot is filled and the write index advanced before the count is raised,
					// so the playback thread reads a slot only after its copy is finished.
					synchronized (this) {
						mRemainingBuffers++;
					}
				}
			}
		}
	}
	
	public boolean hasFreeBuffer() {
		return mRemainingBuffers < mNumBuffers;
	}
	
	/**
	 * 16-bit counterpart; sizeInSamples counts shorts, so each stereo frame takes two.
	 */
	public void queueBuffer(short[] data, int sizeInSamples) {
		
		if (mStreamOpen == true) {
			if (mSampleSizeInBytes == 2) {
				if (mRemainingBuffers < mNumBuffers) {
					for (int i = 0; i < sizeInSamples; i++) {
						mShortBuffers[mCurrWriteBuffer][i] = data[i];
					}
					mCurrWriteBuffer++;
					if (mCurrWriteBuffer == mNumBuffers) {
						mCurrWriteBuffer = 0;
					}
					synchronized (this) {
						mRemainingBuffers++;
					}
				}
			}
		}
	}
	
	// Thread to play audio.
	
	@Override
	public void run() {
		int sizeInSamples = 0;
		
		// Wait until a few buffers are loaded.
		
		while ((mPlaying == true) && (mRemainingBuffers <= 2)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
		
		// Reached with mPlaying false only if playback was stopped during the 500 ms pre-fill
		// polling, in which case the track is never started.
		if (mPlaying == true) {
			mAudioTrack.play();
			
			// bytes to samples.
			
			sizeInSamples = mBufSizeInBytes / mSampleSizeInBytes;
			
			// Each write sends a whole slot of mBufSizeInBytes / mSampleSizeInBytes entries, e.g.
			// 15360 / 2 = 7680 shorts.
			if (mSampleSizeInBytes == 1) {
				while (mPlaying == true) {
					if (mRemainingBuffers > 0) {
						// The read index advances before the count is lowered, mirroring the order
						// in queueBuffer.
						writeBuffer(mByteBuffers[mCurrReadBuffer++], sizeInSamples);
						if (mCurrReadBuffer == mNumBuffers) {
							mCurrReadBuffer = 0;
						}	
						synchronized (this) {
							mRemainingBuffers--;
						}
					}
					else {
						try {
							Thread.sleep(BUFFER_EMTPY_WAIT_TIME);
						} catch (InterruptedException e) {}
					}
				}
			}
			else {
				while (mPlaying == true) {
					if (mRemainingBuffers > 0) {
						writeBuffer(mShortBuffers[mCurrReadBuffer++], sizeInSamples);
						if (mCurrReadBuffer == mNumBuffers) {
							mCurrReadBuffer = 0;
						}
						synchronized (this) {
							mRemainingBuffers--;
						}
					}
					else {
						try {
							Thread.sleep(BUFFER_EMTPY_WAIT_TIME);
						} catch (InterruptedException e) {}
					}
				}
			}
			
			// Runs once the loop exits; a close requested during playback is then finished here on
			// the playback thread.
			mAudioTrack.stop();
			
			if (mPendingClose == true) {
				internalCloseStream();
			}
		}
	}
}
