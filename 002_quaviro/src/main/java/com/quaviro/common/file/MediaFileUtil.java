package com.quaviro.common.file;

import com.quaviro.common.logging.Logger;
import com.quaviro.media.effects.TimeIndexer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.Player;
import javax.media.Time;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * File, audio, image and process helpers shared by the media tools. All members are static.
 */
public class MediaFileUtil {

	public MediaFileUtil() {
	}

	/**
	 * Loads the OpenCV native library that the org.openpnp:opencv jar ships for this platform.
	 */
	public static void loadOpenCVLib() {
		nu.pattern.OpenCV.loadLocally();
	}

	/**
	 * The size of the file in bytes, 0 if it does not exist.
	 */
	public static long getTotalNumOfBytes(String filePath) {
		return new File(filePath).length();
	}

	/**
	 * Copies source over target, replacing it. Copying a file onto itself does nothing.
	 */
	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static byte[] getBytes(String filePath) throws IOException {
		return Files.readAllBytes(new File(filePath).toPath());
	}

	/**
	 * Writes the bytes to the file, replacing it. A write error is logged, not thrown.
	 */
	public static void writeToFile(byte[] bytes, String filePath) {
		try {
			Files.write(new File(filePath).toPath(), bytes);
		} catch (IOException e) {
			Logger.ISHOW_LOGGER.log(Level.WARNING, "Could not write " + filePath + ": " + e.getMessage());
			Logger.logStackTrace(e.getStackTrace());
		}
	}

