/*
 * Attaches a collecting handler to Logger.ISHOW_LOGGER. It checks that logStackTrace emits a
 * single INFO record of joined frames, and that a FINEST record also reaches the handler.
 */
package com.quaviro.common.logging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LoggerTest {

	/** J33: a stack trace is logged as one INFO record with its frames joined. */
	@Test
	public void stackTraceIsOneInfoRecord() {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { records.add(r); }
			public void flush() { }
			public void close() { }
		};
		StackTraceElement[] frames = {new StackTraceElement("a.B", "c", "B.java", 1),
				new StackTraceElement("d.E", "f", "E.java", 2)};
		Logger.ISHOW_LOGGER.addHandler(handler);
		try {
			Logger.logStackTrace(frames);
			Logger.ISHOW_LOGGER.log(Level.FINEST, "finest");
		} finally {
			Logger.ISHOW_LOGGER.removeHandler(handler);
		}
		// Two records are expected, the stack trace and the FINEST line; a level filter on the
		// logger would leave only one.
		assertEquals(2, records.size());
		assertEquals(Level.INFO, records.get(0).getLevel());
		// Each frame appears in StackTraceElement's toString form, with no separator between
		// frames.
		assertEquals("a.B.c(B.java:1)d.E.f(E.java:2)", records.get(0).getMessage());
		// the logger itself passes every level on
		assertEquals("finest", records.get(1).getMessage());
	}
}
