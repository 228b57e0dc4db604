/*
 * Records a QuickTime file with Test_Capture_VideoSound.main from the camera device, which shows a
 * generated picture named by the camera.file property, and from the microphone, fed a tone through
 * the null sink. ffprobe checks the stream codecs, ffmpeg pulls a frame to compare colours, and
 * ffmpeg decodes the audio to raw PCM. A Goertzel filter over one-second windows then measures the
 * tone's amplitude. The tone player thread runs alongside main and is joined before the file is
 * read.
 */
package com.quaviro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.media.CaptureDeviceManager;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * Records from the camera stand-in, showing a picture made here, and the microphone, hearing a tone
 * played into the PulseAudio null sink (stubs/setup.sh), and reads the .mov back with ffprobe and ffmpeg.
 */
public class Test_Capture_VideoSoundTest {
	/**
	 * Tone frequency, used both to synthesize the tone and as the Goertzel target frequency.
	 */
	static final int HZ = 1234;

	@Test
	public void recordsCameraAndMicrophoneIntoQuicktime() throws Exception {
		// getDeviceList(null) lists all capture devices; an empty list means nothing can be
		// recorded.
		assertFalse("no JMF capture devices: run stubs/setup.sh", CaptureDeviceManager.getDeviceList(null).isEmpty());
		File dir = Files.createTempDirectory("capture").toFile();

		// Picture: red left half, blue right half
		BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 160, 240);
		g.setColor(Color.BLUE);
		g.fillRect(160, 0, 160, 240);
		File pictureFile = new File(dir, "camera.png");
		ImageIO.write(picture, "png", pictureFile);
		System.setProperty("camera.file", pictureFile.getPath());

		// 4 s tone, played into the sink from 3 s after the start
		int rate = 44100;
		// 4 s × 44100 samples × 2 bytes = 352,800 bytes, written little-endian to match the WAV
		// format below.
		ByteBuffer tone = ByteBuffer.allocate(rate * 4 * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < rate * 4; i++)
			tone.putShort((short) (16000 * Math.sin(2 * Math.PI * HZ * i / rate)));
		File toneFile = new File(dir, "tone.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone.array()), new AudioFormat(rate, 16, 1, true, false),
				rate * 4), AudioFileFormat.Type.WAVE, toneFile);
		Thread player = new Thread(() -> {
			try {
				// The 3 s delay lets recording start before the tone begins.
				Thread.sleep(3000);
				new ProcessBuilder("paplay", "--device=nullsink", toneFile.getPath()).start().waitFor();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		player.start();

		File mov = new File(dir, "testcam.mov");
		// main returns after the recording is finished; the player join then ensures paplay has
		// ended too.
		Test_Capture_VideoSound.main(new String[] { mov.getPath() });
		player.join();

		String streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name", "-of", "csv=p=0",
				mov.getPath());
		// The csv output is one "codec_name,codec_type" line per stream, so both lines must
		// appear.
		assertTrue(streams, streams.contains("mjpeg,video") && streams.contains("pcm_s16be,audio"));

		// A frame from the middle shows the picture
		File frameFile = new File(dir, "frame.png");
		// -ss 5 seeks five seconds in, past the start of the recording.
		run("ffmpeg", "-v", "error", "-ss", "5", "-i", mov.getPath(), "-frames:v", "1", frameFile.getPath());
		BufferedImage frame = ImageIO.read(frameFile);
		// Width 640 means the 320-wide picture arrives scaled by two, so x=100 lies in the red
		// half and x=540 in the blue half.
		assertEquals(640, frame.getWidth());
		assertTrue(near(new Color(frame.getRGB(100, 240)), Color.RED));
		assertTrue(near(new Color(frame.getRGB(540, 240)), Color.BLUE));

		// The audio holds the tone: amplitude at HZ over the loudest second (Goertzel)
		File raw = new File(dir, "audio.raw");
		// Decodes to mono 44100 Hz signed 16-bit little-endian, so sample i sits at byte 2i.
		run("ffmpeg", "-v", "error", "-i", mov.getPath(), "-vn", "-ac", "1", "-ar", "44100", "-f", "s16le", raw.getPath());
		ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		double best = 0;
		// One-second windows (44100 samples) stepping half a second; a window is used only if it
		// ends within the sample count.
		for (int start = 0; start + rate <= pcm.limit() / 2; start += rate / 2) {
			// Goertzel recurrence with coefficient 2·cos(2π·HZ/rate); over a 44100-sample window
			// HZ falls exactly on a frequency bin.
			double s1 = 0, s2 = 0, c = 2 * Math.cos(2 * Math.PI * HZ / rate);
			for (int i = start; i < start + rate; i++) {
				double s0 = pcm.getShort(2 * i) / 32768.0 + c * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			// Scaled so a pure sine of amplitude A yields about A; the written tone has
			// 16000/32768 ≈ 0.49, against a threshold of 0.2.
			best = Math.max(best, 2 * Math.sqrt(s1 * s1 + s2 * s2 - c * s1 * s2) / rate);
		}
		assertTrue("tone amplitude " + best, best > 0.2);
	}

	static boolean near(Color a, Color b) {
		// Sums the absolute channel differences; pure red against pure blue differs by 510, far
		// above 90.
		return Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen()) + Math.abs(a.getBlue() - b.getBlue()) < 90;
	}

	static String run(String... command) throws Exception {
		// stderr is merged, and output is read to the end before waitFor, so a full pipe cannot
		// block the process; a nonzero exit fails with the output as message.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