	/**
	 * Writes raw sample bytes in the given format as a WAV file.
	 */
	public static void saveAsWav(byte[] bytes, AudioFormat format, String filePath) throws IOException {
		AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(bytes), format,
				bytes.length / format.getFrameSize());
		AudioSystem.write(ais, AudioFileFormat.Type.WAVE, new File(filePath));
		ais.close();
	}

	/**
	 * The length in seconds. Files Java Sound reads (WAV, AIFF, AU) are measured by their frames;
	 * any other (MP4, MOV...) is asked of ffprobe on the PATH. Returns 0 when neither can tell.
	 */
	public static double getAudioFileDuration(String filePath) {
		try {
			AudioInputStream ais = AudioSystem.getAudioInputStream(new File(filePath));
			AudioFormat format = ais.getFormat();
			double duration = ais.getFrameLength() / format.getFrameRate();
			ais.close();
			return duration;
		} catch (Exception e) {
			// not a Java Sound file, try ffprobe
		}
		try {
			ProcessBuilder pb = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
					"format=duration", "-of", "default=noprint_wrappers=1:nokey=1", filePath);
			pb.redirectErrorStream(true);
			Process process = pb.start();
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = reader.readLine();
			while (reader.readLine() != null) {
				// drain
			}
			process.waitFor();
			return process.exitValue() == 0 && line != null ? Double.parseDouble(line.trim()) : 0;
		} catch (Exception e) {
			Logger.ISHOW_LOGGER.log(Level.WARNING, "Could not get the duration of " + filePath + ": " + e);
			return 0;
		}
	}

	/**
	 * Reads a WebVTT transcript. Each cue becomes a one-entry map, in file order, from its text (the
	 * cue's lines joined by a space, tags removed) to its start and end time. Cues without text are
	 * left out. A read error returns the cues read so far.
	 * 
	 * 00:00:01.000 --> 00:00:03.500 / Hello there gives {Hello there=1.0-3.5}, duration 2.5.
	 */
	public static List<Map<String, TimeIndexer>> buildTranscriptTimeIndexerMap(String transcriptFilePath) {
		List<Map<String, TimeIndexer>> transcriptTimeIndexerMapList = new ArrayList<Map<String, TimeIndexer>>();
		try {
			List<String> lines = Files.readAllLines(new File(transcriptFilePath).toPath(), StandardCharsets.UTF_8);
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				if (!line.contains("-->")) {
					continue;
				}
				String[] times = line.split("-->");
				double start = parseVttTime(times[0].trim());
				double end = parseVttTime(times[1].trim().split("\\s+")[0]);

				StringBuilder text = new StringBuilder();
				while (i + 1 < lines.size() && !lines.get(i + 1).trim().isEmpty()) {
					i++;
					if (text.length() > 0) {
						text.append(" ");
					}
					text.append(lines.get(i).replaceAll("<[^>]*>", "").trim());
				}
				if (text.toString().trim().length() > 0) {
					Map<String, TimeIndexer> transcriptTimeIndexerMap = new HashMap<String, TimeIndexer>();
					transcriptTimeIndexerMap.put(text.toString().trim(), new TimeIndexer(start, end));
					transcriptTimeIndexerMapList.add(transcriptTimeIndexerMap);
				}
			}
		} catch (Exception e) {
			Logger.ISHOW_LOGGER.log(Level.WARNING, "Could not read transcript " + transcriptFilePath + ": " + e);
		}
		return transcriptTimeIndexerMapList;
	}

	/**
	 * hh:mm:ss.ttt or mm:ss.ttt to seconds.
	 */
	private static double parseVttTime(String time) {
		double seconds = 0;
		for (String part : time.split(":")) {
			seconds = seconds * 60 + Double.parseDouble(part);
		}
		return seconds;
	}

	/**
	 * Runs a command line and waits for it to end. Parts in double quotes stay one argument (the
	 * quotes are dropped), e.g. "\"ffmpeg\" -i \"a b.wav\" \"c.ogg\"" runs ffmpeg with -i, a b.wav
	 * and c.ogg. The program gets no input (so ffmpeg never waits on an overwrite prompt); its output
	 * is logged at FINE. Returns the exit value, or -1 if it could not be run.
	 */
	public static int executeProcess(String commandLine) {
		List<String> command = new ArrayList<String>();
		StringBuilder part = null;
		boolean inQuotes = false;
		for (char c : commandLine.toCharArray()) {
			if (c == '"') {
				inQuotes = !inQuotes;
				if (part == null) {
					part = new StringBuilder();
				}
			} else if (Character.isWhitespace(c) && !inQuotes) {
				if (part != null) {
					command.add(part.toString());
					part = null;
				}
			} else {
				if (part == null) {
					part = new StringBuilder();
				}
				part.append(c);
			}
		}
		if (part != null) {
			command.add(part.toString());
		}

		try {
			ProcessBuilder pb = new ProcessBuilder(command);
			pb.redirectErrorStream(true);
			Process process = pb.start();
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				Logger.ISHOW_LOGGER.log(Level.FINE, line);
			}
			int exitValue = process.waitFor();
			if (exitValue != 0) {
				Logger.ISHOW_LOGGER.log(Level.WARNING, "Exit value " + exitValue + " from " + commandLine);
			}
			return exitValue;
		} catch (IOException e) {
			Logger.ISHOW_LOGGER.log(Level.WARNING, "Could not run " + commandLine + ": " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.ISHOW_LOGGER.log(Level.WARNING, "Interrupted while running " + commandLine);
			Thread.currentThread().interrupt();
		}
		return -1;
	}

	/**
	 * Writes the frames of a video as outputDirectory/1.jpg, 2.jpg, ... at width x height, with
	 * the given ffmpeg binary. Blocks until ffmpeg ends.
	 */
	public static void extractImagesFromFile(String ffmpegFilePath, String videoFilePath,
			String outputDirectory, int width, int height) {
		executeProcess("\"" + ffmpegFilePath + "\" -i \"" + videoFilePath + "\" -s " + width + "x" + height
				+ " -q:v 2 \"" + outputDirectory + File.separatorChar + "%d.jpg\"");
	}

	/**
	 * Scales the image to width x height. A BufferedImage keeps its type; any other image becomes
	 * TYPE_INT_ARGB, so transparency is kept.
	 */
	public static BufferedImage resize(Image image, int width, int height) {
		int type = BufferedImage.TYPE_INT_ARGB;
		if (image instanceof BufferedImage && ((BufferedImage) image).getType() != BufferedImage.TYPE_CUSTOM) {
			type = ((BufferedImage) image).getType();
		}
		return drawScaled(image, width, height, type);
	}

	/**
	 * Scales the image into a byte-backed image: an opaque picture into TYPE_3BYTE_BGR, the layout
	 * OpenCV's CV_8UC3 Mat takes, and an overlay that may be transparent into TYPE_4BYTE_ABGR.
	 */
	public static BufferedImage resizeForOpenCVFrame(Image image, int width, int height) {
		boolean opaque = image instanceof BufferedImage && !((BufferedImage) image).getColorModel().hasAlpha();
		return drawScaled(image, width, height, opaque ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR);
	}

	private static BufferedImage drawScaled(Image image, int width, int height, int type) {
		BufferedImage scaled = new BufferedImage(width, height, type);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	/**
	 * A copy with its own pixel data and the same type, e.g. of a getSubimage view, so later
	 * drawing on either image leaves the other alone.
	 */
	public static BufferedImage copyImage(BufferedImage image) {
		ColorModel cm = image.getColorModel();
		return new BufferedImage(cm, image.copyData(image.getRaster().createCompatibleWritableRaster()),
				cm.isAlphaPremultiplied(), null);
	}

	/**
	 * The path of a file relative to the working directory, e.g. "sounds/enter.wav".
	 */
	public static String getCurrentDirectoryFilePath(String relativeFilePath) {
		return new File(System.getProperty("user.dir"), relativeFilePath).getAbsolutePath();
	}

	/**
	 * Starts playing the audio file with a JMF player and keeps the player in playerMap under the
	 * file path, so the caller can stop it. With loop the clip starts over at each end; otherwise
	 * the player is closed at the end. A file that cannot be played is logged, not thrown.
	 */
	public static void playAudioClip(String audioFilePath, final boolean loop, Map<String, Player> playerMap) {
		try {
			final Player player = Manager.createRealizedPlayer(new File(audioFilePath).toURI().toURL());
			player.addControllerListener(new ControllerListener() {
				public void controllerUpdate(ControllerEvent evt) {
					if (evt instanceof EndOfMediaEvent) {
						if (loop) {
							player.setMediaTime(new Time(0));
							player.start();
						} else {
							player.close();
						}
					}
				}
			});
			playerMap.put(audioFilePath, player);
			player.start();
		} catch (Exception e) {
			Logger.ISHOW_LOGGER.log(Level.WARNING, "Could not play " + audioFilePath + ": " + e);
		}
	}
}
