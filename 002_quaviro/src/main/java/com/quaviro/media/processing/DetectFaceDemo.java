/*
 * Detects objects in images with OpenCV cascade classifiers and picks among the resulting
 * rectangles by position, size, distance to a point or colour content. The start overloads wrap a
 * stateless nested DetectFace that turns a BufferedImage, raw BGR bytes or an image file into a
 * Mat and return every detection as a MatOfRect. The selector methods then reduce such a list to
 * one Rect, or null when nothing qualifies. processFacialFeatures chains four detectors over one
 * face image and keeps the eye, nose and mouth boxes that pass placement checks. The colour
 * helpers delegate to the ColorUtils instance made in the constructor, and the OpenCV native
 * library must be loaded before any Mat or classifier is used, as main does first.
 */
package com.quaviro.media.processing;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.quaviro.common.file.MediaFileUtil;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.objdetect.CascadeClassifier;

public class DetectFaceDemo {
	/**
	 * Root folder for every image this class writes; it is built from the user's home directory
	 * with the platform separator.
	 */
	public static final String MEDIA_PATH = System.getProperty("user.home") + File.separatorChar + "Documents" + File.separatorChar + "media";
	/**
	 * Set only by the constructor; every colour-based method goes through it.
	 */
	private ColorUtils colorUtils;

	static {
		// Runs once when the class loads, so the output folders exist before any method writes a
		// crop. File.mkdir creates only the last path element and its result is not checked, so if
		// the Documents folder is absent nothing is created and later writes fail with an
		// IOException that is only printed.
		File mediaFolder = new File(MEDIA_PATH);
		if (!mediaFolder.exists()) {
			mediaFolder.mkdir();
		}
		
		File mediaVideoImagesFolder = new File(MEDIA_PATH + File.separatorChar + "images");
		
		if (!mediaVideoImagesFolder.exists()) {
			mediaVideoImagesFolder.mkdir();
		}
	}
	
	/**
	 * Holds no fields, so a fresh instance per start call costs nothing and carries nothing
	 * between calls.
	 */
	static class DetectFace {
		  /**
		   * Copies the Mat's bytes straight into a 3-byte BGR raster, so the Mat must be 8-bit
		   * with three channels and exactly width*height*3 bytes. An empty Mat yields null rather
		   * than a zero-sized image.
		   */
		  public static BufferedImage matToBufferedImage(Mat m)
		  {
		    if (m.height() > 0 && m.width() > 0)
		    {
		      BufferedImage image = new BufferedImage(m.width(), m.height(), BufferedImage.TYPE_3BYTE_BGR);
		      WritableRaster raster = image.getRaster();
		      DataBufferByte dataBuffer = (DataBufferByte)raster.getDataBuffer();
		      byte[] data = dataBuffer.getData();
		      m.get(0, 0, data);
		      return image;
		    }
		    return null;
		  }
		  
		  /**
		   * Reads the raster's backing byte array directly, so the image must use a byte-backed
		   * raster laid out as 3 bytes per pixel in BGR order, such as TYPE_3BYTE_BGR. Any other
		   * raster type fails the DataBufferByte cast with a ClassCastException.
		   */
		  public Mat matify(BufferedImage im) {
			    // Convert bufferedimage to byte array
			    byte[] pixels = ((DataBufferByte) im.getRaster().getDataBuffer()).getData();
			 
			    // Create a Matrix the same size of image
			    Mat image = new Mat(im.getHeight(), im.getWidth(), CvType.CV_8UC3);
			    // Fill Matrix with image values
			    image.put(0, 0, pixels);
			 
			    return image;
			 
			}
		  
		  /**
		   * im supplies only the dimensions; bytes must already hold height*width*3 values in BGR
		   * order.
		   */
		  public Mat matify(BufferedImage im, byte[] bytes) {
				
			    // Create a Matrix the same size of image
			    Mat image = new Mat(im.getHeight(), im.getWidth(), CvType.CV_8UC3);
			    // Fill Matrix with image values
			    image.put(0, 0, bytes);
			 
			    return image;
			 
			}
		  
		  /**
		   * Detection runs with the classifier's default scale factor, neighbour count and size
		   * limits; an empty MatOfRect means nothing was found.
		   */
		  public MatOfRect run(CascadeClassifier classifier, BufferedImage bi, String username, String caller)
		  {
			Mat image = matify(bi);
		    MatOfRect faceDetections = new MatOfRect();
		    classifier.detectMultiScale(image, faceDetections);
		    return faceDetections;
		  }
		  
