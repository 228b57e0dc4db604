/*
 * Checks that JavaSoundRecorder's main, run in a JVM of its own, records what the microphone hears
 * into a WAV file. A 20 s, 440 Hz tone is played into the null sink while the recorder runs, and
 * the recorder must exit by itself within 30 s. The file must then hold 44.1 kHz, 16-bit, stereo,
 * signed little-endian audio with at least one frame and a median pitch within 15 Hz of the tone.
 */
package com.quaviro.media.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaSoundRecorderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainRecordsTheMicrophoneIntoAWav() throws Exception {
		File wav = new File(tmp.getRoot(), "RecordAudio.wav");
		Process tone = Programs.playIntoSink(Programs.tones(tmp.newFile("tone.wav"), 440, 20));
		try {
			// The recorder's home and temp folder are the test folder, and everything it prints
			// goes to recorder.log.
			Process recorder = Programs.java(tmp.getRoot(), tmp.newFile("recorder.log"), JavaSoundRecorder.class.getName(), wav.getPath());
			assertTrue("recorder still running", recorder.waitFor(30, TimeUnit.SECONDS));
		} finally {
			// The player is stopped in finally, so it ends even when the recorder does not exit in
			// time.
			tone.destroy();
		}
		AudioFormat format = AudioSystem.getAudioFileFormat(wav).getFormat();
		// The formats are compared through their text descriptions.
		assertEquals(new AudioFormat(44100, 16, 2, true, false).toString(), format.toString());
		assertTrue(AudioSystem.getAudioFileFormat(wav).getFrameLength() > 0);
		assertEquals(440, Programs.medianPitch(wav), 15);
	}
}
