package com.quaviro.common.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ActivityTimerThreadTest {

	final List<Long> fired = new ArrayList<Long>();

	ActivityTimerThread timer(int seconds) {
		return new ActivityTimerThread(seconds, "test", () -> {
			synchronized (fired) {
				fired.add(System.currentTimeMillis());
			}
		});
	}

	/** J31: the action runs once, after the given seconds without activity, and the thread ends. */
	@Test
	public void actionRunsOnceAfterTheLimit() throws Exception {
		ActivityTimerThread timer = timer(2);
		long start = System.currentTimeMillis();
		timer.start();
		timer.join(10000);
		assertFalse(timer.isAlive());
		assertEquals(1, fired.size());
		// whole seconds are rounded, so 2 s fire from 1.5 s on
		assertTrue(fired.get(0) - start >= 1500);
	}

	@Test
	public void noActionWhileActiveOrPaused() throws Exception {
		ActivityTimerThread timer = timer(2);
		timer.start();
		for (int i = 0; i < 8; i++) {
			Thread.sleep(300);
			timer.timeLastActive.set(System.currentTimeMillis());
		}
		timer.setPause(true);
		Thread.sleep(2500);
		assertTrue(fired.isEmpty());
		timer.setPause(false);
		timer.join(10000);
		assertEquals(1, fired.size());
	}
}
