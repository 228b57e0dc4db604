package com.quaviro.media.processing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import com.quaviro.common.logging.Logger;

/**
 * Colour rules for the face effects: naming a colour by the nearest named colour, primary colour
 * maps of a region, pixel changes between frames, dark-pixel masks, Canny edges and the search for
 * facial-feature lines (eyebrows, pupils, mouth) in an edge image. All colour distances are the MSE
 * over R, G and B: ((dr*dr)+(dg*dg)+(db*db))/3, from 0 (equal) to 65025 (black against white).
 */
public class ColorUtils {

	/**
	 * A named colour with its R, G and B.
	 */
	public static class ColorName {
		private String name;
		private int r, g, b;

		public ColorName(String name, int r, int g, int b) {
			this.name = name;
			this.r = r;
			this.g = g;
			this.b = b;
		}

		public int computeMSE(int pixR, int pixG, int pixB) {
			return ((pixR - r) * (pixR - r) + (pixG - g) * (pixG - g) + (pixB - b) * (pixB - b)) / 3;
		}

		public int getR() {
			return r;
		}

		public int getG() {
			return g;
		}

		public int getB() {
			return b;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}
	}

	// The named colours of the CSS colour list (aliases with the same value left out).
	private static final Object[][] NAMED_COLORS = {
		{"AliceBlue", 240, 248, 255}, {"AntiqueWhite", 250, 235, 215}, {"Aquamarine", 127, 255, 212}, {"Azure", 240, 255, 255},
		{"Beige", 245, 245, 220}, {"Bisque", 255, 228, 196}, {"Black", 0, 0, 0}, {"BlanchedAlmond", 255, 235, 205},
		{"Blue", 0, 0, 255}, {"BlueViolet", 138, 43, 226}, {"Brown", 165, 42, 42}, {"BurlyWood", 222, 184, 135},
		{"CadetBlue", 95, 158, 160}, {"Chartreuse", 127, 255, 0}, {"Chocolate", 210, 105, 30}, {"Coral", 255, 127, 80},
		{"CornflowerBlue", 100, 149, 237}, {"Cornsilk", 255, 248, 220}, {"Crimson", 220, 20, 60}, {"Cyan", 0, 255, 255},
		{"DarkBlue", 0, 0, 139}, {"DarkCyan", 0, 139, 139}, {"DarkGoldenRod", 184, 134, 11}, {"DarkGray", 169, 169, 169},
		{"DarkGreen", 0, 100, 0}, {"DarkKhaki", 189, 183, 107}, {"DarkMagenta", 139, 0, 139}, {"DarkOliveGreen", 85, 107, 47},
		{"DarkOrange", 255, 140, 0}, {"DarkOrchid", 153, 50, 204}, {"DarkRed", 139, 0, 0}, {"DarkSalmon", 233, 150, 122},
		{"DarkSeaGreen", 143, 188, 143}, {"DarkSlateBlue", 72, 61, 139}, {"DarkSlateGray", 47, 79, 79}, {"DarkTurquoise", 0, 206, 209},
		{"DarkViolet", 148, 0, 211}, {"DeepPink", 255, 20, 147}, {"DeepSkyBlue", 0, 191, 255}, {"DimGray", 105, 105, 105},
		{"DodgerBlue", 30, 144, 255}, {"FireBrick", 178, 34, 34}, {"FloralWhite", 255, 250, 240}, {"ForestGreen", 34, 139, 34},
		{"Gainsboro", 220, 220, 220}, {"GhostWhite", 248, 248, 255}, {"Gold", 255, 215, 0}, {"GoldenRod", 218, 165, 32},
		{"Gray", 128, 128, 128}, {"Green", 0, 128, 0}, {"GreenYellow", 173, 255, 47}, {"HoneyDew", 240, 255, 240},
		{"HotPink", 255, 105, 180}, {"IndianRed", 205, 92, 92}, {"Indigo", 75, 0, 130}, {"Ivory", 255, 255, 240},
		{"Khaki", 240, 230, 140}, {"Lavender", 230, 230, 250}, {"LavenderBlush", 255, 240, 245}, {"LawnGreen", 124, 252, 0},
		{"LemonChiffon", 255, 250, 205}, {"LightBlue", 173, 216, 230}, {"LightCoral", 240, 128, 128}, {"LightCyan", 224, 255, 255},
		{"LightGoldenRodYellow", 250, 250, 210}, {"LightGray", 211, 211, 211}, {"LightGreen", 144, 238, 144}, {"LightPink", 255, 182, 193},
		{"LightSalmon", 255, 160, 122}, {"LightSeaGreen", 32, 178, 170}, {"LightSkyBlue", 135, 206, 250}, {"LightSlateGray", 119, 136, 153},
		{"LightSteelBlue", 176, 196, 222}, {"LightYellow", 255, 255, 224}, {"Lime", 0, 255, 0}, {"LimeGreen", 50, 205, 50},
		{"Linen", 250, 240, 230}, {"Magenta", 255, 0, 255}, {"Maroon", 128, 0, 0}, {"MediumAquaMarine", 102, 205, 170},
		{"MediumBlue", 0, 0, 205}, {"MediumOrchid", 186, 85, 211}, {"MediumPurple", 147, 112, 219}, {"MediumSeaGreen", 60, 179, 113},
		{"MediumSlateBlue", 123, 104, 238}, {"MediumSpringGreen", 0, 250, 154}, {"MediumTurquoise", 72, 209, 204}, {"MediumVioletRed", 199, 21, 133},
		{"MidnightBlue", 25, 25, 112}, {"MintCream", 245, 255, 250}, {"MistyRose", 255, 228, 225}, {"Moccasin", 255, 228, 181},
		{"NavajoWhite", 255, 222, 173}, {"Navy", 0, 0, 128}, {"OldLace", 253, 245, 230}, {"Olive", 128, 128, 0},
		{"OliveDrab", 107, 142, 35}, {"Orange", 255, 165, 0}, {"OrangeRed", 255, 69, 0}, {"Orchid", 218, 112, 214},
		{"PaleGoldenRod", 238, 232, 170}, {"PaleGreen", 152, 251, 152}, {"PaleTurquoise", 175, 238, 238}, {"PaleVioletRed", 219, 112, 147},
		{"PapayaWhip", 255, 239, 213}, {"PeachPuff", 255, 218, 185}, {"Peru", 205, 133, 63}, {"Pink", 255, 192, 203},
		{"Plum", 221, 160, 221}, {"PowderBlue", 176, 224, 230}, {"Purple", 128, 0, 128}, {"Red", 255, 0, 0},
		{"RosyBrown", 188, 143, 143}, {"RoyalBlue", 65, 105, 225}, {"SaddleBrown", 139, 69, 19}, {"Salmon", 250, 128, 114},
		{"SandyBrown", 244, 164, 96}, {"SeaGreen", 46, 139, 87}, {"SeaShell", 255, 245, 238}, {"Sienna", 160, 82, 45},
		{"Silver", 192, 192, 192}, {"SkyBlue", 135, 206, 235}, {"SlateBlue", 106, 90, 205}, {"SlateGray", 112, 128, 144},
		{"Snow", 255, 250, 250}, {"SpringGreen", 0, 255, 127}, {"SteelBlue", 70, 130, 180}, {"Tan", 210, 180, 140},
		{"Teal", 0, 128, 128}, {"Thistle", 216, 191, 216}, {"Tomato", 255, 99, 71}, {"Turquoise", 64, 224, 208},
		{"Violet", 238, 130, 238}, {"Wheat", 245, 222, 179}, {"White", 255, 255, 255}, {"WhiteSmoke", 245, 245, 245},
		{"Yellow", 255, 255, 0}, {"YellowGreen", 154, 205, 50}};