		  /**
		   * Same as the image overload, but the pixels come from the caller's array and the
		   * detection count is printed.
		   */
		  public MatOfRect run(CascadeClassifier classifier, BufferedImage bi, byte[] bytes, String username)
		  {
			Mat image = matify(bi, bytes);
		    MatOfRect faceDetections = new MatOfRect();
		    classifier.detectMultiScale(image, faceDetections);
		    
		    System.out.println(String.format("From bytes Detected %s objects", faceDetections.toArray().length));
		   return faceDetections;
		  }
		  
		  /**
		   * Reads the file from disk through OpenCV on every call, so the path must name an image
		   * OpenCV can decode.
		   */
		  public MatOfRect run(CascadeClassifier classifier, String picPath, String username)
		  {
		    Mat image = Imgcodecs.imread(picPath);
			MatOfRect faceDetections = new MatOfRect();
		    classifier.detectMultiScale(image, faceDetections);
		    return faceDetections;
		  }
	}
	
	/**
	 * Each start overload builds a new DetectFace and forwards to the run method with the same
	 * argument shape.
	 */
	public MatOfRect start(CascadeClassifier classifier, BufferedImage bi, String username, String caller) {
		DetectFace df = new DetectFace();
	    return df.run(classifier, bi, username, caller);
	}
	
	public MatOfRect start(CascadeClassifier classifier, BufferedImage bi, byte[] bytes, String username) {
		DetectFace df = new DetectFace();
	    return df.run(classifier, bi, bytes, username);
	}
	public MatOfRect start(CascadeClassifier classifier, String picPath, String username) {
		DetectFace df = new DetectFace();
	    return df.run(classifier, picPath, username);
	}
	public Rect getRectangleWithBiggestWidth(MatOfRect rectMatrix) {
		return getRectangleWithBiggestWidth(rectMatrix.toList());
	}
	
	public Rect getRectangleWithSmallestWidth(MatOfRect rectMatrix) {
		return getRectangleWithSmallestWidth(rectMatrix.toList());
	}
	
	public Rect getRectangleWithMostSouthernY(MatOfRect rectMatrix) {
		return getRectangleWithMostSouthernY(rectMatrix.toList());
	}
	
	public Rect getRectangleWithMostEasternX(MatOfRect rectMatrix) {
		return getRectangleWithMostEasternX(rectMatrix.toList());
	}
	
	/**
	 * Returns the rect with the largest left x. The first element seeds the result
	 * unconditionally, later ones replace it only on a strictly larger x, so ties keep the
	 * earliest. An empty list gives null.
	 */
	public Rect getRectangleWithMostEasternX(List<Rect> rects) {
		Rect rect = null;
		
		for(Rect curRect : rects) {
			if (rect == null) {
				rect = curRect;
				continue;
			}
			else if (curRect != null && curRect.x > rect.x) {
				rect = curRect;
			}
		}
		return rect;
	}
	
	public Rect getRectangleWithMostWesternX(MatOfRect rectMatrix) {
		return getRectangleWithMostWesternX(rectMatrix.toList());
	}
	
	/**
	 * Returns the rect with the smallest left x. The first element is compared with itself and
	 * never replaces itself, so the effect matches the eastern version: ties keep the earliest and
	 * an empty list gives null.
	 */
	public Rect getRectangleWithMostWesternX(List<Rect> rects) {
		Rect rect = null;
		
		for(Rect curRect : rects) {
			if (rect == null) {
				rect = curRect;
			}
			if (curRect != null && curRect.x < rect.x) {
				rect = curRect;
			}
		}
		return rect;
	}
	
	
	public Rect getRectangleWithMostMiddleXAndY(MatOfRect rectMatrix) {
		return getRectangleWithMostMiddleXAndY(rectMatrix.toList());
	}
	
	/**
	 * The middle is the centre of the box around all rects, and the rect whose centre is nearest
	 * to it wins. Example: (0,40,30,30), (100,50,40,15) and (50,0,40,10) span x 0..140 and y 0..70,
	 * so the middle is (70,35), and the last one, centred at (70,5), is returned.
	 */
	public Rect getRectangleWithMostMiddleXAndY(List<Rect> rects) {
		Rect rect = null;
		// Bounds start at the opposite extremes so the first non-null rect sets them. With an
		// empty or all-null list they stay there, the midpoint works out to (0,0), and the
		// closest-rect search returns null for an empty list.
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		
		for(Rect curRect : rects) {
			if (curRect != null) {
				minX = Math.min(minX, curRect.x);
				minY = Math.min(minY, curRect.y);
				maxX = Math.max(maxX, curRect.x + curRect.width);
				maxY = Math.max(maxY, curRect.y + curRect.height);
			}
		}
		rect = getRectangleClosestToMidpoint((minX + maxX) / 2, (minY + maxY) / 2, rects);
		return rect;
	}

