/*
 * Tests MP4Decoder on H.264 clips made by MediaFixtures.video. main must write every frame of a 2
 * s, 30 fps clip into a folder named after the file, and grabFrames must write a frame range at a
 * requested size beside an upper-case .MP4. A missing or truncated file must leave no folder.
 * isOpen reads /proc/self/fd, which exists on Linux, to check whether the decoder still holds the
 * file open.
 */
package com.quaviro.media.processing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quaviro.common.file.MediaFixtures;

public class MP4DecoderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everyFrameOfATwoSecond30FpsClipIsWritten() throws Exception {
		// 160x120 at 30 fps for 2 s gives 60 frames.
		File mp4 = MediaFixtures.video(tmp.newFile("clip.mp4"), "libx264", 160, 120, 30, 2);
		// A snapshot of the threads, so that threads started by main can be found afterwards.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		List<Throwable> uncaught = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on main's worker thread would not fail the test, so they are collected
		// and asserted empty.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try {
			MP4Decoder.main(new String[] { mp4.getPath() });
			// main extracts on a thread of its own
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t) && !t.isDaemon()) {
					// Waits up to 120 s for each new non-daemon thread.
					t.join(120000);
				}
			}
		} finally {
			// The previous handler is restored even when main throws.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}

		assertTrue(uncaught.toString(), uncaught.isEmpty());
		File frames = new File(tmp.getRoot(), "clip");
		// Frames are numbered from 0, so 60 files end with 59.jpg.
		assertEquals(60, frames.list().length);
		assertTrue(new File(frames, "0.jpg").exists());
		assertTrue(new File(frames, "59.jpg").exists());
	}

	/** Whether this process holds a file descriptor open on the file. */
	static boolean isOpen(File file) throws Exception {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					// Each descriptor is a symbolic link to the opened file, so its target is
					// compared with the file's absolute path.
					return Files.readSymbolicLink(fd).equals(file.toPath().toAbsolutePath());
				} catch (Exception e) {
					return false; // closed meanwhile
				}
			});
		}
	}

	@Test
	public void framesOfAnUpperCaseMP4GoBesideItAtTheRequestedSizeAndTheFileIsReleased() throws Exception {
		File mp4 = MediaFixtures.video(tmp.newFile("clip.MP4"), "libx264", 160, 120, 30, 1);
		// Frames 0 to 4 inclusive, scaled to 64x48.
		new MP4Decoder().grabFrames(0, 4, 64, 48, mp4.getPath());

		File frames = new File(tmp.getRoot(), "clip");
		// The listing is sorted because File.list gives no order.
		assertArrayEquals(new String[] { "0.jpg", "1.jpg", "2.jpg", "3.jpg", "4.jpg" }, Stream.of(frames.list()).sorted().toArray());
		BufferedImage frame = ImageIO.read(new File(frames, "4.jpg"));
		assertEquals(64, frame.getWidth());
		assertEquals(48, frame.getHeight());
		// No descriptor may stay open on the clip after grabFrames returns.
		assertFalse(isOpen(mp4));
	}

	@Test
	public void aMissingOrUnreadableVideoEndsTheCallWithoutFramesOrAnOpenFile() throws Exception {
		MP4Decoder decoder = new MP4Decoder();
		// A file that does not exist creates no frame folder.
		decoder.extractImages(new File(tmp.getRoot(), "missing.mp4").getPath(), 1, 0, 4, 64, 48);
		assertFalse(new File(tmp.getRoot(), "missing").exists());

		File clip = MediaFixtures.video(tmp.newFile("clip.mp4"), "libx264", 160, 120, 30, 1);
		File cut = tmp.newFile("cut.mp4"); // the first 3000 bytes: jcodec finds no movie box
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(clip.toPath()), 3000));
		decoder.extractImages(cut.getPath(), 1, 0, 4, 64, 48);
		assertFalse(new File(tmp.getRoot(), "cut").exists());
		// The truncated file must also be closed after the failed call.
		assertFalse(isOpen(cut));
	}
}
