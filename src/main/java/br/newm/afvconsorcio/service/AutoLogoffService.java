/*
 * Logs the user out after inactivity. Each start command launches a waiter thread that polls every
 * checkInterval ms and compares the time since lastActivityTime with a timeout read from
 * preferences. When it expires, logoff clears legacy prefs, stops the service and opens
 * SplashActivity. Static methods act on the single current instance: resetIdleTimer marks user
 * activity, while isIdle takes the idleTracker semaphore and releaseTracker returns it. The waiter
 * logs off only when it can take that semaphore. Creating a new instance ends the previous waiter
 * through requestStop.
 */
package br.newm.afvconsorcio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.SplashActivity;

import app.util.AppHelper;
import app.util.BinarySemaphore;

public class AutoLogoffService extends Service {

	private static AutoLogoffService instance = null;

	/**
	 * Delta is sampled before each sleep, so a logoff can come up to about two intervals after the
	 * timeout passes.
	 */
	private long checkInterval = 5000L; // In ms
	private long idleTimeout;
	private long lastActivityTime;
	private boolean stopped = false;
	private BinarySemaphore idleTracker = new BinarySemaphore();

	/**
	 * Sets stopped on the current instance, so its waiter loop ends after its current sleep.
	 */
	public synchronized static void requestStop() {
		if (null != instance) {
			instance.stopWaiter();
		}
	}

	private synchronized void stopWaiter() {
		instance.stopped = true;
	}

	/**
	 * Steps run in order: prefs are cleared, the service is stopped, and the splash screen is
	 * started. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context.
	 * Finally the loop flag is set.
	 */
	private void logoff() {
		Log.d("AutoLogoffService", "Logoff");
		AppHelper.clearLegacyPrefs();
		if (null != instance) {
			instance.stopSelf();
		}
		Intent i = new Intent(this, SplashActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AFVApplication.getContext().startActivity(i);
		stopWaiter();
	}

	/**
	 * Stops the running service, if any, and starts it again, so the idle countdown begins anew
	 * with the timeout stored now.
	 */
	public static void restart() {
		Context context = AFVApplication.getContext();
		Intent intent = new Intent(context, AutoLogoffService.class);
		context.stopService(intent);
		context.startService(intent);
	}

	public synchronized static void resetIdleTimer() {
		if (null != instance) {
			instance.lastActivityTime = System.currentTimeMillis();
		}
	}

	/**
	 * With no running service this reports idle. Otherwise it is true only if the semaphore was
	 * taken, and the caller must then call releaseTracker.
	 */
	public static boolean isIdle() {
		return (null == instance) || instance.idleTracker.tryAcquire();
	}

	public static void releaseTracker() {
		if (null != instance) {
			instance.idleTracker.release();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.i("AutoLogoffService", "Service onBind");
		return null;
	}

	@Override
	public void onCreate() {
		// Runs before instance is replaced, so the stop flag lands on the previous instance and
		// its waiter exits.
		requestStop();
		instance = this;
		Log.i("AutoLogoffService", "Service onCreate");
	}

	@Override
	public void onDestroy() {
		stopWaiter();
		Log.i("AutoLogoffService", "Service onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("AutoLogoffService", "Service onStartCommand");
		Thread waiter = new Thread(new Runnable() {
			public void run() {
				Log.i("AutoLogoffService", "Service running");
				resetIdleTimer();
				do {
					SharedPreferences prefs = AFVApplication.getPreferences();
					// Stored timeout is in minutes
					idleTimeout = prefs.getInt("d80e1a6c6812ffa8c3a4f262b3a756dc", 1) * 60000;
					long delta = System.currentTimeMillis() - lastActivityTime;
					Log.d("AutoLogoffService", "Application is idle for " + delta + " ms");
					try {
						Thread.sleep(checkInterval);
					} catch (InterruptedException e) {
						stopWaiter();
						Log.d("AutoLogoffService", "Waiter interrupted!");
					}
					if (delta > idleTimeout) {
						// Check if user is (really) idle (idleTracker is available)
						if (isIdle()) {
							try {
								Log.d("AutoLogoffService", "executeSync");
								logoff();
							} finally {
								releaseTracker();
							}
						}
						// Update last activity time to avoid multiple log off
						lastActivityTime = System.currentTimeMillis();
					}
				} while (!stopped);
				// Stops the service only if this waiter's instance is still current, so an old
				// waiter cannot stop a newer instance.
				if (instance == AutoLogoffService.this) {
					instance.stopSelf();
				}
				Log.d("AutoLogoffService", "Finishing Waiter thread");
			}
		});
		waiter.start();
		// The system will not recreate the service after killing it.
		return START_NOT_STICKY;
	}

}