	private List<ColorName> colorList = new ArrayList<ColorName>();

	public ColorUtils() {
		for (Object[] c : NAMED_COLORS) {
			colorList.add(new ColorName((String) c[0], (Integer) c[1], (Integer) c[2], (Integer) c[3]));
		}
	}

	/**
	 * The named colour with the lowest MSE to the RGB; ties keep the earlier name in the list.
	 */
	private ColorName getColorNameFromRgb(int r, int g, int b) {
		ColorName closest = null;
		int minMSE = Integer.MAX_VALUE;
		for (ColorName c : colorList) {
			int mse = c.computeMSE(r, g, b);
			if (mse < minMSE) {
				minMSE = mse;
				closest = c;
			}
		}
		return closest;
	}

	private ColorName getColorNameFromRgb(int rgb) {
		return getColorNameFromRgb((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
	}

	private static int mse(int rgb1, int rgb2) {
		int dr = ((rgb1 >> 16) & 0xFF) - ((rgb2 >> 16) & 0xFF);
		int dg = ((rgb1 >> 8) & 0xFF) - ((rgb2 >> 8) & 0xFF);
		int db = (rgb1 & 0xFF) - (rgb2 & 0xFF);
		return (dr * dr + dg * dg + db * db) / 3;
	}

	public String getColorNameFromColor(Color color) {
		return getColorNameFromRgb(color.getRed(), color.getGreen(), color.getBlue()).getName();
	}

	/**
	 * Case-insensitive; null for a name that is not in the list.
	 */
	public ColorName getColorNameFromColorStringName(String colorStringName) {
		for (ColorName c : colorList) {
			if (c.getName().equalsIgnoreCase(colorStringName))
				return c;
		}
		return null;
	}

	/**
	 * The named colour nearest to the average R, G and B of the region.
	 */
	public ColorName getAvgColorNameFromImage(BufferedImage image, int x, int y, int width, int height) {
		long r = 0, g = 0, b = 0;
		for (int j = y; j < y + height; j++) {
			for (int i = x; i < x + width; i++) {
				int rgb = image.getRGB(i, j);
				r += (rgb >> 16) & 0xFF;
				g += (rgb >> 8) & 0xFF;
				b += rgb & 0xFF;
			}
		}
		long n = Math.max(1, (long) width * height);
		return getColorNameFromRgb((int) (r / n), (int) (g / n), (int) (b / n));
	}

	/**
	 * Names every pixel of the region by its nearest named colour and maps each pixel count to the
	 * names with that count. The keys ascend, so the last key holds the most frequent colours.
	 * Example: a region of 30 red and 70 white pixels gives {30=[Red], 70=[White]}.
	 */
	public Map<Integer, Set<String>> justGetPrimaryColorMap(BufferedImage image, int x, int y, int width, int height) {
		Map<String, Integer> colorCounts = new TreeMap<String, Integer>();
		for (int j = y; j < y + height; j++) {
			for (int i = x; i < x + width; i++) {
				colorCounts.merge(getColorNameFromRgb(image.getRGB(i, j)).getName(), 1, Integer::sum);
			}
		}
		Map<Integer, Set<String>> primaryColorMap = new TreeMap<Integer, Set<String>>();
		for (Map.Entry<String, Integer> entry : colorCounts.entrySet()) {
			primaryColorMap.computeIfAbsent(entry.getValue(), k -> new TreeSet<String>()).add(entry.getKey());
		}
		return primaryColorMap;
	}

	/**
	 * The first colour under the last (highest) count; null for an empty map.
	 */
	public ColorName getPrimaryColorFromPrimaryColorNamesMap(Map<Integer, Set<String>> primaryColorNamesMap) {
		return getPrimaryColorByPostionFromTopInPrimaryColorNamesMap(primaryColorNamesMap, 1);
	}

	/**
	 * Position 1 is the last (highest) count, 2 the one before it, and so on; the first colour
	 * under that count is returned, or null when the map has fewer counts.
	 */
	public ColorName getPrimaryColorByPostionFromTopInPrimaryColorNamesMap(Map<Integer, Set<String>> primaryColorNamesMap, int position) {
		Integer[] counts = primaryColorNamesMap.keySet().toArray(new Integer[0]);
		if (position < 1 || position > counts.length)
			return null;
		return getColorNameFromColorStringName(primaryColorNamesMap.get(counts[counts.length - position]).iterator().next());
	}

	/**
	 * A copy of the region in which only the pixels whose nearest named colour is the target keep
	 * their colour; all others are black.
	 */
	public BufferedImage justGetImagePixelsWithTargetColor(BufferedImage image, int x, int y, int width, int height, ColorName targetColorName) {
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int rgb = image.getRGB(x + i, y + j);
				if (getColorNameFromRgb(rgb).getName().equals(targetColorName.getName()))
					result.setRGB(i, j, rgb);
			}
		}
		return result;
	}

