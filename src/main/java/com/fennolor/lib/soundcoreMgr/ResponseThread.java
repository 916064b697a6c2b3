package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityString;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Thread which listens for responses received by the
 * device over Bluetooth. Response is queued and processed
 * by a separate thread to avoid blocking bluetooth worker
 * thread.
 *
 */

class ResponseThread extends Thread {
	private static final String TAG = ResponseThread.class.getSimpleName();
	/**
	 * Holds at most 100 responses; put blocks when it is full.
	 */
	private ArrayBlockingQueue<byte[]> mResponseQueue = new ArrayBlockingQueue<byte[]>(100);
	private ArrayList<Listener> mListeners = new ArrayList<Listener>();

	/**
	 * Clears out the response queue
	 */
	public void resetQueue() {
		mResponseQueue.clear();
	}

	/**
	 * Adds a new listener.
	 *
	 * @param listener Listener object to be added.
	 */
	public synchronized void addListener(Listener listener) {
		// Duplicates are skipped so a listener is notified only once per response.
		if (mListeners.contains(listener) == false) {
			mListeners.add(listener);
		}
	}

	/**
	 * Removes the listener from the listener list.
	 *
	 * @param listener Listener object to be removed.
	 */
	public synchronized void removeListener(Listener listener) {
		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Queues the response received.
	 *
	 * @param response Response received from SoundCore device.
	 */
	public void put(byte[] response) {
		try {
			// Blocks the caller while the queue is full; if interrupted, the response is lost
			// without notice.
			mResponseQueue.put(response);
		} catch (InterruptedException e) {
			// Ignored.
		}
	}

	private void processResponse(byte[] response) {
		CtUtilityLogger.i(TAG, "ResponseThread - process... datalen:" + response.length + " data:" + CtUtilityString.hexConvert(response));
		// Iterate over a copy taken under the lock, so listeners may be added or removed
		// while this loop runs.
		ArrayList<Listener> listeners;
		synchronized (this) {
			listeners = new ArrayList<Listener>(mListeners);
		}
		for (Listener l : listeners) {
			l.onResponse(response);
		}
	}

	@Override
	public void run() {
		CtUtilityLogger.i(TAG, "BEGIN ResponseThread");
		setName("ResponseProcessor");
		// Interrupting the thread is the only way out of this loop.
		while (true) {
			try {
				// Blocks until a response is queued.
				byte[] response = mResponseQueue.take();
				processResponse(response);
			} catch (InterruptedException e) {
				break;
			}
		}
		CtUtilityLogger.v(TAG, "ResponseThread - Interrupted");
	}

	interface Listener {
		void onResponse(byte[] response);
	}
}
