package com.fennolor.central.x7.screens;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import com.fennolor.ossrv.bluetooth.CtBluetoothJobService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
	static final List<Intent> WORK = new CopyOnWriteArrayList<Intent>();
	private static CtBluetoothJobService sService;

	@Implementation
	@Override
	public int enqueue(JobInfo job, JobWorkItem work) {
		WORK.add(work.getIntent());
		return super.enqueue(job, work);
	}

	/**
	 * Starts the queued work items, each on a thread of its own: a pairing waits for the bond that
	 * the test then makes, while the state callbacks queued after it go on.
	 */
	static void run() {
		final CtBluetoothJobService service;
		if (sService == null) {
			sService = Robolectric.buildService(CtBluetoothJobService.class).create().get();
		}
		service = sService;
		while (!WORK.isEmpty()) {
			final Intent work = WORK.remove(0);
			new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
					ClassParameter.from(Intent.class, work))).start();
		}
	}
}
