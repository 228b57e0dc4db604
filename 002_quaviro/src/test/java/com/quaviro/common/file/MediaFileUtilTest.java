/*
 * Checks that buildTranscriptTimeIndexerMap turns a WebVTT file into one single-entry map per cue,
 * from text to TimeIndexer. It also checks that extractImagesFromFile runs ffmpeg to write
 * numbered, scaled frames.
 */
package com.quaviro.common.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quaviro.media.effects.TimeIndexer;

public class MediaFileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void transcriptCuesInOrderWithTheirDurations() throws Exception {
		File vtt = tmp.newFile("t.vtt");
		// The cues cover settings after the times, an inline tag, a numeric cue id, text over two
		// lines, a blank-text cue and a time without hours.
		Files.write(vtt.toPath(), ("WEBVTT\nKind: captions\n\n"
				+ "00:00:01.000 --> 00:00:03.500 align:start\nHello <c>there</c>\n\n"
				+ "1\n00:01:03.500 --> 00:01:04.250\nsecond line\nwraps\n\n"
				+ "00:01:05.000 --> 00:01:06.000\n \n\n"
				+ "01:05.000 --> 01:07.000\nlast\n").getBytes("UTF-8"));

		List<Map<String, TimeIndexer>> cues = MediaFileUtil.buildTranscriptTimeIndexerMap(vtt.getPath());

		assertEquals(3, cues.size());
		String[] texts = { "Hello there", "second line wraps", "last" };
		// Durations are end minus start: 3.5 - 1.0 = 2.5, 64.25 - 63.5 = 0.75 and 67 - 65 = 2.0
		// seconds; the blank cue is dropped, leaving three.
		double[] durations = { 2.5, 0.75, 2.0 };
		for (int i = 0; i < 3; i++) {
			assertEquals(1, cues.get(i).size());
			assertEquals(texts[i], cues.get(i).keySet().iterator().next());
			assertEquals(durations[i], Double.valueOf(cues.get(i).get(texts[i]).getDuration()), 1e-9);
		}
		assertTrue(MediaFileUtil.buildTranscriptTimeIndexerMap(tmp.getRoot() + "/missing.vtt").isEmpty());
	}

	@Test
	public void framesAreNumberedFromOneAtTheAskedSize() throws Exception {
		// 10 fps for 1 second gives the 10 frames counted below.
		File video = MediaFixtures.video(tmp.newFile("v.mp4"), "libx264", 160, 120, 10, 1);
		File out = tmp.newFolder("frames dir");

		// a path with a space stays one argument, as the quoted command line says
		MediaFileUtil.extractImagesFromFile("ffmpeg", video.getPath(), out.getPath(), 64, 48);

		assertEquals(10, out.list().length);
		BufferedImage first = ImageIO.read(new File(out, "1.jpg"));
		assertEquals(64, first.getWidth());
		assertEquals(48, first.getHeight());
		assertTrue(new File(out, "10.jpg").exists());
	}
}