	/**
	 * The MSE of each pixel against the same pixel of the previous frame's getRGB array (row by
	 * row, same size), in the same order.
	 */
	public int[] getColorChangedPixels(BufferedImage image, int[] previousImagePixels) {
		int[] currentImagePixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		int[] colorChangedPixels = new int[currentImagePixels.length];
		for (int i = 0; i < currentImagePixels.length; i++) {
			colorChangedPixels[i] = mse(currentImagePixels[i], previousImagePixels[i]);
		}
		return colorChangedPixels;
	}

	/**
	 * Paints every pixel whose change is above the threshold in the given colour.
	 */
	public void markColorChangedPixels(BufferedImage image, int[] colorChangedPixels, Color color, int colorChangeThreshold) {
		for (int i = 0; i < colorChangedPixels.length; i++) {
			if (colorChangedPixels[i] > colorChangeThreshold)
				image.setRGB(i % image.getWidth(), i / image.getWidth(), color.getRGB());
		}
	}

	/**
	 * True when at least minPercent of the rectangle's pixels changed by more than the threshold.
	 * Example: 5 changed pixels in a 10x10 rectangle are 5 %, enough for a minimum of 1.
	 */
	public boolean isMotionWithinRectangleCoordinates(BufferedImage image, int x, int y, int width, int height,
			int[] colorChangedPixels, int colorChangeThreshold, int minRectanglePercentOfColorChangedPixels) {
		int changed = 0;
		for (int j = y; j < y + height; j++) {
			for (int i = x; i < x + width; i++) {
				if (colorChangedPixels[j * image.getWidth() + i] > colorChangeThreshold)
					changed++;
			}
		}
		return changed * 100 >= minRectanglePercentOfColorChangedPixels * width * height && changed > 0;
	}

