/*
 * Tests DetectFaceDemo on a person drawn with Java2D. It runs main in a separate JVM over ten
 * frame files with an upper-body cascade, finds the drawn face with OpenCV's stock LBP
 * frontal-face cascade, and checks the rectangle selectors. The OpenCV native library is loaded
 * once before the tests. drawPerson supplies every picture: its geometry scales with the face
 * width, and its face is moved up when a body is drawn.
 */
package com.quaviro.media.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;

import com.quaviro.common.file.MediaFileUtil;

public class DetectFaceDemoTest {
	static final String CASCADES = "/usr/share/opencv4/"; // Debian's opencv-data

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

	@BeforeClass
	public static void loadOpenCV() {
		MediaFileUtil.loadOpenCVLib();
	}

	/** A drawn person: hair, face with brows, eyes, nose and mouth, a neck and a shirt below. */
	static BufferedImage drawPerson(int w, int h, int faceW, boolean withBody) {
		// TYPE_3BYTE_BGR stores pixels in blue-green-red byte order.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The face is 1.3 times as tall as it is wide; with a body, the centre moves up a third of
		// the face height. For 352x288 and faceW 40 this gives faceH 52, cx 176 and cy 144 - 17 =
		// 127.
		int faceH = faceW * 13 / 10, cx = w / 2, cy = withBody ? h / 2 - faceH / 3 : h / 2;
		// A light grey background behind a body, a dark blue one for a face alone.
		g.setColor(withBody ? new Color(200, 205, 210) : new Color(70, 90, 120));
		g.fillRect(0, 0, w, h);
		if (withBody) {
			g.setColor(new Color(150, 30, 30));
			// The shirt is three faces wide and starts 5/8 of the face height below the centre;
			// its height of h runs past the bottom and is clipped.
			g.fillRoundRect(cx - faceW * 3 / 2, cy + faceH * 5 / 8, faceW * 3, h, faceW, faceW);
			g.setColor(new Color(200, 160, 130));
			// The neck is two fifths of the face wide and runs from a third of the face height
			// below the centre.
			g.fillRect(cx - faceW / 5, cy + faceH / 3, faceW * 2 / 5, faceH / 3);
		}
		g.setColor(new Color(40, 30, 25));
		// The hair is drawn first, 10 px above the face and 8 px wider, so the face oval covers
		// its lower part.
		g.fillOval(cx - faceW / 2 - 4, cy - faceH / 2 - 10, faceW + 8, faceH / 2);
		g.setColor(new Color(220, 180, 150));
		g.fillOval(cx - faceW / 2, cy - faceH / 2, faceW, faceH);
		// The eyes sit a fifth of the face width either side of the centre; for faceW 64 this
		// gives ex 12, ew 10 and eh 5.
		int ey = cy - faceH / 10, ex = faceW / 5, ew = faceW / 6, eh = faceW / 12;
		for (int x : new int[] { cx - ex, cx + ex }) {
			g.setColor(new Color(50, 35, 30));
			// Each brow is a dark bar two eye heights above the eye centre, 4 px wider than the
			// eye.
			g.fillRect(x - ew / 2 - 2, ey - eh * 2 - 2, ew + 4, eh / 2 + 2);
			g.setColor(Color.WHITE);
			g.fillOval(x - ew / 2, ey - eh / 2, ew, eh);
			g.setColor(new Color(40, 30, 20));
			// The iris is a circle one eye height across, drawn over the white.
			g.fillOval(x - eh / 2, ey - eh / 2, eh, eh);
		}
		g.setColor(new Color(190, 140, 115));
		// The nose runs down from the eye line for a fifth of the face height.
		g.fillRect(cx - faceW / 16, ey, faceW / 8, faceH / 5);
		g.setColor(new Color(150, 60, 60));
		// The mouth is an oval a third of the face wide, a fifth of the face height below the
		// centre.
		g.fillOval(cx - faceW / 6, cy + faceH / 5, faceW / 3, faceH / 14);
		g.dispose();
		return bi;
	}

