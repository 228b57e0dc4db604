/*
 * Tests ColorUtils on small pictures drawn in memory. It covers naming a colour by the nearest
 * named colour, counting colours in a region, per-pixel change between two frames, Canny edge
 * files and lines found above an eye. The OpenCV native library is loaded once before any test,
 * because doCanny and matify work on OpenCV Mats.
 */
package com.quaviro.media.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

import com.quaviro.common.file.MediaFileUtil;

public class ColorUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

	private final ColorUtils colorUtils = new ColorUtils();

	@BeforeClass
	public static void loadOpenCV() {
		MediaFileUtil.loadOpenCVLib();
	}

	/**
	 * Fills the picture with the background, then draws a filled box for each group of four ints
	 * (x, y, width, height); box.length must be a multiple of 4.
	 */
	static BufferedImage picture(int w, int h, Color background, Color boxColor, int... box) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = bi.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, w, h);
		g.setColor(boxColor);
		for (int i = 0; i < box.length; i += 4)
			g.fillRect(box[i], box[i + 1], box[i + 2], box[i + 3]);
		g.dispose();
		return bi;
	}

	@Test
	public void colorsAreNamedByTheNearestNamedColor() {
		assertEquals("Red", colorUtils.getColorNameFromColor(Color.RED));
		assertEquals("Lime", colorUtils.getColorNameFromColor(new Color(0, 255, 0)));
		assertEquals("Blue", colorUtils.getColorNameFromColor(Color.BLUE));
		assertEquals("White", colorUtils.getColorNameFromColor(Color.WHITE));
		assertEquals("Black", colorUtils.getColorNameFromColor(Color.BLACK));
		// (250, 8, 5) lies nearer to pure red (255, 0, 0) than to any other named colour.
		assertEquals("Red", colorUtils.getColorNameFromColor(new Color(250, 8, 5)));
		ColorUtils.ColorName beige = colorUtils.getColorNameFromColorStringName("beige");
		assertEquals("Beige", beige.getName());
		// An error of 0 for (245, 245, 220) means beige is stored with exactly these components.
		assertEquals(0, beige.computeMSE(245, 245, 220));
		// Black against white differs by 255 in each channel: the mean of three squares of 255 is
		// 65025.
		assertEquals(65025, colorUtils.getColorNameFromColorStringName("Black").computeMSE(255, 255, 255));
		// A name that is not in the table gives null rather than an exception.
		assertNull(colorUtils.getColorNameFromColorStringName("NoSuchColor"));
	}

	@Test
	public void primaryColorMapOfATwoColorPicture() {
		// the region right of x=2: a 3x10 red band on white, 30 red and 70 white pixels
		BufferedImage bi = picture(12, 10, Color.WHITE, Color.RED, 2, 0, 3, 10, 0, 0, 2, 10);
		Map<Integer, Set<String>> map = colorUtils.justGetPrimaryColorMap(bi, 2, 0, 10, 10);
		// Keys are pixel counts and values are colour names; the keys print in ascending order.
		assertEquals("{30=[Red], 70=[White]}", map.toString());
		// The primary colour is the name with the largest count, 70 white pixels.
		assertEquals("White", colorUtils.getPrimaryColorFromPrimaryColorNamesMap(map).getName());
		// Position 2 from the top is the second-largest count, 30 red.
		assertEquals("Red", colorUtils.getPrimaryColorByPostionFromTopInPrimaryColorNamesMap(map, 2).getName());
		// With only two entries, position 3 has no colour.
		assertNull(colorUtils.getPrimaryColorByPostionFromTopInPrimaryColorNamesMap(map, 3));
		// the percentage of pixels near a colour, as DetectFaceDemo compares it with 25
		assertEquals(30, colorUtils.getPixelCountClosestToPixelColor(bi, colorUtils.getColorNameFromColorStringName("Red"), 1000, 2, 0, 10, 10, false));
	}

	@Test
	public void changedPixelsBetweenFramesWithAMovedSquare() {
		BufferedImage before = picture(40, 30, Color.BLACK, Color.WHITE, 10, 10, 10, 10);
		BufferedImage after = picture(40, 30, Color.BLACK, Color.WHITE, 15, 10, 10, 10);
		// The reference frame is passed as a row-major ARGB array with a scan width of 40.
		int[] changed = colorUtils.getColorChangedPixels(after, before.getRGB(0, 0, 40, 30, null, 0, 40));
		int count = 0;
		for (int c : changed)
			count += c > 3000 ? 1 : 0;
		assertEquals(100, count); // columns 10-14 left, columns 20-24 entered, 10 rows each
		// The rectangle spans columns 5-29, so it holds both changed bands.
		assertTrue(colorUtils.isMotionWithinRectangleCoordinates(after, 5, 5, 25, 20, changed, 3000, 1));
		// Columns 26-39 hold no change, since the bands end at column 24.
		assertFalse(colorUtils.isMotionWithinRectangleCoordinates(after, 26, 0, 14, 30, changed, 3000, 1));
		colorUtils.markColorChangedPixels(after, changed, Color.PINK, 3000);
		// (12, 12) was left by the square, so it changed and is now marked.
		assertEquals(Color.PINK.getRGB(), after.getRGB(12, 12));
		// (17, 12) is white in both frames, so it stays unmarked.
		assertEquals(Color.WHITE.getRGB(), after.getRGB(17, 12));
	}

	@Test
	public void cannyEdgesAreWrittenToThePath() throws Exception {
		// Draws a black 20x20 square at (20, 10) on a white 60x40 picture.
		BufferedImage bi = picture(60, 40, Color.WHITE, Color.BLACK, 20, 10, 20, 20);
		File fromMat = new File(tmp.getRoot(), "edges.png"), fromImage = new File(tmp.getRoot(), "edges2.png");
		colorUtils.doCanny(new DetectFaceDemo.DetectFace().matify(bi), fromMat.getPath(), bi);
		// With an empty Mat, the edges are taken from bi itself.
		colorUtils.doCanny(new Mat(), fromImage.getPath(), bi); // no picture file: edges of bi
		for (File f : new File[] { fromMat, fromImage }) {
			BufferedImage edges = ImageIO.read(f);
			// Column 19 is the white pixel just left of the square's boundary at x=20.
			assertEquals(Color.WHITE.getRGB(), edges.getRGB(19, 20)); // the square's left edge
			assertEquals(Color.BLACK.getRGB(), edges.getRGB(30, 20)); // inside it
			assertEquals(Color.BLACK.getRGB(), edges.getRGB(5, 5));
		}
	}

	@Test
	public void featureLinesAboveAnEye() {
		// Canny-like: white lines on black above an eye at y=20. The left brow (columns 5-21) has a
		// 1-column gap, bridged (2 allowed); a y jump of more than 5 ends it; the right brow (24-35)
		// is cut at the middle column 30; a 2-wide speck is too narrow.
		BufferedImage bi = picture(60, 40, Color.BLACK, Color.WHITE, 5, 10, 10, 3, 16, 10, 6, 3, 24, 2, 12, 2, 50, 5, 2, 2);
		// The right brow at y=2 lies 8 rows above the left one at y=10, more than the 5 allowed,
		// so it starts a separate line.
		List<Rect> rects = colorUtils.detectClosestFacialFeatureRectangles(bi, 10, 20, 10, 8, Color.BLACK, 0, 1, 0,
				Color.YELLOW, 5, "eyeBro", 2, true, 5, false);
		assertEquals("[{5, 10, 17x3}, {24, 2, 6x2}, {30, 2, 6x2}]", rects.toString());
	}
}
