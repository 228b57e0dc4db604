/*
 * Watches for inactivity on its own thread: run stamps the time, then checks once per second and,
 * when not paused and the seconds since timeLastActive reach maxSecondsInactive, calls the
 * callback once and ends. Callers keep it alive by restamping timeLastActive, and setPause
 * restamps it too, so resuming starts a full new window.
 */
package com.quaviro.common.ui.util;

import java.util.concurrent.atomic.AtomicLong;

public class ActivityTimerThread extends Thread {

	public AtomicLong timeLastActive = new AtomicLong();
	private int maxSecondsInactive = 10;
	private String name = null;
	private ActivityActionI activityActionI = null;
	private volatile boolean pause = false;

	public ActivityTimerThread(int maxSecondsInactive, String name,
			ActivityActionI activityAction) {
		this.name = name;
		this.activityActionI = activityAction;
		this.maxSecondsInactive = maxSecondsInactive;
	}
	
	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		timeLastActive.set(System.currentTimeMillis());
		this.pause = pause;
	}

	@Override
	public void run() {
		try {
			timeLastActive.set(System.currentTimeMillis());
			while (true) {
				// Rounding makes it fire early: with a limit of 10, an elapsed 9500 ms rounds to
				// 10 and triggers.
				if (pause
						|| Math.round(((double) System.currentTimeMillis() - timeLastActive
								.get()) / 1000) < maxSecondsInactive) {					
					Thread.sleep(1000);
				} else {
					activityActionI.executeOnInactivityDetection();						
					break;
				}
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	public interface ActivityActionI {
		public void executeOnInactivityDetection();
	}
}
