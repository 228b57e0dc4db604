/*
 * Exercises ImageFunEffect both as a separate JVM run of its main on a generated movie and
 * in-process on single frames. Shared helpers build the inputs. person draws a face that the
 * OpenCV cascades can detect, and movie turns it into a short video under a home folder and links
 * the cascade files into the working folder. detectors loads the same cascades directly into an
 * instance's detector fields. The in-process tests set up an instance through its setters and
 * prepareToProcessVideo, call process or processImage, and then inspect pixels or flags.
 */
package com.quaviro.media.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;
import javax.media.util.ImageToBuffer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;

import com.quaviro.common.file.MediaFixtures;
import com.quaviro.ui.ClientGui;

public class ImageFunEffectTest {
	/**
	 * Path prefix shared by the haar cascade files listed below; each entry appends only the
	 * feature name.
	 */
	static final String CV = "/usr/share/opencv4/haarcascades/haarcascade_"; // Debian's opencv-data
	/** The cascades the code loads by name, and what stubs/setup.sh links to them. */
	static final String[][] CASCADES = { { "lbpcascade_frontalface", "/usr/share/opencv4/lbpcascades/lbpcascade_frontalface.xml" },
			{ "haarcascade_profileface", CV + "profileface.xml" }, { "smile", CV + "smile.xml" },
			{ "haarcascade_mcs_lefteye", CV + "lefteye_2splits.xml" }, { "haarcascade_mcs_righteye", CV + "righteye_2splits.xml" },
			{ "haarcascade_mcs_nose", "../stubs/cascades/haarcascade_mcs_nose.xml" },
			{ "haarcascade_mcs_mouth", "../stubs/cascades/haarcascade_mcs_mouth.xml" } };

