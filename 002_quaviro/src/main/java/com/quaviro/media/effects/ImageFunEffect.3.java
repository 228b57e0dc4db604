package com.quaviro.media.effects;

import com.quaviro.common.file.FileUtil;
import com.quaviro.common.file.MediaFileUtil;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.media.Effect;
import org.opencv.core.Rect;

public class ImageFunEffect implements Effect {

	public static final String MEDIA_PATH = System.getProperty("user.home")
			+ File.separatorChar + "Documents" + File.separatorChar + "media";
	private String currentWebStreamImagesFolderPath = MEDIA_PATH + "/images/";

	private boolean saveEditedImage = true;

	boolean stopConvertingWebCamImageToJavaImageAfterFirstHit = false;
	boolean prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = false;

	private boolean detectWebCamFace = false;
	private boolean detectWebCamFacialFeatures = false;
	private boolean detectWebCamFaceProfile = false;
	private boolean detectBgMovieFace = false;
	private boolean detectBgMovieFaceProfile = false;
	private boolean colorEdgeDiffToHighlightJustFacialFeatures = false;
	private boolean detectBgMovieFacialFeatures = false;

	private boolean drawBorderAroundDetectedRectangles = false;
	/**
	 * Copies the value at construction only. Setting drawBorderAroundDetectedRectangles later does
	 * not change these per-feature flags.
	 */
	private boolean drawBorderAroundFace = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundRightEye = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundLeftEye = drawBorderAroundDetectedRectangles;

	private boolean saveWebCamFace = false;
	private boolean saveBgMovieFace = false;

	private boolean enlargeLeftEye = true;
	private boolean enlargeRightEye = true;

	/**
	 * Static and public, so every instance reads the same frame size, and changing it affects all
	 * of them.
	 */
	public static int webCamVideoFrameWidth = 352;
	public static int webCamVideoFrameHeight = 288;
	private static String processingVideoFrameSize = ImageFunEffect.webCamVideoFrameSize;
	int maxMouthOpeningHeight = -1;
	int averageMouthOpeningHeight = -1;

	/**
	 * Static, so all instances share these maps, and loadRectangleMaps replaces them for everyone.
	 */
	private static Map<String, String> bgNameBgMovieAllFaceRectanglesMap = new HashMap<String, String>();
	private static Map<String, String> bgNameBgMovieFaceRectangleMap = new HashMap<String, String>();
	private static Map<String, String> bgNameBgMovieRightEyeRectangleMap = new HashMap<String, String>();
	private static Map<String, String> bgNameBgMovieLeftEyeRectangleMap = new HashMap<String, String>();
	private static Map<String, String> bgNameBgMovieNoseRectangleMap = new HashMap<String, String>();
	private static Map<String, String> bgNameBgMovieMouthRectangleMap = new HashMap<String, String>();
	private static Map<String, String> bgNameBgMovieMouthOpeningRectangleMap = new HashMap<String, String>();

	/**
	 * These paths are fixed when the object is built, from the values the referenced fields hold
	 * at that moment. Changing processingVideoFrameSize or videoId later does not update them.
	 */
	private String bgNameBgMovieAllFaceRectanglesMapFilePath = this.videoStorageFolderPath
			+ "allFaceRectangles_" + processingVideoFrameSize + "_" + this.videoId
			+ ".txt";
	private String bgNameBgMovieFaceRectangleMapFilePath = this.videoStorageFolderPath
			+ ImageFunEffect.bgMovieUpperBodyColor
			+ "_" + processingVideoFrameSize + "_" + this.videoId + ".txt";
	private String bgNameBgMovieRightEyeRectangleMapFilePath = this.videoStorageFolderPath
			+ ImageFunEffect.bgMovieUpperBodyColor
			+ "_rightEye_" + processingVideoFrameSize + "_" + this.videoId + ".txt";
	private String bgNameBgMovieLeftEyeRectangleMapFilePath = this.videoStorageFolderPath
			+ ImageFunEffect.bgMovieUpperBodyColor
			+ "_leftEye_" + processingVideoFrameSize + "_" + this.videoId + ".txt";
	private String bgNameBgMovieNoseRectangleMapFilePath = this.videoStorageFolderPath
			+ ImageFunEffect.bgMovieUpperBodyColor
			+ "_nose_" + processingVideoFrameSize + "_" + this.videoId + ".txt";
	private String bgNameBgMovieMouthRectangleMapFilePath = this.videoStorageFolderPath
			+ ImageFunEffect.bgMovieUpperBodyColor
			+ "_mouth_" + processingVideoFrameSize + "_" + this.videoId + ".txt";
	private String bgNameBgMovieMouthOpeningRectangleMapFilePath = this.videoStorageFolderPath
			+ ImageFunEffect.bgMovieUpperBodyColor
			+ "_mouthopening_" + processingVideoFrameSize + "_" + this.videoId
			+ ".txt";

