package be.tarsos.dsp.example;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.GainProcessor;
import be.tarsos.dsp.WaveformSimilarityBasedOverlapAdd;
import be.tarsos.dsp.io.jvm.JVMAudioInputStream;
import be.tarsos.dsp.io.jvm.WaveformWriter;
import be.tarsos.dsp.resample.RateTransposer;

/**
 * Stands in for the TarsosDSP example class PitchShiftingExample, which no Maven artifact holds:
 * shifts the pitch of an audio file with TarsosDSP's processors.
 */
public class PitchShiftingExample {

	/**
	 * Writes target, a mono 16-bit WAV at the source's rate: source shifted by cents (100 to a
	 * semitone, negative for down) at the same length, times gain. Returns once target is written.
	 */
	public static void startCli(String source, String target, int cents, double gain)
			throws UnsupportedAudioFileException, IOException {
		AudioInputStream sourceStream = AudioSystem.getAudioInputStream(new File(source));
		float sampleRate = sourceStream.getFormat().getSampleRate();
		// TarsosDSP's dispatcher reads mono, so the channels are mixed down first.
		AudioFormat mono = new AudioFormat(sampleRate, 16, 1, true, false);
		// Stretching the time by 1/factor and then resampling by factor keeps the length and
		// multiplies every frequency by 1/factor.
		double factor = Math.pow(2, -cents / 1200.0);
		WaveformSimilarityBasedOverlapAdd wsola = new WaveformSimilarityBasedOverlapAdd(
				WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(factor, sampleRate));
		AudioDispatcher dispatcher = new AudioDispatcher(new JVMAudioInputStream(AudioSystem.getAudioInputStream(mono, sourceStream)),
				wsola.getInputBufferSize(), wsola.getOverlap());
		wsola.setDispatcher(dispatcher);
		dispatcher.addAudioProcessor(wsola);
		dispatcher.addAudioProcessor(new RateTransposer(factor));
		dispatcher.addAudioProcessor(new GainProcessor(gain));
		dispatcher.addAudioProcessor(new WaveformWriter(mono, target));
		dispatcher.run();
	}
}
