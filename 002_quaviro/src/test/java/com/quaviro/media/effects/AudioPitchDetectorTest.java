/*
 * Tests AudioPitchDetector in two ways: as a command-line program on a generated recording with a
 * WebVTT transcript, and as a window listening to a played tone. The first test runs main in a
 * child JVM with its own home folder. It then checks the printed pitch tables and utterance cuts
 * in the log, and the clips written under the songify folder. The second test opens the window in
 * this JVM and picks the algorithm and the microphone through its radio buttons. It then counts
 * the pitch readings near 440 Hz in the window's text area.
 */
package com.quaviro.media.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JRadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import be.tarsos.dsp.example.InputPanel;
import be.tarsos.dsp.example.PitchDetectionPanel;

public class AudioPitchDetectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 220 Hz for 1 s, 0.5 s silence, 440 Hz for 1 s, and a transcript of two lines.
	 */
	@Test
	public void mainTracksPitchPerSecondAndCutsUtterances() throws Exception {
		// Two tones with a gap between them: 220 Hz for 1 s, nothing for 0.5 s, then 440 Hz for 1
		// s.
		File wav = Programs.tones(tmp.newFile("tones.wav"), 220, 1, 0, 0.5, 440, 1);
		File vtt = tmp.newFile("tones.vtt");
		// The two cues meet at 1.5 s, inside the gap, so each line belongs to one tone.
		Files.write(vtt.toPath(), "WEBVTT\n\n00:00:00.000 --> 00:00:01.500\nfirst line\n\n00:00:01.500 --> 00:00:02.500\nsecond line\n".getBytes());
		File songify = tmp.newFolder("songify");
		File log = tmp.newFile("detector.log");
		// The output folder is passed with a trailing slash, so the program can append names to it
		// directly.
		Process detector = Programs.java(Programs.home(tmp.newFolder("home")), log, AudioPitchDetector.class.getName(),
				wav.getPath(), vtt.getPath(), songify.getPath() + "/");
		assertTrue(detector.waitFor(60, TimeUnit.SECONDS));
		String output = new String(Files.readAllBytes(log.toPath()));
		// per-second maximum and minimum pitch; the silence splits the utterances
		assertTrue(output, output.contains("[[0.0, 1.486077070236206], [1.486077070236206, 2.4845352172851562]]"));
		assertTrue(output, output.contains("{0=220, 1=441, 2=441}\n{0=220, 1=441, 2=441}\nDone"));
		assertTrue(output, output.contains("cut #: 1\nfirst line\nAudio line texts for our audio clip cut #: 2\nsecond line"));
		// one clip per utterance, cut by ffmpeg
		File[] clips = songify.listFiles()[0].listFiles();
		// File.listFiles gives no guaranteed order, so the clips are sorted by name before they
		// are compared.
		Arrays.sort(clips);
		assertEquals(2, clips.length);
		// The name holds the cut number, the start and end in seconds, and 1.49, the 1.486 s span
		// rounded to two places.
		assertEquals("1_0.0-1.486077070236206_1.49.wav", clips[0].getName());
		// Each clip's median pitch must be within 5 Hz of its source tone, so the cut did not run
		// into the other tone.
		assertEquals(220, Programs.medianPitch(clips[0]), 5);
		assertEquals(440, Programs.medianPitch(clips[1]), 5);
	}

	/**
	 * The window started by main's "gui" argument reads the microphone chosen in it, with the
	 * algorithm picked before (AMDF reports no probability, -1).
	 */
	@Test
	public void windowShowsThePitchOfTheChosenMicrophone() throws Exception {
		AudioPitchDetector.main("gui");
		AudioPitchDetector window = null;
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof AudioPitchDetector && frame.isShowing()) {
				window = (AudioPitchDetector) frame;
			}
		}
		// The tone is played for 20 s, so the window keeps hearing it for the whole polling time
		// below.
		Process tone = Programs.playIntoSink(Programs.tones(tmp.newFile("tone.wav"), 440, 20));
		try {
			// The algorithm buttons are the siblings of the first radio button inside the
			// PitchDetectionPanel.
			for (Component algorithm : find(window, PitchDetectionPanel.class, JRadioButton.class).getParent().getComponents()) {
				if (((JRadioButton) algorithm).getText().equals("AMDF")) {
					((JRadioButton) algorithm).doClick();
				}
			}
			find(window, InputPanel.class, JRadioButton.class).doClick();
			Matcher pitch = Pattern.compile("(\\d+)\\.\\d\\dHz").matcher("");
			// Waits up to 200 × 100 ms for the first reading of the form "440.12Hz"; the group
			// captures the whole hertz.
			for (int i = 0; i < 200 && !pitch.reset(window.getTextArea().getText()).find(); i++) {
				Thread.sleep(100);
			}
			// An extra second collects more readings before the text is judged.
			Thread.sleep(1000);
			String text = window.getTextArea().getText();
			assertTrue(text, text.startsWith("Started listening with "));
			int near440 = 0;
			for (pitch.reset(text); pitch.find();) {
				// A reading counts as a hit when its whole hertz are within 14 of 440.
				near440 += Math.abs(Integer.parseInt(pitch.group(1)) - 440) < 15 ? 1 : 0;
			}
			assertTrue(text, near440 > 10);
			assertTrue(text, text.contains("Hz ( -1.00 probability"));
		} finally {
			tone.destroy();
			// Stopping the dispatcher ends the audio processing before the window is disposed.
			window.getDispatcher().stop();
			window.dispose();
		}
	}

	/**
	 * Returns the first component of the given type whose direct parent is an instance of within,
	 * searching the tree depth-first; returns null if none matches.
	 */
	private static <T extends Component> T find(Container container, Class<?> within, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && within.isInstance(container)) {
				return type.cast(component);
			}
			if (component instanceof Container && find((Container) component, within, type) != null) {
				return find((Container) component, within, type);
			}
		}
		return null;
	}
}