	/**
	 * Frame counting starts at 1, not 0.
	 */
	AtomicInteger numberOfFramesCurrentBgVideoWasOn = new AtomicInteger(1);

	/**
	 * Copies a bottom-up BGR buffer (3 bytes per pixel, blue first, no row padding) into packed
	 * 0xRRGGBB ints with the alpha byte left at zero. inData needs at least 3*imgWidth*imgHeight
	 * bytes and outpix at least imgWidth*imgHeight entries.
	 */
	public void outdataBuffer(int imgWidth, int imgHeight, int[] outpix,
			byte[] inData) {

		boolean flip = true;

		int srcPtr = 0;
		int dstPtr = 0;
		int dstInc = 0;

		// start at the last row and move up, flipping the image vertically
		if (flip) {
			// After a row is written dstPtr has moved forward by imgWidth, so stepping back
			// 2*imgWidth lands on the start of the row above. For 352x288 it starts at 101024,
			// reaches 101376 after the row, and goes back to 100672, which is row 286.
			dstPtr = imgWidth * (imgHeight - 1);
			dstInc = -2 * imgWidth;
		}

		for (int y = 0; y < imgHeight; y++) {
			for (int x = 0; x < imgWidth; x++) {
				byte red = inData[srcPtr + 2];
				byte green = inData[srcPtr + 1];
				byte blue = inData[srcPtr];
				int pixel = ((red & 0xff) << 16) | ((green & 0xff) << 8)
						| ((blue & 0xff) << 0);
				outpix[dstPtr] = pixel;

				srcPtr += 3;
				dstPtr++;
			}
			dstPtr += dstInc;
		}
	}

	/**
	 * Returns only the path of the marker file. isVideoProcessed treats the existence of that file
	 * as "done". mkdir creates one level only and its result is ignored, so MEDIA_PATH/images must
	 * already exist.
	 */
	public String getVideoProcessingFilePath(String videoId, int startFrame,
			int endFrame) {

		File imagesFile = new File(MEDIA_PATH + "/images/" + videoId);

		if (!imagesFile.exists()) {
			imagesFile.mkdir();
		}

		imagesFile = new File(imagesFile.getAbsolutePath() + File.separatorChar
				+ "processing");

		if (!imagesFile.exists()) {
			imagesFile.mkdir();
		}

		String videoProcessingCompletedFilePath = imagesFile
				.getAbsolutePath()
				+ File.separatorChar
				+ "videoProcessingCompleted.txt";

		return videoProcessingCompletedFilePath;
	}

	public boolean isVideoProcessed(String videoId, int startFrame, int endFrame) {

		String videoProcessingCompletedFilePath = getVideoProcessingFilePath(
				videoId, startFrame, endFrame);

		return new File(videoProcessingCompletedFilePath).exists();
	}

	public String confirmVideoImagesAreExtracted(String ffmpegFilePath,
			String videoId, String videoFilePath) {

		File imagesFile = new File(MEDIA_PATH + "/images/" + videoId);

		if (!imagesFile.exists()) {
			imagesFile.mkdir();
		}

		imagesFile = new File(imagesFile.getAbsolutePath() + File.separatorChar
				+ processingVideoFrameSize);

		if (!imagesFile.exists()) {
			imagesFile.mkdir();
		}

		String imageExtractionCompletedFilePath = imagesFile.getAbsolutePath()
				+ File.separatorChar + "imageExtractionCompleted.txt";

		// The marker is written only after the extraction call returns, so a run that stops before
		// that point is extracted again on the next call. The folder path is returned in both
		// branches.
		if (!new File(imageExtractionCompletedFilePath).exists()) {
			MediaFileUtil.extractImagesFromFile(ffmpegFilePath, videoFilePath,
					imagesFile.getAbsolutePath(), webCamVideoFrameWidth,
					webCamVideoFrameHeight);
			MediaFileUtil.writeToFile("complete".getBytes(),
					imageExtractionCompletedFilePath);
		} else {
			System.out.println("Image extraction was already completed for video "
					+ videoFilePath);
		}

		return imagesFile.getAbsolutePath();
	}