	/**
	 * Compares bottom edges (y+height), not top edges. For example (0,10,5,20) ends at 30 and
	 * beats (0,25,5,3), which ends at 28, even though the second starts lower. Ties keep the
	 * earliest and an empty list gives null.
	 */
	public Rect getRectangleWithMostSouthernY(List<Rect> rects) {
		Rect rect = null;
		
		for(Rect curRect : rects) {
			if (rect == null) {
				rect = curRect;
				continue;
			}
			else if (curRect != null && (curRect.y + curRect.height > rect.y + rect.height)) {
				rect = curRect;
			}
		}
		return rect;
	}
	
	
	/**
	 * Strictly wider rects replace the current pick, so ties keep the earliest; an empty list
	 * gives null.
	 */
	public Rect getRectangleWithBiggestWidth(List<Rect> rects) {
		Rect rect = null;
		
		for(Rect curRect : rects) {
			if (rect == null) {
				rect = curRect;
				continue;
			}
			else if (curRect != null && curRect.width > rect.width) {
				rect = curRect;
			}
		}
		return rect;
	}
	
	public Rect getRectangleWithSmallestWidth(List<Rect> rects) {
		Rect rect = null;
		
		for(Rect curRect : rects) {
			if (rect == null) {
				rect = curRect;
				continue;
			}
			else if (curRect != null && curRect.width < rect.width) {
				rect = curRect;
			}
		}
		return rect;
	}
	
	/**
	 * Image y grows downward, so the smallest y chosen here is the rect whose top edge is nearest
	 * the top of the frame. Ties keep the earliest and an empty matrix gives null.
	 */
	public Rect getRectangleWithHighestYInFrame(MatOfRect rectMatrix) {
		Rect rect = null;
		
		for(Rect curRect : rectMatrix.toArray()) {
			if (rect == null) {
				rect = curRect;
			}
			else if (curRect != null && curRect.y < rect.y) {
				rect = curRect;
			}
		}
		return rect;
	}
	
	/**
	 * First takes the rect whose centre is nearest a target point at half the image height, then
	 * drops it unless it lies on the requested side. Position is matched without regard to case.
	 */
	public Rect getFaceRectangleByPosition(BufferedImage image, Rect[] rectangles, String position) {
		int centerXMidPoint = image.getWidth() / 2;
		// Stays -1 when position matches none of the three words, including null. The search then
		// targets (-1, height/2), and no side check below clears the result.
		int xMidPoint = -1;
		int yMidPoint = image.getHeight() / 2;
		
		
		if ("center".equalsIgnoreCase(position)) {
			xMidPoint = centerXMidPoint;
		}
		
		if ("right".equalsIgnoreCase(position)) {
			// Example with width 640: "center" targets x=320, "right" targets 640 and "left"
			// targets 0.
			xMidPoint = image.getWidth();
		}
		else if ("left".equalsIgnoreCase(position)) {
			xMidPoint = 0;
		}
		
		Rect rect = getRectangleClosestToMidpoint(xMidPoint, yMidPoint, rectangles);
		
		if (rect != null) {
			boolean isRectangleCenterFace = false;

			// A rect counts as central when its horizontal span covers the image's middle column,
			// edges included.
			if (centerXMidPoint >= rect.x && centerXMidPoint <= (rect.x + rect.width))
				isRectangleCenterFace = true;

			if ("center".equalsIgnoreCase(position)) {
				if (!isRectangleCenterFace)
					rect = null;
			} else if ("right".equalsIgnoreCase(position)) {
				// A right-hand face must not cover the middle column and must start past it. Since
				// a rect that starts at or before the middle and does not cover it must end before
				// it, a left-hand face is one lying wholly left of the middle.
				if (isRectangleCenterFace || rect.x <= centerXMidPoint)
					rect = null;
			} else if ("left".equalsIgnoreCase(position)) {
				if (isRectangleCenterFace || rect.x >= centerXMidPoint)
					rect = null;
			}

			if (rect != null)
				System.out.println("Found face at position: " + position);
			else
				System.out.println("No face found at position: " + position);
		}
		return rect;
	}
	
