package com.quaviro.media.effects;

import com.quaviro.media.processing.Downloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import be.tarsos.dsp.pitch.PitchProcessor.PitchEstimationAlgorithm;

/**
 * Test support: programs in their own JVM, tones, the pitch of a file, waiting for a condition.
 */
public class Programs {

	/**
	 * Polls until the value is neither null nor false, for at most 30 s, and returns it.
	 */
	public static <T> T await(String what, Callable<T> found) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		T value;
		while ((value = found.call()) == null || Boolean.FALSE.equals(value)) {
			if (System.currentTimeMillis() >= end) {
				throw new AssertionError(what);
			}
			Thread.sleep(200);
		}
		return value;
	}

	/**
	 * A home folder with ffmpeg where the client looks for it (as stubs/setup.sh links it).
	 */
	public static File home(File folder) throws IOException {
		folder.mkdirs();
		Files.createSymbolicLink(new File(folder, Downloader.deriveFFMPEGName()).toPath(), Paths.get("/usr/bin/ffmpeg"));
		return folder;
	}

	/**
	 * Starts a main in a new JVM with the test classpath and the given home folder (also its temp
	 * folder); output goes to log.
	 */
	public static Process java(File home, File log, String... mainAndArgs) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + home, "-Djava.io.tmpdir=" + home, "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(mainAndArgs));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
	}

	/**
	 * Plays a file into the null sink, so the microphone (its monitor) hears it. The low latency
	 * makes the sink hand its sound to the monitor in small blocks (at its default, the first
	 * read of the microphone waits up to 2 s).
	 */
	public static Process playIntoSink(File wav) throws IOException {
		return new ProcessBuilder("paplay", "--latency-msec=20", "--device=nullsink", wav.getPath()).inheritIO().start();
	}

	/**
	 * Writes a mono 44.1 kHz WAV of sine tones: pairs of frequency (0 for silence) and seconds.
	 */
	public static File tones(File wav, double... hzAndSeconds) throws IOException {
		int frames = 0;
		for (int t = 0; t < hzAndSeconds.length; t += 2) {
			frames += (int) (hzAndSeconds[t + 1] * 44100);
		}
		byte[] data = new byte[frames * 2];
		int n = 0;
		for (int t = 0; t < hzAndSeconds.length; t += 2) {
			for (int i = 0; i < (int) (hzAndSeconds[t + 1] * 44100); i++) {
				short sample = (short) (12000 * Math.sin(2 * Math.PI * hzAndSeconds[t] * i / 44100));
				data[n++] = (byte) sample;
				data[n++] = (byte) (sample >> 8);
			}
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(44100, 16, 1, true, false),
				data.length / 2), AudioFileFormat.Type.WAVE, wav);
		return wav;
	}

	/**
	 * Median YIN pitch (Hz) of any audio file ffmpeg reads, mixed down to mono 44.1 kHz.
	 */
	public static double medianPitch(File audio) throws Exception {
		File mono = new File(audio.getPath() + ".mono.wav");
		new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", audio.getPath(), "-ac", "1", "-ar", "44100", mono.getPath())
				.inheritIO().start().waitFor();
		AudioPitchDetector detector = new AudioPitchDetector(PitchEstimationAlgorithm.YIN, 44100, 1024, 0, mono.getPath());
		detector.startPitchDetection();
		List<Double> pitches = new ArrayList<Double>(detector.getDetectedPitchResults());
		Collections.sort(pitches);
		return pitches.isEmpty() ? 0 : pitches.get(pitches.size() / 2);
	}
}
