package com.quaviro.common.file;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Small media the tests make: sine tones with Java Sound, videos with ffmpeg. */
public class MediaFixtures {

	/** A 16-bit signed little-endian sine tone WAV. */
	public static File tone(File file, float rate, int channels, double seconds, double hz) throws IOException {
		int frames = (int) (rate * seconds);
		byte[] data = new byte[frames * channels * 2];
		for (int f = 0, i = 0; f < frames; f++) {
			short s = (short) (12000 * Math.sin(2 * Math.PI * hz * f / rate));
			for (int c = 0; c < channels; c++) {
				data[i++] = (byte) s;
				data[i++] = (byte) (s >> 8);
			}
		}
		AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** Runs a program (ffmpeg, ffprobe) and returns its standard output. */
	public static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectError(Redirect.DISCARD).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(String.join(" ", command), 0, p.waitFor());
		return out;
	}

	/** A testsrc video of the given size, rate and seconds, encoded with the given codec. */
	public static File video(File file, String codec, int w, int h, int fps, int seconds) throws Exception {
		run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=size=" + w + "x" + h + ":rate=" + fps + ":duration=" + seconds,
				"-c:v", codec, "-pix_fmt", codec.equals("mjpeg") ? "yuvj420p" : "yuv420p", file.getPath());
		return file;
	}
}
