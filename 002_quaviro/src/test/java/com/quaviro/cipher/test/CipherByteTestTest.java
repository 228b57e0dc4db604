/*
 * Runs CipherByteTest.main with a handler attached to Logger.ISHOW_LOGGER, then checks the logged
 * lengths and each decrypted byte value.
 */
package com.quaviro.cipher.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaviro.common.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

public class CipherByteTestTest {

	/** J02: the 128 bytes come back from the DESede round trip without padding. */
	@Test
	public void mainRestoresTheOriginalBytes() {
		final List<String> log = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { log.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		Logger.ISHOW_LOGGER.addHandler(handler);
		try {
			CipherByteTest.main(new String[0]);
		} finally {
			// Removing the handler in finally keeps it from collecting records of later tests.
			Logger.ISHOW_LOGGER.removeHandler(handler);
		}
		assertTrue(log.contains("Padded original length = 135"));
		// 128 bytes plus 7 padding bytes give 135, and the cipher's own padding adds one byte to
		// reach 136, a whole number of 8-byte blocks.
		assertTrue(log.contains("Encrypted data length = 136"));
		assertTrue(log.contains("Unpadded Decrypted data length = 128"));
		for (int i = 0; i < 128; i++) {
			assertTrue(log.contains("decrypted byte " + (i + 1) + " = " + i));
		}
		assertEquals(128, log.stream().filter(m -> m.startsWith("decrypted byte")).count());
	}
}