	/**
	 * The temporary folder is made under target, so the relative cascade paths and the media
	 * folders resolve beside the build output.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

	@BeforeClass
	public static void mediaFolders() {
		// user.home is target/test-home (pom); the static init makes only the last folder level
		new File(System.getProperty("user.home"), "Documents").mkdirs();
	}

	/** A drawn person on the given background whose face, eyes, nose and mouth the cascades find. */
	public static BufferedImage person(Color background) {
		// The 352 × 288 size matches the map file names and the frame folder checked in the tests.
		BufferedImage bi = new BufferedImage(352, 288, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(background);
		g.fillRect(0, 0, 352, 288);
		g.setColor(new Color(150, 30, 30));
		// The rounded rectangle runs past the bottom edge, giving shoulders without a lower
		// border.
		g.fillRoundRect(26, 193, 300, 288, 100, 100);
		g.setColor(new Color(40, 30, 25));
		// A dark oval drawn before the face and partly covered by it leaves a hairline above the
		// forehead.
		g.fillOval(122, 37, 108, 65);
		g.setColor(new Color(220, 180, 150));
		g.fillOval(126, 47, 100, 130);
		for (int x : new int[] { 156, 196 }) { // eyes 25 wide at y 99, brows above
			g.setColor(new Color(60, 45, 35));
			g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// The brow curve peaks 9 px above its ends, about 10 px above the eye.
			g.draw(new QuadCurve2D.Double(x - 15, 87.75, x, 78.75, x + 15, 87.75));
			Ellipse2D almond = new Ellipse2D.Double(x - 12.5, 93.375, 25, 11.25);
			g.setColor(new Color(235, 230, 225));
			g.fill(almond);
			// Clipping to the almond keeps the iris and pupil inside the eye white; the clip is
			// cleared again before the lid line.
			g.setClip(almond);
			g.setColor(new Color(90, 60, 40));
			g.fill(new Ellipse2D.Double(x - 6.19, 92.8, 12.375, 12.375));
			g.setColor(new Color(15, 10, 10));
			g.fill(new Ellipse2D.Double(x - 2.81, 96.19, 5.625, 5.625));
			g.setClip(null);
			g.setColor(new Color(40, 25, 20));
			g.setStroke(new BasicStroke(1.5f));
			g.draw(new Arc2D.Double(x - 12.5, 93.375, 25, 11.25, 0, 180, Arc2D.OPEN));
		}
		g.setColor(new Color(120, 80, 65));
		// The nose is centred at x 176, between the eyes at 156 and 196, with the mouth below at y
		// 144 to 154.
		g.fillOval(166, 120, 20, 13);
		g.setColor(new Color(130, 50, 50));
		g.fillOval(156, 144, 40, 10);
		g.dispose();
		return bi;
	}

	public static String runMain(File workDir, File home, String... args) throws Exception {
		// Only the first three arguments are passed on, so a call needs at least three; a fixed
		// user.home points the program at the given home folder.
		String[] command = { Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + home.getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), ImageFunEffect.class.getName(), args[0], args[1], args[2] };
		Process p = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child cannot block on a full pipe;
		// the read ends when the child closes its output.
		String out = new String(p.getInputStream().readAllBytes());
		// A nonzero exit fails with the child's whole output as the message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** A movie of 5 frames, a still person, as id.mp4 in home's shows folder; the cascades linked in work, J17's working folder. */
	public static void movie(File work, File home, String id) throws Exception {
		File shows = new File(home, "Documents/media/shows");
		shows.mkdirs();
		// createSymbolicLink fails if a link of that name already exists, so movie can be called
		// only once per working folder.
		for (String[] cascade : CASCADES)
			Files.createSymbolicLink(new File(work, cascade[0] + ".xml").toPath(), new File(cascade[1]).getAbsoluteFile().toPath());
		File face = new File(work, "face.png");
		ImageIO.write(person(new Color(200, 205, 210)), "png", face);
		// A single image looped for 1 s at 5 frames per second gives the five frames of the movie.
		MediaFixtures.run("ffmpeg", "-v", "error", "-loop", "1", "-i", face.getPath(), "-t", "1", "-r", "5", "-pix_fmt", "yuv420p",
				new File(shows, id + ".mp4").getPath());
	}

	/** The cascades the constructor found no file for (the tests' working folder has none). */
	public static void detectors(ImageFunEffect ife) {
		// The array follows CASCADES' order, which the field assignments below depend on; index 0
		// is the face cascade.
		CascadeClassifier[] detectors = new CascadeClassifier[CASCADES.length];
		for (int i = 0; i < CASCADES.length; i++)
			detectors[i] = new CascadeClassifier(new File(CASCADES[i][1]).getAbsolutePath());
		ife.faceDetector = detectors[0];
		ife.profileFaceDetector = detectors[1];
		ife.smileDetector = detectors[2];
		ife.leftEyeDetector = detectors[3];
		ife.rightEyeDetector = detectors[4];
		ife.noseDetector = detectors[5];
		ife.mouthDetector = detectors[6];
	}

	/** J17: main extracts the movie's frames, writes the face and feature maps and the marker, once. */
	@Test
	public void mainPreparesTheMovieOnce() throws Exception {
		File work = tmp.newFolder("work"), home = Programs.home(tmp.newFolder("home"));
		movie(work, home, "clip");

		// The arguments are the movie id and a frame range; the maps below hold entries for frames
		// 2, 3 and 4.
		String first = runMain(work, home, "clip", "2", "4");
		assertTrue(first, first.contains("Prepared 100%"));
		File storage = new File(home, "Documents/media/storage/clip");
		for (String map : new String[] { "allFaceRectangles", "Center", "Center_nose", "Center_mouth", "Center_leftEye", "Center_rightEye" }) {
			String entries = new String(Files.readAllBytes(new File(storage, map + "_352_288_clip.txt").toPath()));
			// Frames 2 and 4 must hold a colon-separated rectangle of four numbers; frame 3 may
			// hold anything, since a detection can miss it.
			assertTrue(map + ": " + entries, entries.matches("2=\\d+:\\d+:\\d+:\\d+, 3=.*, 4=\\d+:\\d+:\\d+:\\d+"));
		}
		// A 5.jpg means all five frames of the movie were extracted.
		assertTrue(new File(home, "Documents/media/images/clip/352_288/5.jpg").exists());
		assertTrue(new File(home, "Documents/media/images/clip/processing/videoProcessingCompleted.txt").exists());

		String second = runMain(work, home, "clip", "2", "4");
		// The second run finds the completion marker from the first run and skips the work.
		assertTrue(second, second.contains("Video processed already"));
	}

	/** The JMF effect: a camera frame in; out comes the movie's frame with the window's choice (devil) on its face. */
	@Test
	public void processPutsTheEffectFrameInTheOutputBuffer() throws Exception {
		// The folder name is unique to this run, so the frames written under MEDIA_PATH do not
		// clash with other runs.
		String videoId = tmp.getRoot().getName();
		File frames = new File(ImageFunEffect.MEDIA_PATH, "images/" + videoId + "/352_288");
		frames.mkdirs();
		// The movie frame has a green background and the camera frame a blue one, so the output's
		// colours show which frame each region came from.
		ImageIO.write(person(Color.GREEN), "jpg", new File(frames, "1.jpg"));
		ImageFunEffect ife = new ImageFunEffect();
		detectors(ife);
		ClientGui clientGui = new ClientGui();
		clientGui.getDevilizeFace().setSelected(true);
		ife.setClientGui(clientGui);
		ife.prepareToProcessVideo(true, "Center", 10, 1, new String[] { "Center" }, true);
		ife.setVideoId(videoId);

		// The 30f is the frame rate given to the camera buffer.
		Buffer in = ImageToBuffer.createBuffer(person(Color.BLUE), 30f), out = new Buffer();
		// process returns 0 on success and fills out with the effect frame.
		assertEquals(0, ife.process(in, out));
		BufferedImage result = (BufferedImage) new BufferToImage((VideoFormat) out.getFormat()).createImage(out);
		assertEquals(352, result.getWidth());
		Color background = new Color(result.getRGB(5, 5)), forehead = new Color(result.getRGB(176, 70));
		assertTrue(background.toString(), background.getGreen() > 200 && background.getBlue() < 60);
		// The corner is green, taken from the movie frame, and the point (176, 70) on the forehead
		// is red, from the devil effect drawn over the face.
		assertTrue(forehead.toString(), forehead.getRed() > 200 && forehead.getGreen() < 60);
	}

	/** A decoration run (one red picture, two frames) with the face-only effect off, on camera frames with a face. */
	@Test
	public void decorationRunWithTheFaceOnlyEffectOff() throws Exception {
		File decorations = tmp.newFolder("decorations");
		// An all-red decoration, so any pixel taken from it stands out against the person's blue
		// background.
		BufferedImage red = new BufferedImage(352, 288, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 352, 288);
		g.dispose();
		ImageIO.write(red, "jpg", new File(decorations, "0.jpg"));

		// with a text: the picture is drawn where the face is found
		ImageFunEffect ife = new ImageFunEffect();
		detectors(ife);
		ife.setClientGui(new ClientGui());
		ife.prepareToProcessVideo(true, "Center", 10, 1, new String[] { "Center" }, true);
		ife.setShowFaceOnlyEffect(false);
		ife.setImageFunEffectFilePath(decorations.getPath() + File.separator);
		ife.setImageFunEffectText("Hello");
		ife.setTurnOnFunImageEffect(true);
		// A red corner shows the decoration image covered the whole frame rather than the blue
		// camera background.
		Color shown = new Color(((BufferedImage) ife.processImage(person(Color.BLUE))).getRGB(5, 5));
		assertTrue(shown.toString(), shown.getRed() > 200 && shown.getBlue() < 60);

		// with the feature borders on: the run ends also while the face found first is reused
		ife = new ImageFunEffect();
		detectors(ife);
		ife.setClientGui(new ClientGui());
		// The last argument false turns on detections, saves and borders, as the comment on the
		// flag test below states.
		ife.prepareToProcessVideo(true, "Center", 10, 1, new String[] { "Center" }, false);
		ife.setShowFaceOnlyEffect(false);
		ife.setImageFunEffectFilePath(decorations.getPath() + File.separator);
		ife.setTurnOnFunImageEffect(true);
		// Four frames run past the two-frame decoration, so the effect must have switched itself
		// off by the end.
		for (int frame = 1; frame <= 4; frame++)
			ife.processImage(person(Color.BLUE));
		assertFalse(ife.isTurnOnFunImageEffect());
	}

	@Test
	public void parseRectAndRectsReadTheMapValues() {
		ImageFunEffect ife = new ImageFunEffect();
		assertEquals(new Rect(10, 20, 30, 40), ife.parseRect("10:20:30:40"));
		// Parts are split on colons and only the first four are read, as x, y, width and height.
		assertEquals(new Rect(1, 2, 3, 4), ife.parseRect("1:2:3:4:5")); // extra parts are ignored
		assertNull(ife.parseRect(null));
		assertNull(ife.parseRect(""));
		assertArrayEquals(new Rect[] { new Rect(10, 20, 50, 50), new Rect(200, 30, 48, 48) }, ife.parseRects("10:20:50:50;200:30:48:48"));
		assertArrayEquals(new Rect[] { new Rect(1, 2, 3, 4) }, ife.parseRects("1:2:3:4"));
		// Null and empty input give an empty array, not null.
		assertEquals(0, ife.parseRects(null).length);
		assertEquals(0, ife.parseRects("").length);
		try {
			// Fewer than four parts fails with an index error rather than returning null.
			ife.parseRect("1:2:3");
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		try {
			// The empty segment between two semicolons is parsed as a number and throws.
			ife.parseRects("1:2:3:4;;5:6:7:8");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void fastProcessingTurnsEveryDetectionOff() {
		// A one-element array lets the anonymous subclass record the call, since a captured local
		// variable cannot be reassigned.
		final boolean[] stopped = { false };
		ImageFunEffect ife = new ImageFunEffect();
		ife.setClientGui(new ClientGui() {
			@Override
			public void stopWebCamReadThread() {
				stopped[0] = true;
			}
		});
		ife.prepareToProcessVideo(true, "Center", 10, 1, new String[] { "Center" }, false); // detections, saves, borders on
		ife.setDetectWebCamMotion(true);
		ife.setDetectBgMovieMotion(true);
		ife.setFlagsForDetectingEyeBros();
		ife.setFlagsForDrawingWebCamFaceOnTopBgMovieFace();
		// Runs last, after the calls above have turned flags on, so it has to clear every one of
		// them.
		ife.setFlagsForFastProcessingOfBgMovie();
		boolean[] flags = { ife.isDetectWebCamFace(), ife.isDetectWebCamFaceProfile(), ife.isDetectWebCamFacialFeatures(),
				ife.isDetectWebCamMotion(), ife.isDetectBgMovieFace(), ife.isDetectBgMovieFaceProfile(), ife.isDetectBgMovieFacialFeatures(),
				ife.isDetectBgMovieMotion(), ife.isDetectEyeBros(), ife.isDrawWebCamFaceOnTopOfBgMovie(), ife.isSaveWebCamFace(),
				ife.isSaveBgMovieFace(), ife.isSaveEditedImage(), ife.isDrawBorderAroundFace(), ife.isColorEdgeDiffToHighlightJustFacialFeatures() };
		// new boolean[flags.length] is all false, so every one of the fifteen flags must be off.
		assertArrayEquals(new boolean[flags.length], flags);
		assertTrue(ife.isStopConvertingWebCamImageToJavaImageAfterFirstHit());
		// Fast processing also asks the ClientGui to stop its webcam reading thread.
		assertTrue(stopped[0]);
	}
}