	public void loadRectangleMaps() {

		long startTimeMillis = System.currentTimeMillis();

		bgNameBgMovieAllFaceRectanglesMap = FileUtil
			.loadMap(bgNameBgMovieAllFaceRectanglesMapFilePath);
		System.out.println("Loaded all face rects map for frame "
			+ numberOfFramesCurrentBgVideoWasOn.intValue() + ": "
			+ bgNameBgMovieAllFaceRectanglesMap);

		bgNameBgMovieFaceRectangleMap = FileUtil
				.loadMap(bgNameBgMovieFaceRectangleMapFilePath);
		bgNameBgMovieRightEyeRectangleMap = FileUtil
				.loadMap(bgNameBgMovieRightEyeRectangleMapFilePath);
		bgNameBgMovieLeftEyeRectangleMap = FileUtil
				.loadMap(bgNameBgMovieLeftEyeRectangleMapFilePath);
		bgNameBgMovieNoseRectangleMap = FileUtil
				.loadMap(bgNameBgMovieNoseRectangleMapFilePath);

		bgNameBgMovieMouthRectangleMap = FileUtil
				.loadMap(bgNameBgMovieMouthRectangleMapFilePath);
		// The mouth-opening map must be loaded before the average and maximum are taken from it.
		bgNameBgMovieMouthOpeningRectangleMap = FileUtil
				.loadMap(bgNameBgMovieMouthOpeningRectangleMapFilePath);
		averageMouthOpeningHeight = getAverageHeight(bgNameBgMovieMouthOpeningRectangleMap);
		maxMouthOpeningHeight = getMaxHeight(bgNameBgMovieMouthOpeningRectangleMap);

		double elapsedSecondes = (System.currentTimeMillis() - startTimeMillis) / (double) 1000;
		System.out.println("Loaded rectangle maps in " + elapsedSecondes
				       + " seconds");
	}

	public String getCurrentWebStreamImagesFolderPath() {
		return currentWebStreamImagesFolderPath;
	}

	public void setCurrentWebStreamImagesFolderPath(
			String currentWebStreamImagesFolderPath) {
		this.currentWebStreamImagesFolderPath = currentWebStreamImagesFolderPath;
	}

	public boolean isEnlargeLeftEye() {
		return enlargeLeftEye;
	}

	public boolean isEnlargeRightEye() {
		return enlargeRightEye;
	}

	public void setEnlargeLeftEye(boolean enlargeLeftEye) {
		this.enlargeLeftEye = enlargeLeftEye;
	}

	public void setEnlargeRightEye(boolean enlargeRightEye) {
		this.enlargeRightEye = enlargeRightEye;
	}

	/**
	 * Resets both stop-after-first-hit flags to false. Callers that set extra flags after calling
	 * this keep them, because this method only ever sets the flags it lists.
	 */
	public void setSharedFlagsBetweenBgMovieFacialExpressionChanges() {

		detectWebCamFace = true;
		detectWebCamFaceProfile = true;
		detectWebCamFacialFeatures = true;

		detectBgMovieFace = true;
		detectBgMovieFaceProfile = true;
		detectBgMovieFacialFeatures = true;

		prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = false;
		stopConvertingWebCamImageToJavaImageAfterFirstHit = false;
		colorEdgeDiffToHighlightJustFacialFeatures = true;

		saveWebCamFace = true;
		saveBgMovieFace = true;
		saveEditedImage = true;
	}

	public void setFlagsForEnlargingEyes() {

		detectBgMovieFace = true;
		detectBgMovieFaceProfile = true;
		detectBgMovieFacialFeatures = true;
		enlargeLeftEye = true;
		enlargeRightEye = true;
		saveEditedImage = true;
	}

	public void setFlagsForDrawingBorderAroundDetectedFacialFeatures() {
		detectBgMovieFace = true;
		detectBgMovieFaceProfile = true;
		detectBgMovieFacialFeatures = true;
		drawBorderAroundDetectedRectangles = true;
		drawBorderAroundFace = true;
		drawBorderAroundLeftEye = true;
		drawBorderAroundMouth = true;
		drawBorderAroundNose = true;
		drawBorderAroundRightEye = true;
		saveEditedImage = true;
	}

	public void setFlagsForDetectingBgMovieEyeBros() {

		setDetectEyeBros(true);
		setColorEdgeDiffToHighlightJustFacialFeatures(true);
		setSaveBgMovieFace(true);
	}

	public void setFlagsForAllowingBgMovieEyeBrosToMove() {

		wiggleBgMovieFaceEyeBrows = true;
	}

	public void setFlagsForDetectingEyeBros() {

		setSharedFlagsBetweenBgMovieFacialExpressionChanges();
		detectEyeBros = true;
	}

	public void setFlagsForDrawingWebCamFaceOnTopBgMovieFace() {

		setSharedFlagsBetweenBgMovieFacialExpressionChanges();
		drawWebCamFaceOnTopOfBgMovie = true;
	}

