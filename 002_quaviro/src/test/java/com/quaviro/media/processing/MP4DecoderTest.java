package com.quaviro.media.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quaviro.common.file.MediaFixtures;

public class MP4DecoderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everyFrameOfATwoSecond30FpsClipIsWritten() throws Exception {
		File mp4 = MediaFixtures.video(tmp.newFile("clip.mp4"), "libx264", 160, 120, 30, 2);
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		List<Throwable> uncaught = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try {
			MP4Decoder.main(new String[] { mp4.getPath() });
			// main extracts on a thread of its own
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t) && !t.isDaemon()) {
					t.join(120000);
				}
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}

		assertTrue(uncaught.toString(), uncaught.isEmpty());
		File frames = new File(tmp.getRoot(), "clip");
		assertEquals(60, frames.list().length);
		assertTrue(new File(frames, "0.jpg").exists());
		assertTrue(new File(frames, "59.jpg").exists());
	}
}
