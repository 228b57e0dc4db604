package com.quaviro.common.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quaviro.common.file.MediaFixtures;

public class AudioMergeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void threeWavsMergeToTheShortestLengthTwoBytesAtATime() throws Exception {
		File a = MediaFixtures.tone(tmp.newFile("a.wav"), 44100, 1, 0.3, 440);
		File b = MediaFixtures.tone(tmp.newFile("b.wav"), 44100, 1, 0.2, 550);
		File c = MediaFixtures.tone(tmp.newFile("c.wav"), 44100, 1, 0.25, 660);
		File out = new File(tmp.getRoot(), "out.wav");

		AudioMerge.main(new String[] { a.getPath(), b.getPath(), c.getPath(), out.getPath() });

		byte[] ba = Files.readAllBytes(a.toPath());
		byte[] bb = Files.readAllBytes(b.toPath());
		byte[] bc = Files.readAllBytes(c.toPath());
		byte[] merged = Files.readAllBytes(out.toPath());
		// Pass 1 merges a and b (b first at byte 44), pass 2 merges that with c (c first), so
		// two-byte sample pairs alternate c, a, c, a... within the shortest input, b.
		assertEquals(bb.length, merged.length);
		assertArrayEquals(Arrays.copyOf(bb, 44), Arrays.copyOf(merged, 44));
		for (int i = 44; i < merged.length; i++) {
			byte expected = ((i - 44) / 2) % 2 == 0 ? bc[i] : ba[i];
			assertEquals("byte " + i, expected, merged[i]);
		}
	}

	/**
	 * An output name in capitals, without ".wav", keeps the merged file.
	 */
	@Test
	public void anOutputNameInCapitalsIsWritten() throws Exception {
		File a = MediaFixtures.tone(tmp.newFile("a.wav"), 44100, 1, 0.3, 440);
		File b = MediaFixtures.tone(tmp.newFile("b.wav"), 44100, 1, 0.2, 550);
		File out = new File(tmp.getRoot(), "OUT.WAV");

		AudioMerge.main(new String[] { a.getPath(), b.getPath(), out.getPath() });

		assertEquals(b.length(), out.length());
		assertEquals(3, tmp.getRoot().list().length);
	}

	/**
	 * J09 as the README starts it: names relative to the working folder, an input to convert and
	 * a GSM output.
	 */
	@Test
	public void relativeNamesInTheWorkingFolderGiveAGsm() throws Exception {
		File folder = tmp.getRoot();
		MediaFixtures.tone(tmp.newFile("a.wav"), 22050, 2, 1, 440);
		MediaFixtures.tone(tmp.newFile("b.wav"), 44100, 1, 1, 550);
		Process merge = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), AudioMerge.class.getName(), "a.wav", "b.wav", "out.gsm")
				.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "log.txt")).start();
		assertTrue("ended", merge.waitFor(60, TimeUnit.SECONDS));

		assertEquals("gsm,8000,1.000000\n", MediaFixtures.run("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_name,sample_rate,duration", "-of", "csv=p=0", new File(folder, "out.gsm").getPath()));
	}

	@Test
	public void inputsThatBothNeedConvertingMergeToTheShorterLength() throws Exception {
		File a = MediaFixtures.tone(tmp.newFile("a.wav"), 48000, 2, 100.0, 440);
		File b = MediaFixtures.tone(tmp.newFile("b.wav"), 48000, 2, 110.0, 550);
		File out = new File(tmp.getRoot(), "out.wav");

		AudioMerge.main(new String[] { a.getPath(), b.getPath(), out.getPath() });

		// both are converted to mono 16-bit 44.1 kHz first; the header tells the length too
		try (AudioInputStream merged = AudioSystem.getAudioInputStream(out)) {
			assertEquals(44100f, merged.getFormat().getSampleRate(), 0f);
			assertEquals(100.0, merged.getFrameLength() / 44100.0, 0.05);
			assertEquals(out.length() - 44, merged.getFrameLength() * 2);
		}
	}
}
