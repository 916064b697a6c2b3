/*
 * Records the intent of every enqueued job work item. run() moves them in order onto a queue read
 * by one daemon dispatcher thread, which calls the service's onHandleWork for each. Tests count
 * WORK to know a request was made, and run() empties it.
 */
package com.fennolor.central.x7.screens;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import com.fennolor.ossrv.bluetooth.CtBluetoothJobService;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The system's side of the app's Bluetooth requests: Robolectric's job scheduler keeps no work
 * items, so this one keeps them, and run() hands them to CtBluetoothJobService as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class BluetoothJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
	/**
	 * Package-visible so tests can count pending requests; a concurrent list because enqueue and
	 * run() may be on different threads.
	 */
	static final List<Intent> WORK = new CopyOnWriteArrayList<Intent>();
	private static final BlockingQueue<Intent> ORDERED = new LinkedBlockingQueue<Intent>();
	/**
	 * Built on the first run(), which also starts the only dispatcher thread.
	 */
	private static CtBluetoothJobService sService;

	@Implementation
	@Override
	public int enqueue(JobInfo job, JobWorkItem work) {
		WORK.add(work.getIntent());
		// Still calls the base, so the shadow keeps its own record of the job.
		return super.enqueue(job, work);
	}

	/**
	 * Hands the queued work items to CtBluetoothJobService in order, as the system would, each on a
	 * thread of its own: the next starts when one ends, or after 2 s when one waits for what the
	 * test does next (a pairing waits for the bond), so the state callbacks queued after it go on.
	 */
	static void run() {
		if (sService == null) {
			sService = Robolectric.buildService(CtBluetoothJobService.class).create().get();
			Thread dispatcher = new Thread(BluetoothJobs::dispatch);
			dispatcher.setDaemon(true);
			dispatcher.start();
		}
		while (!WORK.isEmpty()) {
			// remove(0) keeps enqueue order.
			ORDERED.add(WORK.remove(0));
		}
	}

	private static void dispatch() {
		try {
			while (true) {
				final Intent work = ORDERED.take();
				Thread handler = new Thread(() -> ReflectionHelpers.callInstanceMethod(sService, "onHandleWork",
						ClassParameter.from(Intent.class, work)));
				handler.start();
				// If the work hasn't ended after 2000 ms, the dispatcher moves on while that
				// thread keeps running.
				handler.join(2000);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag and ends the dispatcher.
			Thread.currentThread().interrupt();
		}
	}
}
