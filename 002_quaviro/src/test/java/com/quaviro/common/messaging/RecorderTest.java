/*
 * Runs Recorder's main in a separate JVM inside a temporary folder and checks the JPEG frames it
 * leaves there. The child gets that folder as its working directory and as java.io.tmpdir, with
 * its combined output sent to log.txt. The test waits up to a minute for it to exit with status
 * zero, then reads every numbered frame and checks its size.
 */
package com.quaviro.common.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J18: Recorder's main grabs 30 frames of the camera stand-in (started in RGB) into 1.jpg..30.jpg, and
 * ends once its window has closed itself.
 */
public class RecorderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainSavesThirtyCameraFramesInTheWorkingFolder() throws Exception {
		File folder = tmp.getRoot();
		Process recorder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcamera.format=rgb",
				"-Djava.io.tmpdir=" + folder, "-cp", System.getProperty("java.class.path"), Recorder.class.getName())
				.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "log.txt")).start();
		assertTrue("ended", recorder.waitFor(60, TimeUnit.SECONDS));
		assertEquals("its exit after the last frame", 0, recorder.exitValue());
		for (int frame = 1; frame <= 30; frame++) {
			// A missing file makes ImageIO.read throw, and a file no reader accepts makes it
			// return null, so either one ends the test before the size checks.
			BufferedImage image = ImageIO.read(new File(folder, frame + ".jpg"));
			assertEquals(640, image.getWidth());
			assertEquals(480, image.getHeight());
		}
	}
}