	public void setFlagsForShowingBgMoviePart2() {

		saveEditedImage = false;

		detectWebCamFace = true;
		detectWebCamFacialFeatures = true;
		detectWebCamFaceProfile = true;

		detectBgMovieFace = false;
		detectBgMovieFaceProfile = false;
		detectBgMovieFacialFeatures = false;

		detectWebCamMotion = true;

		prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = false;
		stopConvertingWebCamImageToJavaImageAfterFirstHit = false;
		confirmSelectedFace = true;
	}

	public void setFlagsForShowingBgMovie() {

		detectWebCamFace = true;
		detectWebCamFaceProfile = true;
		detectWebCamFacialFeatures = true;

		detectBgMovieFace = true;
		detectBgMovieFaceProfile = true;
		detectBgMovieFacialFeatures = true;

		// Unlike the shared setup, this turns both stop-after-first-hit flags on.
		prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = true;
		stopConvertingWebCamImageToJavaImageAfterFirstHit = true;
	}

	/**
	 * Turns off every detection, save and border flag and turns on all skip-if-not-in-map flags.
	 * It then stops the webcam read thread as its last step.
	 */
	public void setFlagsForFastProcessingOfBgMovie() {

		processingNewVideo = false;

		prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = true;
		stopConvertingWebCamImageToJavaImageAfterFirstHit = true;

		setDetectWebCamFace(false);
		setDetectWebCamFaceProfile(false);
		setDetectWebCamFacialFeatures(false);
		detectWebCamMotion = false;
		setSaveWebCamFace(false);

		setDetectBgMovieFace(false);
		setDetectBgMovieFaceProfile(false);
		setDetectBgMovieFacialFeatures(false);
		detectBgMovieMotion = false;
		detectIfBgMovieFaceMouthIsOpened = false;
		setSaveBgMovieFace(false);
		setDetectEyeBros(false);
		setDrawWebCamFaceOnTopOfBgMovie(false);

		saveLeftEye = false;
		saveRightEye = false;
		saveNose = false;
		saveMouth = false;
		saveBgMovieSmile = false;

		drawBorderAroundDetectedRectangles = false;
		drawBorderAroundFace = false;
		drawBorderAroundLeftEye = false;
		drawBorderAroundRightEye = false;
		drawBorderAroundNose = false;
		drawBorderAroundMouth = false;
		drawBorderAroundUpperBody = false;

		skipBgMovieFaceAndFaceFeaturesDetectionIfRespectiveRectMapIsNotSavedInMap = true;
		skipDetectingBgFaceRectIfNotSavedInMap = true;
		skipDetectingBgLeftEyeRectIfNotSavedInMap = true;
		skipDetectingBgRightEyeRectIfNotSavedInMap = true;
		skipDetectingBgNoseRectIfNotSavedInMap = true;
		skipDetectingBgMouthRectIfNotSavedInMap = true;
		skipDetectingBgMouthOpeningRectIfNotSavedInMap = true;

		setColorEdgeDiffToHighlightJustFacialFeatures(false);

		saveEditedImage = false;

		clientGui.stopWebCamReadThread();
	}

	/**
	 * Keys must be decimal longs, or Long.parseLong throws NumberFormatException. An empty map
	 * returns Long.MIN_VALUE.
	 */
	public long getHeighestFrameCompleted(Map<String, String> map) {

		long highestFrameNum = Long.MIN_VALUE;

		for (Map.Entry<String, String> entry : map.entrySet()) {

			long currentLong = Long.parseLong(entry.getKey());
			if (currentLong > highestFrameNum) {
				highestFrameNum = currentLong;
			}
		}

		return highestFrameNum;
	}

	/**
	 * An empty map, or one with no height above 0, gives 0.
	 */
	public int getMaxHeight(Map<String, String> bgNameBgMovieMouthOpeningRectangleMap) {

		int maxHeight = 0;

		for (Map.Entry<String, String> entry : bgNameBgMovieMouthOpeningRectangleMap
				.entrySet()) {

			Rect curRect = parseRect(entry.getValue());

			if (curRect.height > maxHeight)
				maxHeight = curRect.height;
		}

		return maxHeight;
	}

	public int getAverageHeight(Map<String, String> bgNameBgMovieMouthOpeningRectangleMap) {

		int average = 0;
		int numOfRects = 0;

		for (Map.Entry<String, String> entry : bgNameBgMovieMouthOpeningRectangleMap
				.entrySet()) {

			Rect curRect = parseRect(entry.getValue());

			average += curRect.height;
			numOfRects++;
		}

		// Heights 10, 11 and 12 give round(33 / 3.0) = 11. An empty map gives 0/0.0f = NaN, which
		// Math.round turns into 0. The int sum can overflow on very large totals.
		average = Math.round(average / (float) numOfRects);
		return average;
	}

}