	/** J14: main reads frames 2136-2145 from the folder argument and writes the upper-body crops. */
	@Test
	public void mainWritesUpperBodyCropsOfTheFrames() throws Exception {
		// The crops are later read from Documents/media/images under this home folder.
		File frames = tmp.newFolder("frames"), cascades = tmp.newFolder("cascades"), home = tmp.newFolder("home");
		new File(home, "Documents").mkdir();
		// Ten frames, 2136.jpg to 2145.jpg, each a 352x288 person with a body.
		for (int n = 2136; n < 2146; n++)
			ImageIO.write(drawPerson(352, 288, 40, true), "jpg", new File(frames, n + ".jpg"));
		// The stock upper-body cascade is copied under the name haarcascade_mcs_upperbody.xml into
		// a folder that goes on the child's classpath.
		Files.copy(Paths.get(CASCADES + "haarcascades/haarcascade_upperbody.xml"), new File(cascades, "haarcascade_mcs_upperbody.xml").toPath());
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home.getAbsolutePath(),
				"-cp", System.getProperty("java.class.path") + File.pathSeparator + cascades.getAbsolutePath(),
				DetectFaceDemo.class.getName(), frames.getAbsolutePath()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 1, p.waitFor()); // main ends with System.exit(1)
		assertTrue(out, out.contains("Num of detected objects = 1x1"));
		// The crop of the last frame, 2145, which the second process left in the home folder.
		BufferedImage crop = ImageIO.read(new File(home, "Documents/media/images/object2145_1.jpg"));
		assertTrue(crop.getWidth() > 100 && crop.getHeight() > 100);
	}

	@Test
	public void findsTheDrawnFaceWithTheStockCascade() {
		CascadeClassifier classifier = new CascadeClassifier(CASCADES + "lbpcascades/lbpcascade_frontalface.xml");
		// start returns the detections as a MatOfRect, turned into an array here.
		Rect[] faces = new DetectFaceDemo().start(classifier, drawPerson(160, 120, 64, false), "user", "test").toArray();
		assertEquals(Arrays.toString(faces), 1, faces.length);
		// The face must hold the picture's centre (80, 60) and be narrower than 120, so a box
		// covering most of the picture fails.
		assertTrue(faces[0].contains(new org.opencv.core.Point(80, 60)) && faces[0].width < 120);
	}

	@Test
	public void rectangleSelectors() {
		DetectFaceDemo dfd = new DetectFaceDemo();
		// Widths 30, 40 and 40; a's centre is (15, 55), b's is (120, 57) and c's is (70, 5).
		Rect a = new Rect(0, 40, 30, 30), b = new Rect(100, 50, 40, 15), c = new Rect(50, 0, 40, 10);
		// widest; the earlier of equal widths
		assertEquals(b, dfd.getRectangleWithBiggestWidth(Arrays.asList(a, b, c)));
		// An empty list gives null.
		assertNull(dfd.getRectangleWithBiggestWidth(Arrays.asList()));
		// closest centre: a's centre (15,55) is nearest to (20,50); c's (70,5) to (70,0)
		assertEquals(a, dfd.getRectangleClosestToMidpoint(20, 50, Arrays.asList(c, b, a)));
		assertEquals(c, dfd.getRectangleClosestToMidpoint(70, 0, Arrays.asList(a, b, c)));
		// A null list also gives null.
		assertNull(dfd.getRectangleClosestToMidpoint(0, 0, (java.util.List<Rect>) null));
		// most middle: the box around a, b, c spans (0,0)-(140,70), and c's centre (70,5) is nearest its middle (70,35)
		assertEquals(c, dfd.getRectangleWithMostMiddleXAndY(new MatOfRect(a, b, c)));
		// most southern bottom edge: a ends at 70, b at 65
		assertEquals(a, dfd.getRectangleWithMostSouthernY(new MatOfRect(b, a, c)));
	}
}