	public Rect getFaceRectangleWithinTheUpperBodyRectangleClosestToColorName(BufferedImage image,
																		   MatOfRect faceRectMatrix,
																		   MatOfRect upperBodyRectMatrix,
																		   ColorUtils.ColorName colorName,
																		   int colorThreshold,
																		   int minPixelPercentageMeetingColorThreshold,
																		   boolean saveBgMovieUpperBody) {
		// Picks the upper-body box by colour first. Only faces lying wholly inside that box, edges
		// included, stay as candidates, and the widest of them is returned.
		Rect upperBodyRectangleClosestToColorName = getRectangleWithMostColorOccurance(image, upperBodyRectMatrix, colorName, colorThreshold, minPixelPercentageMeetingColorThreshold, saveBgMovieUpperBody);
		List<Rect> rects = new ArrayList<Rect>();
		
		if (upperBodyRectangleClosestToColorName != null) {
		for (Rect curRect : faceRectMatrix.toArray()) {
			if (curRect.x >= upperBodyRectangleClosestToColorName.x && (curRect.x + curRect.width) <= (upperBodyRectangleClosestToColorName.width + upperBodyRectangleClosestToColorName.x)
					&&
				(curRect.y >= upperBodyRectangleClosestToColorName.y && (curRect.y + curRect.height) <= (upperBodyRectangleClosestToColorName.height + upperBodyRectangleClosestToColorName.y))) {
			rects.add(curRect);
			}
		}
		
		}
		// When no upper-body box qualified, the list is empty and this returns null.
		return getRectangleWithBiggestWidth(rects);
	}
	
