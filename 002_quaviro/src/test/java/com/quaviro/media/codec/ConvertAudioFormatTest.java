/*
 * Checks ConvertAudioFormat's conversion of WAV files to mono, 16-bit signed PCM at 44.1 kHz, both
 * through its main and through its instance methods. assertMono16Bit44k reads a result with Java
 * Sound and checks its format and duration. The instance method confirmFileIsInProperWaveFormat
 * returns its own argument when the file already fits and a new path otherwise. A file whose bytes
 * are not a wave file must make convert return null.
 */
package com.quaviro.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quaviro.common.file.MediaFixtures;

public class ConvertAudioFormatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void assertMono16Bit44k(File wav, double seconds) throws Exception {
		AudioInputStream ais = AudioSystem.getAudioInputStream(wav);
		AudioFormat f = ais.getFormat();
		assertEquals(AudioFormat.Encoding.PCM_SIGNED, f.getEncoding());
		assertEquals(1, f.getChannels());
		assertEquals(16, f.getSampleSizeInBits());
		assertEquals(44100f, f.getSampleRate(), 0f);
		// Frame count over 44100 gives seconds; a 0.01 s tolerance allows 441 frames of
		// difference.
		assertEquals(seconds, ais.getFrameLength() / 44100.0, 0.01);
		ais.close();
	}

	@Test
	public void stereo22kBecomesMono16Bit44kAndIsThenLeftAsItIs() throws Exception {
		MediaFixtures.tone(tmp.newFile("st.wav"), 22050, 2, 0.5, 300);

		// main takes a folder and a file name inside it, and writes its result as rtpData.wav in
		// that folder.
		ConvertAudioFormat.main(new String[] { tmp.getRoot().getPath(), "st.wav" });

		File converted = new File(tmp.getRoot(), "rtpData.wav");
		assertMono16Bit44k(converted, 0.5);

		ConvertAudioFormat caf = new ConvertAudioFormat();
		// its own output is already right: no new file
		assertEquals(converted.getPath(), caf.confirmFileIsInProperWaveFormat(converted.getPath()));
		// a file that is not gets converted beside it
		String mono = caf.confirmFileIsInProperWaveFormat(new File(tmp.getRoot(), "st.wav").getPath());
		assertNotEquals(new File(tmp.getRoot(), "st.wav").getPath(), mono);
		assertMono16Bit44k(new File(mono), 0.5);
		// also one whose extension is in capitals
		MediaFixtures.tone(tmp.newFile("ST.WAV"), 22050, 2, 0.5, 300);
		mono = caf.confirmFileIsInProperWaveFormat(new File(tmp.getRoot(), "ST.WAV").getPath());
		// The converted name appends "Mono.wav" to the whole input name, extension included, so
		// "ST.WAV" becomes "ST.WAVMono.wav".
		assertTrue(mono, mono.endsWith("ST.WAVMono.wav"));
		assertMono16Bit44k(new File(mono), 0.5);
	}

	/**
	 * A .wav that is no wave file: the processor cannot be realized, and convert gives up.
	 */
	@Test(timeout = 60000)
	public void unreadableInputGivesNoPath() throws Exception {
		File bad = tmp.newFile("bad.wav");
		// Arrays.copyOf pads with zeros, so the file is the four RIFF header letters followed by
		// 2996 zero bytes.
		Files.write(bad.toPath(), Arrays.copyOf("RIFF".getBytes(), 3000));

		assertNull(new ConvertAudioFormat().convert(bad, tmp.getRoot(), "out.wav", "audio.x_wav",
				new javax.media.format.AudioFormat(javax.media.format.AudioFormat.LINEAR, 44100, 16, 1)));
	}
}