	/**
	 * Both edges inclusive.
	 */
	public boolean isPointWithinRectangleCoordinates(int x, int y, int width, int height, int pointX, int pointY) {
		return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
	}

	/**
	 * Half the image's average MSE against black: pixels darker than that are the features
	 * (brows, eyes, mouth) of a face that is mostly skin.
	 */
	public int calculateMSEThresholdDiffToTransparentizeNonBlackPixels(BufferedImage image) {
		long sum = 0;
		for (int j = 0; j < image.getHeight(); j++) {
			for (int i = 0; i < image.getWidth(); i++) {
				sum += mse(image.getRGB(i, j), 0);
			}
		}
		return (int) (sum / Math.max(1, (long) image.getWidth() * image.getHeight()) / 2);
	}

	/**
	 * An ARGB copy that keeps the pixels whose MSE against black is at most the threshold and
	 * makes all others transparent white (0x00FFFFFF).
	 */
	public BufferedImage transparentizeNonBlackImagePixels(BufferedImage image, int mseThresholdDiff) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int j = 0; j < image.getHeight(); j++) {
			for (int i = 0; i < image.getWidth(); i++) {
				int rgb = image.getRGB(i, j);
				result.setRGB(i, j, mse(rgb, 0) <= mseThresholdDiff ? (rgb | 0xFF000000) : 0x00FFFFFF);
			}
		}
		return result;
	}

	/**
	 * Writes the Canny edges of the picture (white edges on black) to outPath. When the Mat is empty
	 * (the picture file was not written), the edges are taken from image instead.
	 */
	public void doCanny(Mat src, String outPath, BufferedImage image) {
		if (src == null || src.empty()) {
			BufferedImage bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			bgr.getGraphics().drawImage(image, 0, 0, null);
			src = new DetectFaceDemo.DetectFace().matify(bgr);
		}
		Mat gray = new Mat();
		Mat edges = new Mat();
		Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);
		Imgproc.blur(gray, gray, new Size(3, 3));
		Imgproc.Canny(gray, edges, 50, 150);
		Imgcodecs.imwrite(outPath, edges);
	}

	public BufferedImage drawBorderAroundRectangle(BufferedImage image, int x, int y, int width, int height, Color color) {
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.drawRect(x, y, width, height);
		g.dispose();
		return image;
	}

	/**
	 * A copy in which every light pixel (MSE against black above the threshold) becomes red, the
	 * devil face's colour; darker pixels keep their colour.
	 */
	public BufferedImage swapLightImageColorsWithTargetColor(BufferedImage image, int colorThreshold) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int j = 0; j < image.getHeight(); j++) {
			for (int i = 0; i < image.getWidth(); i++) {
				int rgb = image.getRGB(i, j);
				result.setRGB(i, j, mse(rgb, 0) > colorThreshold ? Color.RED.getRGB() : rgb);
			}
		}
		return result;
	}

	/**
	 * The pixels of the region whose MSE against the colour is at most the threshold, as a
	 * percentage of the region (0-100), or as a plain count when returnPixelCount is set.
	 */
	public int getPixelCountClosestToPixelColor(BufferedImage image, ColorName colorName, int colorThreshold,
			int x, int y, int width, int height, boolean returnPixelCount) {
		int count = 0;
		for (int j = y; j < y + height; j++) {
			for (int i = x; i < x + width; i++) {
				int rgb = image.getRGB(i, j);
				if (colorName.computeMSE((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF) <= colorThreshold)
					count++;
			}
		}
		return returnPixelCount ? count : Math.round(count * 100f / Math.max(1, width * height));
	}

	/**
	 * The pixels of the region whose RGB differs from the colour, as a count when
	 * returnPixelCount is set, else as a percentage. Only columns whose x, shifted by
	 * regionXOffset (the region's x in the outer picture), lies within xRangeStart..xRangeEnd
	 * (inclusive) are counted; the mouth opening uses this to count under the nose only.
	 */
	public int getPixelCountNotThisPixelColor(BufferedImage image, ColorName colorName, int x, int y, int width, int height,
			boolean returnPixelCount, int xRangeStart, int xRangeEnd, int regionXOffset) {
		int count = 0;
		for (int j = y; j < y + height; j++) {
			for (int i = x; i < x + width; i++) {
				int rgb = image.getRGB(i, j);
				if (regionXOffset + i >= xRangeStart && regionXOffset + i <= xRangeEnd
						&& colorName.computeMSE((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF) != 0)
					count++;
			}
		}
		return returnPixelCount ? count : Math.round(count * 100f / Math.max(1, width * height));
	}

	/**
	 * Searches an edge picture for feature lines next to a reference rectangle (x, y, width, height)
	 * and returns their rectangles. Feature pixels are those whose MSE against the background colour
	 * is above colorThreshold (black for a Canny picture, white for the transparentized one).
	 * <ul>
	 * <li>Each column of the picture is searched from the reference outwards: upwards from y-1 when
	 * yAboveStartYToSearchFrom is 0 (eyebrows above an eye), else downwards from that y (pupils
	 * below a brow, the mouth below the nose). The first feature pixel is the column's closest y;
	 * the run of feature pixels that follows it gives the line's thickness.</li>
	 * <li>Neighbouring columns join one line while their closest y differ by at most
	 * maxDiffBetweenYsForClosestX. Up to maxSequentialXWithAnomolyYDiff columns in a row may break
	 * this (or have no feature pixel) without ending the line.</li>
	 * <li>With splitFacialFeatureSegmentAtImageMidpoint a line also ends at the picture's middle
	 * column, so the right and left brow come apart.</li>
	 * <li>Lines narrower than minWidthForFacialFeature are dropped.</li>
	 * </ul>
	 * With saveFacialFeatureImage a copy with the rectangles drawn in facialFeatureRectangleColor is
	 * written to MEDIA_PATH/images/&lt;frame&gt;&lt;name&gt;.png.
	 */
	public List<Rect> detectClosestFacialFeatureRectangles(BufferedImage image, int x, int y, int width, int height,
			Color color, int colorThreshold, int numberOfFramesCurrentBgVideoWasOn, int yAboveStartYToSearchFrom,
			Color facialFeatureRectangleColor, int minWidthForFacialFeature, String facialFeatureName,
			int maxSequentialXWithAnomolyYDiff, boolean splitFacialFeatureSegmentAtImageMidpoint,
			int maxDiffBetweenYsForClosestX, boolean saveFacialFeatureImage) {
		int w = image.getWidth();
		boolean upwards = yAboveStartYToSearchFrom == 0;
		int startY = upwards ? y - 1 : yAboveStartYToSearchFrom;
		int step = upwards ? -1 : 1;
		int[] closestY = new int[w];
		int[] farY = new int[w];
		for (int i = 0; i < w; i++) {
			closestY[i] = -1;
			for (int j = startY; j >= 0 && j < image.getHeight(); j += step) {
				if (closestY[i] == -1 && isFeaturePixel(image.getRGB(i, j), color, colorThreshold))
					closestY[i] = j;
				if (closestY[i] != -1) {
					if (!isFeaturePixel(image.getRGB(i, j), color, colorThreshold))
						break;
					farY[i] = j;
				}
			}
		}
		List<Rect> rects = new ArrayList<Rect>();
		int segStart = -1, segEnd = -1, lastY = -1, minY = 0, maxY = 0, anomalies = 0;
		for (int i = 0; i <= w; i++) {
			boolean midpoint = splitFacialFeatureSegmentAtImageMidpoint && i == w / 2;
			boolean fits = i < w && closestY[i] != -1 && (segStart == -1 || Math.abs(closestY[i] - lastY) <= maxDiffBetweenYsForClosestX);
			if (segStart != -1 && (i == w || midpoint || (!fits && ++anomalies > maxSequentialXWithAnomolyYDiff))) {
				if (segEnd - segStart + 1 >= minWidthForFacialFeature)
					rects.add(new Rect(segStart, minY, segEnd - segStart + 1, maxY - minY + 1));
				segStart = -1;
				fits = i < w && closestY[i] != -1;
			}
			if (fits) {
				if (segStart == -1) {
					segStart = i;
					minY = Integer.MAX_VALUE;
					maxY = -1;
				}
				segEnd = i;
				lastY = closestY[i];
				minY = Math.min(minY, Math.min(closestY[i], farY[i]));
				maxY = Math.max(maxY, Math.max(closestY[i], farY[i]));
				anomalies = 0;
			}
		}
		if (saveFacialFeatureImage) {
			BufferedImage copy = new BufferedImage(w, image.getHeight(), BufferedImage.TYPE_INT_RGB);
			copy.getGraphics().drawImage(image, 0, 0, null);
			for (Rect rect : rects)
				drawBorderAroundRectangle(copy, rect.x, rect.y, rect.width, rect.height, facialFeatureRectangleColor);
			try {
				ImageIO.write(copy, "png", new File(DetectFaceDemo.MEDIA_PATH + File.separator + "images" + File.separator + numberOfFramesCurrentBgVideoWasOn + facialFeatureName + ".png"));
			} catch (IOException e) {
				Logger.logStackTrace(e.getStackTrace());
			}
		}
		return rects;
	}

	private boolean isFeaturePixel(int rgb, Color backgroundColor, int colorThreshold) {
		return mse(rgb, backgroundColor.getRGB()) > colorThreshold;
	}
}