	public Rect getRectangleWithMostColorOccurance(BufferedImage image,
																		   MatOfRect rectMatrix,
																		   ColorUtils.ColorName colorName,
																		   int colorThreshold,
																		   int minPixelPercentageMeetingColorThreshold,
																		   boolean saveBgMovieUpperBody) {
		
		Rect rect = null;
		// Holds the score ColorUtils gives each rect, which is compared here against a percentage
		// threshold.
		int currentRectPixelPercentageClosestToPixelColor;
		int maxPixelPercentageMeetingColorThreshold = 0;
		int upperBodyIndex = 0;

		for (Rect curRect : rectMatrix.toArray()) {
			currentRectPixelPercentageClosestToPixelColor = colorUtils.getPixelCountClosestToPixelColor(image, colorName, colorThreshold, curRect.x, curRect.y, curRect.width, curRect.height, false);
			System.out.println(currentRectPixelPercentageClosestToPixelColor);
			// A rect wins only if its score reaches the minimum and strictly beats the best so
			// far, which starts at 0. So a score of 0 never wins and ties keep the earlier rect.
			// Example with minimum 25: scores 10, 40 and 30 pick the second rect.
			if ((currentRectPixelPercentageClosestToPixelColor >= minPixelPercentageMeetingColorThreshold) &&
				(currentRectPixelPercentageClosestToPixelColor > maxPixelPercentageMeetingColorThreshold)) {
				maxPixelPercentageMeetingColorThreshold= currentRectPixelPercentageClosestToPixelColor;
				rect = curRect;
			}
			// The crop is taken for every candidate even when nothing is saved, so each rect must
			// lie within the image or getSubimage throws a RasterFormatException, which this
			// method does not catch.
			BufferedImage upperbodyBI = image.getSubimage(curRect.x, curRect.y, curRect.width, curRect.height);
			try {
				if (saveBgMovieUpperBody)
					ImageIO.write(upperbodyBI, "jpg", new File(MEDIA_PATH + "\\images" + "\\" + "upperbody" + upperBodyIndex + "_" + currentRectPixelPercentageClosestToPixelColor + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After the loop this equals the number of candidates, which is what the winner's file
			// name carries.
			upperBodyIndex++;
		}
		
		if (rect != null) {
			BufferedImage upperbodyBI = image.getSubimage(rect.x, rect.y, rect.width, rect.height);
			try {
				if (saveBgMovieUpperBody)
					ImageIO.write(upperbodyBI, "jpg", new File(MEDIA_PATH + "\\images" + "\\" + "upperbody" + upperBodyIndex + "_" + maxPixelPercentageMeetingColorThreshold + "WinningRectangle.jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rect;
	}
	
	/**
	 * Tests the rect's horizontal centre against half the image width; for width 100 a rect
	 * (40,0,30,10) has centre 55 and lies right of middle. Only the image and target rect are
	 * read.
	 */
	public boolean isRectangleRightOfMiddle(BufferedImage bi, Rect imageRect, Rect targetRect) {
		boolean result = false;
		float imageMiddleX = (float)bi.getWidth() / 2;
		if (targetRect.x + (float)targetRect.width / 2 > imageMiddleX) {
			result = true;
		}
		return result;
	}
	
	public boolean isRectangleLeftOfMiddle(BufferedImage bi, Rect imageRect, Rect targetRect) {
		boolean result = false;
		float imageMiddleX = (float)bi.getWidth() / 2;
		// Strict comparison, so a rect centred exactly on the middle is neither left nor right.
		if (targetRect.x + (float)targetRect.width / 2 < imageMiddleX) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Unlike the left and right tests, the vertical tests use the rect's top edge, not its centre.
	 * For height 100 a rect starting at y=50 is neither north nor south.
	 */
	public boolean isRectangleSouthOfMiddle(BufferedImage bi, Rect imageRect, Rect targetRect) {
		boolean result = false;
		float imageMiddleY = (float)bi.getHeight() * 0.50f;
		if (targetRect.y > imageMiddleY) {
			result = true;
		}
		return result;
	}
	
	public boolean isRectangleNorthOfMiddle(BufferedImage bi, Rect imageRect, Rect targetRect) {
		boolean result = false;
		float imageMiddleY = (float)bi.getHeight() / 2;
		if (targetRect.y < imageMiddleY) {
			result = true;
		}
		return result;
	}
	
	/**
	 * A null list gives null; otherwise the list is copied into an array for the array overload.
	 */
	public Rect getRectangleClosestToMidpoint(int xMidpoint, int yMidpoint, List<Rect> rectangles) {
		return rectangles == null ? null : getRectangleClosestToMidpoint(xMidpoint, yMidpoint, rectangles.toArray(new Rect[rectangles.size()]));
	}

	/**
	 * Measures the squared straight-line distance from each rect's centre, with half sizes
	 * rounded, to the target point; the smallest strictly wins, so ties keep the earliest.
	 * Example: target (320,240) and rect (300,200,40,40) with centre (320,220) give 400. Elements
	 * must be non-null, and a null or empty array gives null.
	 */
	public Rect getRectangleClosestToMidpoint(int xMidpoint, int yMidpoint, Rect[] rectangles) {
		Rect closestRectangleToMidpoint = null;
		int minDiff = Integer.MAX_VALUE;
		int xDiff;
		int yDiff;
		int totalDiff;
		if (rectangles != null) {
			for (Rect curRect : rectangles) {
				xDiff = Math.abs(curRect.x + Math.round(((float)curRect.width / 2)) - xMidpoint); 
				yDiff = Math.abs(curRect.y + Math.round(((float)curRect.height / 2)) - yMidpoint); 
				totalDiff = (xDiff * xDiff) + (yDiff * yDiff); 
				if (totalDiff < minDiff) {
					minDiff = totalDiff;
					closestRectangleToMidpoint = curRect;
				}
			}
		}
		return closestRectangleToMidpoint;
	}
	
	public Map<String, Rect> processFacialFeatures(BufferedImage faceBI, Rect faceRect, String faceImagePath, 
												   CascadeClassifier rightEyeDetector,
												   CascadeClassifier leftEyeDetector,
												   CascadeClassifier noseDetector,
												   CascadeClassifier mouthDetector,
												   boolean skipDetectingBgRightEyeRectIfNotSavedInMap,
												   boolean skipDetectingBgLeftEyeRectIfNotSavedInMap,
												   boolean skipDetectingBgNoseRectIfNotSavedInMap,
												   boolean skipDetectingBgMouthRectIfNotSavedInMap,
												   boolean saveRightEye,
												   boolean saveLeftEye,
												   boolean saveNose,
												   boolean saveMouth)  {
		
		// Keys are "rightEye", "leftEye", "nose" and "mouth"; a key is absent when its feature was
		// skipped, not found, or rejected by the placement checks.
		Map<String, Rect> facialFeatureRectangleMap = new HashMap<String, Rect>();
		MatOfRect faceFeaturesMatrixOfRectangles = null;
		Rect[] faceFeaturesRectangles = null;
		BufferedImage rightEyeBI;
		BufferedImage leftEyeBI;
		BufferedImage noseBI;
		BufferedImage mouthBI;
		
		// Each feature runs in its own try, so an exception in one step is printed and the
		// remaining features are still tried.
		try {
			if (!skipDetectingBgRightEyeRectIfNotSavedInMap) {
				// Detectors read the image file at faceImagePath, while crops are cut from faceBI.
				// Both must be the same image at the same size, or the coordinates will not line
				// up.
				faceFeaturesMatrixOfRectangles = this.start(rightEyeDetector, faceImagePath, "rightteye");
				if (faceFeaturesMatrixOfRectangles != null) {
					faceFeaturesRectangles = faceFeaturesMatrixOfRectangles.toArray();
				}
				else {
					faceFeaturesRectangles = null;
				}
			}
			else {
				// Clearing the array is what makes the check below skip this feature, because the
				// matrix variable may still hold the previous result.
				faceFeaturesRectangles = null;
			}
			Rect rightEyeRectangle = null;
			
			if (faceFeaturesRectangles != null && faceFeaturesRectangles.length > 0) {
				// Picks the candidate with the smallest x. The crop is made before the placement
				// check, so a box outside faceBI throws and is caught by the outer handler with
				// nothing added to the map.
				rightEyeRectangle = getRectangleWithMostWesternX(faceFeaturesMatrixOfRectangles);
				rightEyeBI = faceBI.getSubimage(rightEyeRectangle.x, rightEyeRectangle.y, rightEyeRectangle.width, rightEyeRectangle.height);
				// Only a candidate left of the middle and in the upper half of the face counts as the right eye.
				try {
					if (isRectangleLeftOfMiddle(faceBI, faceRect, rightEyeRectangle)  &&
							isRectangleNorthOfMiddle(faceBI, faceRect, rightEyeRectangle)) {
						if (saveRightEye)
							ImageIO.write(rightEyeBI, "jpg", new File(faceImagePath.replace("face", "faceRightEye")));
						facialFeatureRectangleMap.put("rightEye", rightEyeRectangle);
					}
					else {
						rightEyeRectangle = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			
			if (!skipDetectingBgLeftEyeRectIfNotSavedInMap) {
				faceFeaturesMatrixOfRectangles = this.start(leftEyeDetector, faceImagePath, "lefteye");
				if (faceFeaturesMatrixOfRectangles != null) {
					faceFeaturesRectangles = faceFeaturesMatrixOfRectangles.toArray();
				}
				else {
					faceFeaturesRectangles = null;
				}				
			}
			else
				faceFeaturesRectangles = null;

			Rect leftEyeRectangle = null;
			
			if (faceFeaturesRectangles != null && faceFeaturesRectangles.length > 0) {
				// Mirror of the right-eye step: the candidate with the largest x is taken, then
				// checked against the middle.
				leftEyeRectangle = getRectangleWithMostEasternX(faceFeaturesMatrixOfRectangles);
				leftEyeBI = faceBI.getSubimage(leftEyeRectangle.x, leftEyeRectangle.y, leftEyeRectangle.width, leftEyeRectangle.height);
				
				// Only a candidate right of the middle and in the upper half of the face counts as the left eye.
				try {
					if (isRectangleRightOfMiddle(faceBI, faceRect, leftEyeRectangle)  &&
							isRectangleNorthOfMiddle(faceBI, faceRect, leftEyeRectangle)) {
						if (saveLeftEye)
							ImageIO.write(leftEyeBI, "jpg", new File(faceImagePath.replace("face", "faceLeftEye")));
						facialFeatureRectangleMap.put("leftEye", leftEyeRectangle);
					}
					else {
						leftEyeRectangle = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		// Declared outside the try so the mouth step can compare against it; the nose step must
		// therefore run before the mouth step.
		Rect noseRectangle =  null;
		
		try {			
			if (!skipDetectingBgNoseRectIfNotSavedInMap) {
				faceFeaturesMatrixOfRectangles = this.start(noseDetector, faceImagePath, "nose");
				if (faceFeaturesMatrixOfRectangles != null) {
					faceFeaturesRectangles = faceFeaturesMatrixOfRectangles.toArray();
				}
				else {
					faceFeaturesRectangles = null;
				}
			}
			else
				faceFeaturesRectangles = null;

			if (faceFeaturesRectangles != null && faceFeaturesRectangles.length > 0) {
				try {
					// The nose is the candidate whose centre is nearest the centre of faceBI, and
					// it is kept with no further placement check.
					noseRectangle = getRectangleClosestToMidpoint(Math.round(faceBI.getWidth() / 2.0F), Math.round(faceBI.getHeight() / 2.0F), faceFeaturesRectangles);
					
					if (noseRectangle != null) {
						noseBI = faceBI.getSubimage(noseRectangle.x, noseRectangle.y, noseRectangle.width, noseRectangle.height);
						facialFeatureRectangleMap.put("nose", noseRectangle);
						if (saveNose)
							ImageIO.write(noseBI, "jpg", new File(faceImagePath.replace("face", "faceNose")));
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (!skipDetectingBgMouthRectIfNotSavedInMap) {
				faceFeaturesMatrixOfRectangles = this.start(mouthDetector, faceImagePath, "mouth");
				if (faceFeaturesMatrixOfRectangles != null) {
					faceFeaturesRectangles = faceFeaturesMatrixOfRectangles.toArray();
				}
				else {
					faceFeaturesRectangles = null;
				}				
			}
			else
				faceFeaturesRectangles = null;

			Rect mouthRectangle = null;
			
			if (faceFeaturesRectangles != null && faceFeaturesRectangles.length > 0) {
				// Takes the candidate with the lowest bottom edge. When the nose step was skipped
				// or found nothing, only the south-of-middle test applies.
				mouthRectangle = getRectangleWithMostSouthernY(faceFeaturesMatrixOfRectangles);
				mouthBI = faceBI.getSubimage(mouthRectangle.x, mouthRectangle.y, mouthRectangle.width, mouthRectangle.height);
				
				// mouth selection heuristic: 1. mouth should be below face middle 2. mouth y+height should be greater than nose rectangle y+height.
				try {
					if 	(isRectangleSouthOfMiddle(faceBI, faceRect, mouthRectangle) &&
							(noseRectangle == null ||
							(mouthRectangle.y + mouthRectangle.height) > (noseRectangle.y + noseRectangle.height))) {
						if (saveMouth)
							ImageIO.write(mouthBI, "jpg", new File(faceImagePath.replace("face", "faceMouth")));
						facialFeatureRectangleMap.put("mouth", mouthRectangle);						
					}
					else {
						mouthRectangle = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return facialFeatureRectangleMap;
	}
	
	/**
	 * Unpacks the rect into x, y, width and height and forwards everything to ColorUtils, with
	 * false as the final flag.
	 */
	public List<Rect> detectClosestFacialFeatureRectangles(
			BufferedImage image,
			Rect rect,
			Color color,
			int colorThreshold,
			int numberOfFramesCurrentBgVideoWasOn,
			int yAboveStartYToSearchFrom,
			Color facialFeatureRectangleColor,
			int minWidthForFacialFeature,
			String facialFeatureName,
			int maxSequentialXWithAnomolyYDiff,
			boolean splitFacialFeatureSegmentAtImageMidpoint,
			int maxDiffBetweenYsForClosestX) {
			
		return colorUtils.detectClosestFacialFeatureRectangles(image,
				rect.x, rect.y, rect.width, rect.height,
				color,
				colorThreshold,
				numberOfFramesCurrentBgVideoWasOn, 
				yAboveStartYToSearchFrom,
				facialFeatureRectangleColor,
				minWidthForFacialFeature,
				facialFeatureName,
				maxSequentialXWithAnomolyYDiff,
				splitFacialFeatureSegmentAtImageMidpoint,
				maxDiffBetweenYsForClosestX, false);
	}
	
	/**
	 * Scores each rect by the error between its average colour name and the target colour's RGB;
	 * the lowest wins. The first rect seeds the minimum, ties keep the earlier, and an empty
	 * matrix gives null.
	 */
	public Rect getRectangleClosestToColor(BufferedImage image, MatOfRect rectMatrix, ColorUtils.ColorName colorName) {
		
		Rect rect = null;
		ColorUtils.ColorName currentRectColorName;
		int currentColorMSE, minColorMSE = 0;

		for (Rect curRect : rectMatrix.toArray()) {
			currentRectColorName = colorUtils.getAvgColorNameFromImage(image, curRect.x, curRect.y, curRect.width, curRect.height);
			currentColorMSE = currentRectColorName.computeMSE(colorName.getR(), colorName.getG(), colorName.getB());
			if (rect == null) {
				rect = curRect;
				minColorMSE = currentColorMSE;
			}
			else if (curRect != null && currentColorMSE < minColorMSE) {
				rect = curRect;
				minColorMSE = currentColorMSE;
			}
		}
		return rect;
	}

	/**
	 * The image returned by each draw is passed into the next, so all borders end up on the
	 * returned image; null entries and a null array are skipped.
	 */
	public BufferedImage drawBorderAroundRectangles(BufferedImage bi, Rect[] rects, Color color) {
		if (rects != null) {
			for (Rect rect : rects) {
				if (rect != null)
					bi = this.drawBorderAroundRectangle(bi, rect, color);
			}
		}
		return bi;
	}
	
	public BufferedImage drawBorderAroundRectangle(BufferedImage bi, Rect rect, Color color) {
		if (rect != null) {
		bi = colorUtils.drawBorderAroundRectangle(bi, rect.x, rect.y, rect.width, rect.height, color);
		}
		return bi;
	}
	
	/**
	 * Creates the ColorUtils helper that every colour method and border drawing depends on.
	 */
	public DetectFaceDemo() {
		colorUtils = new ColorUtils();
	}
	
	  public static void main(String[] args)
	  {
		  DetectFaceDemo dfd = new DetectFaceDemo();
		  // The frame folder (holding 2136.jpg ... 2145.jpg) comes from the first argument when given.
		  String framesFolder = args.length > 0 ? args[0] : "C:/Users/sampleuser/Documents/media/images/IJBnK2wNQSo/352_288";

		  // Must run before any Mat or CascadeClassifier is created, because those classes need
		  // the native OpenCV library.
		  MediaFileUtil.loadOpenCVLib();
		  String picPath = null;
		  BufferedImage bi = null;
	      MatOfRect matOfFaceRect = null;
	      CascadeClassifier faceClassifier;

	  // Covers frames 2136 to 2145. A frame that is missing or can't be read is skipped.
	  for(int frameNumber = 2136; frameNumber < 2146; frameNumber++) {
	      picPath = framesFolder + "/" + frameNumber + ".jpg";
	      try {
			bi = ImageIO.read(new File(picPath));
		} catch (Exception e) {
			e.printStackTrace();
			continue;
		} 
	      // ImageIO.read returns null when no reader accepts the file, so such frames are skipped
	      // as well.
	      if (bi == null)
	    	  continue;
	        // The cascade file is found on the classpath and rebuilt for each frame. getPath
	        // returns the URL's path part, which the classifier then opens as a file.
	        faceClassifier = new CascadeClassifier(ClassLoader.getSystemResource("haarcascade_mcs_upperbody.xml").getPath());
		    
		    
		    matOfFaceRect = dfd.start(faceClassifier, bi, "facedetect", "movieFace");
		    System.out.println("Num of detected objects = " + (matOfFaceRect != null ? matOfFaceRect.size() : 0));
			    	    
		    if (matOfFaceRect != null) {
		    	int index = 1;
		    	for(Rect curRect :matOfFaceRect.toArray()) {
		    		  BufferedImage upperbodyBI = bi.getSubimage(curRect.x, curRect.y, curRect.width, curRect.height);
					try {
						// Each detected box is saved as object<frame>_<index>.jpg, with index
						// counting from 1 within the frame.
						ImageIO.write(upperbodyBI, "jpg", new File(MEDIA_PATH + File.separator + "images" + File.separator + "object" + frameNumber + "_" + index + ".jpg"));
					} catch (IOException e) {
						e.printStackTrace();
					}
		    		index++;
		    	}
		    }
	  }
	  
	  if (1 == 1)
		  System.exit(1);
	      
		    ColorUtils colorUtils = new ColorUtils();
		    
		    // Builds a filesystem path from the resource URL by taking its external form and
		    // stripping the "file:/" prefix.
		    CascadeClassifier upperBodyClassifier = new CascadeClassifier(ClassLoader.getSystemResource("haarcascade_fullbody.xml").toExternalForm().replace("file:/", ""));

    	    // picPath, bi and matOfFaceRect still hold values from the last frame the loop
    	    // handled.
    	    MatOfRect matOfUpperBodyRect = dfd.start(upperBodyClassifier, picPath, "upperbodydetect");
    	    int colorThreshold = 1000;
    	    int minPixelPercentageMeetingColorThreshold = 25;
    	    boolean saveBgMovieUpperBody = false;
    	    // Beige is looked up by name. A score threshold of 25 means an upper-body box needs a
    	    // score of at least 25 to be chosen, and the 1000 is passed through to the colour
    	    // comparison.
    	    Rect rect = dfd.getFaceRectangleWithinTheUpperBodyRectangleClosestToColorName(bi, matOfFaceRect, matOfUpperBodyRect, colorUtils.getColorNameFromColorStringName("Beige"), colorThreshold, minPixelPercentageMeetingColorThreshold,
    	    		saveBgMovieUpperBody);
    	      if (rect != null) {
    	    	  BufferedImage faceBI = bi.getSubimage(rect.x, rect.y, rect.width, rect.height);
    	    		try {
								ImageIO.write(faceBI, "jpg", new File(MEDIA_PATH + "\\images\\face1.jpg"));
							} catch (IOException e) {
								e.printStackTrace();
							}
    	      }
	  
	      if (matOfUpperBodyRect != null) {
	    	    int index = 1;

	    	  // Every upper-body box is saved as upperbody<index>.jpg, with index counting from 1,
	    	  // whatever the colour step chose.
	    	  for(Rect curRect :matOfUpperBodyRect.toArray()) {
	    		  BufferedImage upperbodyBI = bi.getSubimage(curRect.x, curRect.y, curRect.width, curRect.height);
					try {
						ImageIO.write(upperbodyBI, "jpg", new File(MEDIA_PATH + "\\images" + "\\" + "upperbody" + index + ".jpg"));
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		index++;
	    	  }
	      }
		  
	  }
}
