/*
 * Wraps OpenCV cascade detection in a JMF video effect. process turns each incoming buffer into a
 * BufferedImage, re-encodes it as JPEG, passes it to processImage and swaps the edited result into
 * the output buffer. processImage finds a face in the live frame and loads the background movie
 * frame numbered by numberOfFramesCurrentBgVideoWasOn. It takes face and feature rectangles from
 * static per-frame maps, and detects and appends them to text files when an entry is missing.
 * Flags, set directly or through the preset methods, and GUI check boxes choose which borders and
 * parody overlays are drawn. processVideo replays extracted frame files through processImage to
 * fill those caches before playback.
 */
package com.quaviro.media.effects;
import com.quaviro.common.file.FileUtil;
import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.media.processing.ColorUtils;
import com.quaviro.media.processing.DetectFaceDemo;
import com.quaviro.ui.ClientGui;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Effect;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;
import javax.media.util.ImageToBuffer;
import javax.swing.ImageIcon;

import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Video effect that finds faces and facial features in web cam and background movie frames,
 * draws borders and parody overlays on them, and caches the detected rectangles.
 *
 * JMF Effect that passes each video frame through a JPEG round trip and processImage, then hands
 * the result on as the output buffer.
 */
public class ImageFunEffect implements  Effect {

	/**
	 * Frame number that processImage restarts from in two cases: when the counter passes
	 * endFrameNum, and when loading or detecting on the background frame throws. Each restart
	 * wraps this value in a new AtomicInteger rather than setting the old one, so a counter
	 * reference obtained earlier from the getter stops tracking. The setter changes only this
	 * start value and leaves the running counter alone.
	 */
	private int StartFrameNum = 1;
	/**
	 * Last background frame number processImage plays before wrapping back to StartFrameNum. The
	 * default of Integer.MAX_VALUE means there is no wrap in practice. processVideo sets it, for
	 * an existing video, to the number of extracted frame images, so playback loops over exactly
	 * the frame files on disk.
	 */
	private int endFrameNum = Integer.MAX_VALUE;
	/**
	 * Filled only by analyzeFacesPrimaryColors, under the single key "left" here and "right" in
	 * the next map. Each value is a LinkedHashSet, so a color name is recorded once and names keep
	 * the order in which they were first seen. The sets keep growing across calls and are never
	 * cleared in this class.
	 */
	private Map<String, Set<String>> leftPrimaryFaceColors = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> rightPrimaryFaceColors = new HashMap<String, Set<String>>();

	/**
	 * When true, processImage skips the whole face, feature and overlay section and only draws the
	 * background frame onto the output. The initializer of markWebCamMotion below also reads it,
	 * once, when the object is built.
	 */
	private boolean minimizeVideoProcessing = false;

	/**
	 * Set by processImage each time it writes the edited frame. The path is the web stream folder
	 * followed by the frame number and ".jpg", for example ".../images/57.jpg". It holds the path
	 * of the last frame written and keeps it when saving is later turned off.
	 */
	private String currentEditedImageFilePath = null;
	/**
	 * Latched to true by the first processImage call that sees showFaceOnlyEffect or
	 * turnOnFunImageEffect. The shown code only ever sets it to true, so turning both effects off
	 * later does not stop the face section from running on following frames.
	 */
	private boolean startProcessing = false;

	/**
	 * Last web cam detection result and its rectangles, kept between frames. When
	 * stopConvertingWebCamImageToJavaImageAfterFirstHit is on and the array is non-empty,
	 * processImage reuses these rectangles instead of running the classifiers again. processImage
	 * can also replace the array with the previous accepted rectangles or clear it to null.
	 */
	private MatOfRect webCamFaceMatrixOfRectangles = null;
	private Rect[] webCamFaceRects = null;

	/**
	 * detectWebCamFace and detectWebCamFaceProfile together decide whether processImage runs the
	 * frontal and profile classifiers on the live frame. detectWebCamFacialFeatures then searches
	 * each found face for eyes, nose and mouth. processImage turns all three off itself once a
	 * nose was found while both stop-after-first-hit flags are set.
	 */
	private boolean detectWebCamFace = false;
	private boolean detectWebCamFacialFeatures = false;
	private boolean detectWebCamFaceProfile = false;
	/**
	 * Enables the hand classifier on the live frame. processImage draws white borders around every
	 * hand rectangle it finds, over whichever image is being composited that frame.
	 */
	private boolean detectWebCamHand = false;
	/**
	 * Package-private switch read by processImage and the preset methods. With it on, a non-empty
	 * webCamFaceRects is reused, the web cam edge images are built only once, and the resize of
	 * the web cam face to the background face happens only once.
	 */
	boolean stopConvertingWebCamImageToJavaImageAfterFirstHit = false;
	// currrently selected background movie upperbody color, left, center, right; processVideo
	// prepares a new video's maps under "Center" only
	static String bgMovieUpperBodyColor = "Center";



	/**
	 * Must be true together with stopConvertingWebCamImageToJavaImageAfterFirstHit before
	 * processImage turns web cam detection off after a frame whose feature map contains a nose.
	 * With either flag false, web cam detection repeats on every frame.
	 */
	boolean prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = false;
	/**
	 * Field initializers run in textual order, so this reads minimizeVideoProcessing after it was
	 * set above and starts out true; moving this line above it would change nothing today but
	 * would silently ignore a changed default there.
	 */
	private boolean markWebCamMotion = !minimizeVideoProcessing;
	/**
	 * When on, processImage keeps a getRGB snapshot of each live frame and compares the next frame
	 * against it through ColorUtils. The changed pixels then drive motion marking and the
	 * motion-based face selection. Confirming a face selection turns this flag off again.
	 */
	private boolean detectWebCamMotion = false;
	private boolean detectSmile = false;
	private boolean detectWebCamEyeBros = false;


	/**
	 * Consulted only when the face map already has a rectangle for the frame, or live detection is
	 * skipped. The cached all-faces rectangles then get white borders, and for each face one JPEG
	 * of the face plus one JPEG per primary color are written to the web stream folder for
	 * inspection.
	 */
	private boolean diagnoseFaceRecognitionAlgorithm = false;
	/**
	 * Chooses whether cached all-faces rectangles are bordered in white on the background frame.
	 * Fresh detections are appended to the all-faces file instead and are not bordered in the same
	 * frame.
	 */
	private boolean drawBorderAroundAllFaceRectanglesFromCache = true;

	private boolean detectBgMovieFace = false;
	private boolean colorEdgeDiffToHighlightJustFacialFeatures = false;
	private boolean detectBgMovieFacialFeatures = false;
	/**
	 * Master value copied into the six per-feature border flags below when the object is built.
	 * Later writes to it do not reach them, so prepareToProcessVideo and the preset methods assign
	 * each per-feature flag explicitly after changing it.
	 */
	private boolean drawBorderAroundDetectedRectangles = false;

	private boolean drawBorderAroundFace = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundUpperBody = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundRightEye = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundLeftEye = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundNose = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundMouth = drawBorderAroundDetectedRectangles;
	/**
	 * Borders the eyebrow candidates found on the background face. It is separate from the master
	 * flag above and is changed only through its own getter and setter.
	 */
	private boolean drawBorderAroundEyeBros = false;


	/**
	 * Save flags decide which crops are written to disk as image files. The face flags here govern
	 * the web cam and background face crops; the eye, nose and mouth flags are passed straight
	 * into DetectFaceDemo.processFacialFeatures for both the web cam and background faces.
	 */
	private boolean saveWebCamFace = false;
	private boolean saveBgMovieFace = false;
	private boolean saveBgMovieSmile = false;
	private boolean saveBgMovieUpperBody = false;
	private boolean saveRightEye = false;
	private boolean saveLeftEye = false;
	private boolean saveNose = false;
	private boolean saveMouth = false;
	private boolean detectWebCamSmile = false;
	private boolean detectBgMovieFaceProfile = false;
	/**
	 * When on, the stored web cam face image is resized to the current background face rectangle.
	 * With stopConvertingWebCamImageToJavaImageAfterFirstHit on it switches itself off after the
	 * first resize, fixing the web cam face at the size of the first background face.
	 */
	private boolean resizeDetectedWebCamFace = false;

	/**
	 * Both eye flags, together with the GUI enlarge-eyes check box, are read before sunglasses are
	 * drawn over the background eyes. The right eye flag gates the actual drawing; the left one
	 * only reaches a branch that fetches a Graphics and draws nothing.
	 */
	private boolean enlargeLeftEye = true;
	private boolean enlargeRightEye = true;
	private boolean drawWebCamFaceOnTopOfBgMovie = false;

	/**
	 * The skip-flag initializers below copy its negation once, at construction. Assigning this
	 * flag later, as prepareToProcessVideo does, leaves the seven skip flags unchanged. While a
	 * skip flag is true, a frame with no cached rectangle for that item gets no live detection.
	 */
	private boolean processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap = false;
	boolean skipBgMovieFaceAndFaceFeaturesDetectionIfRespectiveRectMapIsNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgFaceRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgRightEyeRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgLeftEyeRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgNoseRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgMouthRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgMouthOpeningRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;



	/**
	 * Turns on the open-mouth analysis of the background face. A cached mouth-opening rectangle is
	 * measured, and otherwise one is searched below the nose and appended to the mouth-opening
	 * file when it passes the acceptance tests.
	 */
	private boolean detectIfBgMovieFaceMouthIsOpened = false;
	private boolean showOpenStatsMessage = false;
	private float ratioOfMaxOpenMouthHeightToFaceNoseHeight=0.6f;
	/**
	 * Running maximum of accepted mouth-opening heights across all processed frames, and the frame
	 * number where it occurred. The frame stays -1 until an opening is accepted, and nothing in
	 * this class resets either value between videos.
	 */
	private float currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace = 0f;
	private int imageWithBiggestMouthOpening = -1;

	/**
	 * Minimum run widths in pixels handed to DetectFaceDemo.detectClosestFacialFeatureRectangles
	 * when it scans the edge images for a mouth, an eyebrow or a pupil.
	 */
	private int minMouthWidthInPixels = 2;

	private int minEyeBrowWidthInPixels = 5;
	private int minEyePupilWidthInPixels = 1;

	private int minEyeWidthInPixels = 5;

	/**
	 * When on, processImage diffs each loaded background frame against the previous one and marks
	 * the changed pixels pink over the face composite. The first frame only stores the snapshot
	 * and reports no change.
	 */
	private boolean detectBgMovieMotion = false;

	/**
	 * Enables the eyebrow wiggle that redraws the background brows a few pixels higher.
	 * processImage also switches it on by itself whenever a web cam brow movement is counted.
	 */
	private boolean wiggleBgMovieFaceEyeBrows = false;
	/**
	 * Choose, per feature, which edge image the background scans use: the transparentized custom
	 * image, searched for white, or the Canny image, searched for black. The custom image is
	 * rebuilt only when the eyebrow or mouth flag is on, so the pupil choice relies on one of
	 * those being set.
	 */
	private boolean useBgMovieFaceJustFeaturesBICustomForEyeBros = false;
	private boolean useBgMovieFaceJustFeaturesBICustomForEyePupils = true;
	private boolean useBgMovieFaceJustFeaturesBICustomForMouth = false;

	private boolean paintFaceDevilishRed = true;



	/**
	 * The pupil search runs only inside the eyebrow block and starts below an eyebrow already
	 * placed in the feature map, so it needs detectEyeBros on as well.
	 */
	private boolean detectPupils = false;

	private boolean detectEyeBros = false;

	/**
	 * Overlay images are loaded through ImageIcon from paths relative to the working directory
	 * when the object is built. Only the gold and red crowns rotate through parodizeCrownImages;
	 * randomPicIndex stays -1 until a crown is first drawn or the index first advances.
	 */
	private Image goldCrown = new ImageIcon("images/goldCrown.png").getImage();
	private Image redCrown = new ImageIcon("images/redcrown.png").getImage();
	private Image whiteFlowerCrown = new ImageIcon("images/whiteflowercrown.png").getImage();
	private Image bigEye = new ImageIcon("images/eye.png").getImage();
	private Image thugMouth = new ImageIcon("images/thugmouth.png").getImage();
	private Image cigar = new ImageIcon("images/cigar.png").getImage();
	private Image sunglasses = new ImageIcon("images/sunglasses.png").getImage();
	private Image parodizeCrownImages[] = { goldCrown, redCrown };
	int randomPicIndex = -1;

	private int maxDiffBetweenXOfThisDetectedEyeBrowAndPreviousOne = 5;
	private int previousRectangleIndex = -1;
	private int previousWebCamRightEyeBrowRectangleX = -1;
	private int previousWebCamRightEyeBrowRectangleY = -1;
	private int previousWebCamLeftEyeBrowRectangleX = -1;
	private int previousWebCamLefttEyeBrowRectangleY = -1;


	/**
	 * Per-brow step count for the wiggle. The peak offset in a frame is this value times the
	 * number of brow rectangles, for example 5 × 2 = 10 pixels with two brows.
	 */
	private int maxNumOfEyeBrowMovements = 5;
	/**
	 * Wiggle state kept across frames: the current offset in pixels, the direction, the count of
	 * web cam brow movements detected and the count the background face has mimicked. processImage
	 * compares the two counts only to print progress.
	 */
	private int currentNumOfEyeBrowMovement;
	private boolean eyeBrowMovingUp = true;
	private int currentNumOfDetecteWebCamEyeBrowMovements = 0;
	/**
	 * Each counted web cam brow movement appends the moved rectangle here and "left" or "right" to
	 * the position list, so both lists grow together and stay the same length.
	 */
	private List<Rect> listOfWebCamEyeBroThatMoved = new ArrayList<Rect>();
	private List<String> positionListOfEyeBrosThatMoved = new ArrayList<String>();
	private int currentNUmOfWebCamEyeBrowMovementsMimicedByBgMovieFace = 0;
	/**
	 * A web cam brow counts as moved only when the vertical gap between the right and left brows
	 * is strictly greater than this minimum, so a gap of exactly 1 pixel is ignored.
	 */
	private int minYDiffBetweenWebCamEyeBrowFramesToBeConsidereEyeBrowMovement = 1;
	private int maxYDiffBetweenWebCamEyeBrowFramesToBeConsidereEyeBrowMovement = 10;








	/**
	 * Single ColorUtils instance used for motion diffs, primary color maps, MSE thresholds, edge
	 * images and recoloring throughout the frame pipeline.
	 */
	private  ColorUtils colorUtils = new ColorUtils();
	/**
	 * Upper-body color settings. prepareToProcessVideo overwrites the percentage with its
	 * argument, and processVideo always passes 10.
	 */
	int minBgMovieUpperBodyPixelPercentageMeetingColorThreshold = 45;

	int bgMovieUpperBodyColorThreshold = 3000;


	/**
	 * These match the allowed values of bgMovieUpperBodyColor, which becomes part of the rectangle
	 * map file names: the one a prepared video has maps for.
	 */
	static String[] uniqueFaceIds = { "Center" };

	/**
	 * Full-frame getRGB snapshots of the previous live and background frames. They are null until
	 * the first frame with motion detection on, and that first frame only stores the snapshot.
	 */
	private int previousWebCamImageSquares[] = null;
	private int previousBgMovieImageSqures[] = null;
	/**
	 * Color difference threshold passed to ColorUtils when marking changed pixels and when testing
	 * for motion inside a face. It is also the threshold handed to
	 * swapLightImageColorsWithTargetColor for the devil and open-mouth recoloring.
	 */
	private int colorChangeThreshold = 3000;
	private int minRectanglePercentOfColorChangedPixels = 1;

	/**
	 * Two-stage face selection by motion. The first frame with motion inside a cached face sets
	 * confirmSelectedFace; afterwards each frame with motion inside the face adds one to
	 * curFingerWiggleFrames, and reaching minFingerWiggleFramesToSelectFace (4) confirms the
	 * selection and resets both values.
	 */
	private boolean confirmSelectedFace = false;
	private int minFingerWiggleFramesToSelectFace = 4;
	private int curFingerWiggleFrames = 0;

	/**
	 * processImage and setFlagsForFastProcessingOfBgMovie call methods on this without null
	 * checks, so setClientGui must run before either is used.
	 */
	private ClientGui clientGui = null;
	static String bgMovieFaceColor = "Yellow";
	int minBgMovieFacePixelPercentageMeetingColorThreshold = 25;
	int bgMovieFaceColorThreshold = 3000;

	/**
	 * When true, processImage writes every finished frame to the web stream folder as
	 * "<frame>.jpg".
	 */
	private boolean saveEditedImage = true;

	/**
	 * A background smile is kept only when its top lies at or below this fraction of the face
	 * rectangle's height, measured from the face top.
	 */
	float ratioOfFaceHeightToDetectAppropriateSmileLocation = .5f;



	/**
	 * Per-face thresholds that ColorUtils computes from the face crop each time a custom edge
	 * image is built. Each stays -1 until its first computation.
	 */
	private int webCamFaceMSEThresholdDiffToTransparentizeNonBlackPixels = -1;
	private int bgMovieFaceMSEThresholdDiffToTransparentizeNonBlackPixels = -1;

	/**
	 * Grid square side in pixels that the motion grid starts with; changeSqSize replaces it when
	 * updateModel asks for another size.
	 */
	private static final int INITIAL_SQUARE_SIZE = 5;
	/**
	 * Index of the next image in the fun-effect sequence. processImage reads
	 * "<folder><index>.jpg", so the folder path must end with a separator and the images must be
	 * numbered from 0.
	 */
	AtomicInteger currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame = new AtomicInteger(0);
	final int NUM_OF_FRAMES_DECORATION_FRAME_MUST_STAY_ON = 1;
	/**
	 * Alternates between 0 and 1, so each image of the fun-effect sequence stays on screen for two
	 * frames before the index advances.
	 */
	AtomicInteger numberOfFramesCurrentDecorationImageFrameWasOn = new AtomicInteger(0);
	/**
	 * Stored only through its getter and setter; processImage does not read it.
	 */
	int numOfFramesForCurrentVideo = 0;
	/**
	 * Current background frame number, used as the cache map key and in every frame-specific file
	 * name. processImage increments it once per call while showFaceOnlyEffect is on and
	 * bgVideoImagePath is non-null. Several methods replace the whole AtomicInteger, so a
	 * reference taken from the getter can go stale.
	 */
	AtomicInteger numberOfFramesCurrentBgVideoWasOn = new AtomicInteger(1);

	/**
	 * Default video id. setVideoId replaces it and recomputes every path that was built from it.
	 */
	private String videoId = "kNZenoPC3Hs";
	/**
	 * processingVideoFrameSize is computed once, when the class loads, from these defaults as
	 * "352_288". Later writes to the width and height, which processVideo makes, do not change the
	 * folder and file names built from it.
	 */
	public static int webCamVideoFrameWidth = 352;
	public static int webCamVideoFrameHeight = 288;
	private static String webCamVideoFrameSize = webCamVideoFrameWidth + "_" + webCamVideoFrameHeight;
	private static String processingVideoFrameSize = webCamVideoFrameSize;
	/**
	 * processImage only tests this for null, as part of deciding whether to load background frames
	 * and advance the counter; the frames themselves are read from the local images folder.
	 */
	private String bgVideoImagePath = "http://media.example/images/" + videoId + "/" + processingVideoFrameSize;
	/**
	 * Makes processImage load the rectangle maps on its first call only; the flag is cleared right
	 * after.
	 */
	boolean firstFrame = true;


	/**
	 * Declares one accepted and one produced format: 24-bit RGB in byte arrays with a 3-byte pixel
	 * stride, red in byte 3, green in byte 2 and blue in byte 1 of each pixel, and flipped marked
	 * true. Size, frame rate and line stride are left open for negotiation.
	 */
	public ImageFunEffect() {
		inputFormats = new Format[] { new RGBFormat(null, -1, Format.byteArray, -1.0F, 24, 3, 2, 1, 3, -1, 1, -1) };
		outputFormats = new Format[] { new RGBFormat(null, -1, Format.byteArray, -1.0F, 24, 3, 2, 1, 3, -1, 1, -1) };


		try {
			// A temp file failure is only printed, leaving the static field as it was. Each new
			// instance creates another temp file and overwrites the shared static reference.
			tempCamImageFile = File.createTempFile("tempCamImage", "current");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// dfd is static, so every new instance replaces the DetectFaceDemo shared by all
		// instances. Each classifier loads its XML model from a file in the current working
		// directory, whatever directory the program was started in.
		dfd = new DetectFaceDemo();
		faceDetector = new CascadeClassifier(new File(".").getAbsolutePath() + File.separatorChar + "lbpcascade_frontalface.xml");  
		leftEyeDetector = new CascadeClassifier(new File(".").getAbsolutePath() + File.separatorChar + "haarcascade_mcs_lefteye.xml");  
		rightEyeDetector = new CascadeClassifier(new File(".").getAbsolutePath() + File.separatorChar + "haarcascade_mcs_righteye.xml");  
		noseDetector = new CascadeClassifier(new File(".").getAbsolutePath() + File.separatorChar + "haarcascade_mcs_nose.xml");  
		mouthDetector = new CascadeClassifier(new File(".").getAbsolutePath() + File.separatorChar + "haarcascade_mcs_mouth.xml");  
		smileDetector = new CascadeClassifier(new File(".").getAbsolutePath() + File.separatorChar + "smile.xml");  
		handDetector = new CascadeClassifier(new File(".").getAbsolutePath() + File.separatorChar + "hand.xml");  
		profileFaceDetector  = new CascadeClassifier(new File(".").getAbsolutePath() + File.separatorChar + "haarcascade_profileface.xml");  

		upperBodyDetector  = new CascadeClassifier(new File(".").getAbsolutePath() + File.separatorChar + "haarcascade_mcs_upperbody.xml");  
	}


	public Rect getBiggestRect(List<Rect> rects) {
		// Delegates to DetectFaceDemo, which picks the rectangle of greatest width from the list.
		return dfd.getRectangleWithBiggestWidth(rects);
	}

	// falls back to profile face detection when frontal detection yields nothing
	public Rect[] getFaceRectangles(String imageFilePath) {
		// The profile fallback runs only when dfd.start returns null for the frontal classifier; a
		// non-null matrix holding no rectangles comes back as an empty array. The result is null
		// only when both calls return null.
		Rect[] faceRects = null;
		MatOfRect faceMatrixOfRectangles = dfd.start(faceDetector, imageFilePath, "facedetect");
		if (faceMatrixOfRectangles != null){
			faceRects = faceMatrixOfRectangles.toArray();
		}else{
			faceMatrixOfRectangles = dfd.start(profileFaceDetector , imageFilePath, "profilefacedetect");
			if (faceMatrixOfRectangles != null){
				faceRects = faceMatrixOfRectangles.toArray();
			}
		}

		return faceRects;
	}
 
	/**
	 * Same byte layout as the formats built in the constructor.
	 */
	public static final Format supportedFormat[] = { new RGBFormat(null, -1, Format.byteArray, -1F, 24, 3, 2, 1, 3, -1,
			1, -1) };
	private Format inputFormat;
	private Format outputFormat;
	private Format inputFormats[];
	private Format outputFormats[];

	/**
	 * Motion grid state used by changeSqSize, averageInSquare, updateSquares and oldNewChange.
	 * Each frame is cut into sqSide squares, each square's average is kept in newImageSquares, and
	 * changedSquares holds the absolute change per square between consecutive frames.
	 */
	private int bwPixels[];
	private byte bwData[];

	private boolean visualize = true;
	private boolean serverActive = true;
	private boolean updateRequested;

	private int avg_ref_intensity;
	private int avg_img_intensity;

	private RGBFormat vfIn = null;

	/**
	 * Thresholds and colors that updateModel can replace; det_thresh starts at the second
	 * threshold, 30.
	 */
	private int threshs[] = { 20, 30, 40, 50 };
	private int det_thresh = threshs[1];// threshold
	private int colors[] = { 0xff0000, 0xff9900, 0xffff00, 0xffffff };
	private int newImageSquares[] = null;
	private int oldImageSquares[] = null;
	private int changedSquares[] = null;
	private int numberOfSquaresWide;
	private int numberOfSquaresHigh;
	private int numberOfSquares;
	private int sqSide = INITIAL_SQUARE_SIZE;
	private int sqArea = 0;
	private int sqWidthLeftover = 0;
	private int sqHeightLeftover = 0;
	private int pixelSpace = 0;
	/**
	 * The motion grid is sized for a 176 × 144 frame, not the 352 × 288 web cam size used
	 * elsewhere.
	 */
	private int imageWidth = 176;
	private int imageHeight = 144;
	private int imageArea = 0;

	private boolean processingNewVideo = false;


	/**
	 * Written by other threads through the setters and read by processImage on the media thread,
	 * hence volatile.
	 */
	private volatile boolean showFaceOnlyEffect = false;
	private volatile boolean turnOnFunImageEffect = false;
	private volatile int currentFunImageEffectImageCount = 0;
	private volatile String imageFunEffectFilePath = null;
	private volatile String imageFunEffectText = null;


	/**
	 * Static, so shared by all instances and overwritten by every constructor run.
	 */
	private static File tempCamImageFile = null;

	/**
	 * Package-private classifiers loaded in the constructor; dfd.start receives one of them
	 * together with an image or a path and a label.
	 */
	CascadeClassifier faceDetector= null;  
	CascadeClassifier smileDetector  = null;  
	CascadeClassifier leftEyeDetector  = null;  
	CascadeClassifier rightEyeDetector  = null;  
	CascadeClassifier noseDetector  = null;  
	CascadeClassifier mouthDetector  = null;  
	CascadeClassifier handDetector  = null;  
	CascadeClassifier profileFaceDetector  = null;  
	CascadeClassifier upperBodyDetector = null;

	private Rect previousWebCamFaceRect = null;

	private Rect previousWebCamFaceMouthRect = null;
	/**
	 * Last web cam face rectangles and face crop from a frame whose face passed the feature check.
	 * processImage falls back to them when the current frame's faces all fail that check.
	 */
	Rect[] previousWebCamFaceRects = null;
	BufferedImage previousWebCamFaceBI = null;

	/**
	 * previousWebCamFaceJustFeaturesBI is the web cam Canny image, read back from disk. With the
	 * stop-after-first-hit flag on it is built once and then kept for the rest of the run.
	 */
	private Rect previousWebCamFaceMouthBI = null;

	private BufferedImage previousWebCamFaceJustFeaturesBI = null;
	private  BufferedImage previousWebCamFaceJustFeaturesBICustom = null;

	/**
	 * Tuning values handed to detectClosestFacialFeatureRectangles for eyebrows, pupils and
	 * mouths: how many consecutive columns may break the expected y, and how far y may differ for
	 * the closest column.
	 */
	int eyeBroMaxSequentialXWithAnomolyYDiff = 2;
	int eyePupilMaxSequentialXWithAnomolyYDiff = 0;
	int mouthMaxSequentialXWithAnomolyYDiff = 4;

	/**
	 * Edge images of the current background face, rebuilt every frame while
	 * colorEdgeDiffToHighlightJustFacialFeatures is on. The custom one is rebuilt only when the
	 * eyebrow or mouth custom flag is on, so otherwise it keeps an older frame's image.
	 */
	private BufferedImage bgMovieFaceJustFeaturesBICustom = null;
	private BufferedImage bgMovieFaceJustFeaturesBI = null;



	/**
	 * A newly picked background face lying more than this many pixels below the previous one is
	 * treated as a jump.
	 */
	int maxBgMovieFaceYDiffFromPreviousBgMovieFaceY = 5;
	int eyeBroMaxDiffBetweenYsForClosestX = 5;
	int eyePupilMaxDiffBetweenYsForClosestX = 10;
	int mouthMaxDiffBetweenYsForClosestX = 10;



	/**
	 * Computed from the mouth-opening map by loadRectangleMaps. An opening at least 1.5 times the
	 * average height triggers the face recoloring.
	 */
	int maxMouthOpeningHeight = -1;
	int averageMouthOpeningHeight = -1;

	/**
	 * Background face rectangle, nose crop and dominant face color from the last frame that had a
	 * face. They feed the color fallback and the nose fallback on later frames.
	 */
	private Rect previousBgMovieFaceRect = null;

	private BufferedImage previousBgMovieFaceNoseBI = null;

	private ColorUtils.ColorName previousBgMovieFaceRectPrimaryColor = null;

	/**
	 * How many keys of the primary color map getMaxMSEFromPrimaryColorNamesMap looks at. The
	 * threshold below is recomputed from it on every color fallback check.
	 */
	private int numOfPrimaryColorsToGetMaxMSEFor = 4;

	private int maxPrimaryColorMSEBetweenPreviousAndCurrentVideoFrameThreshold = 3000;

	private static DetectFaceDemo dfd = null;

	private  ConcurrentHashMap<String, Integer> colorInstancesMap = new ConcurrentHashMap<String, Integer>();

	private static ConcurrentHashMap<String, Image> bgNameImageMap = new ConcurrentHashMap<String, Image>();

	/**
	 * Static per-frame caches shared by all instances. Keys are frame numbers as strings and
	 * values are "x:y:width:height"; the all-faces map holds every face of a frame joined by ";".
	 * Feature rectangles are relative to the face crop. loadRectangleMaps replaces every map from
	 * its file.
	 */
	private static Map< String, String> bgNameBgMovieAllFaceRectanglesMap = new HashMap<String, String>();
	private static Map< String, String> bgNameBgMovieFaceRectangleMap = new HashMap<String, String>();
	private static Map< String, String> bgNameBgMovieRightEyeRectangleMap = new HashMap<String, String>();
	private static Map< String, String> bgNameBgMovieLeftEyeRectangleMap = new HashMap<String, String>();
	private static Map< String, String> bgNameBgMovieNoseRectangleMap = new HashMap<String, String>();
	private static Map< String, String> bgNameBgMovieMouthRectangleMap = new HashMap<String, String>();
	private  static Map< String, String> bgNameBgMovieMouthOpeningRectangleMap = new HashMap<String, String>();

	/**
	 * Built from the defaults when the object is created. setVideoId rebuilds all of these paths
	 * with the new id and the bgMovieUpperBodyColor current at that moment.
	 */
	private String videoStorageFolderPath = MEDIA_PATH + "/storage/" + videoId + "/";
	private String bgNameBgMovieAllFaceRectanglesMapFilePath = videoStorageFolderPath + "allFaceRectangles_" + processingVideoFrameSize + "_" + videoId + ".txt";
	/**
	 * bgMovieUpperBodyColor is static but read only here, when an instance is built. With "Center"
	 * the right eye file is named like "Center_rightEye_352_288_" plus videoId plus ".txt". A later
	 * color change affects only instances created after it.
	 */
	private String bgNameBgMovieFaceRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieRightEyeRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "rightEye" + "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieLeftEyeRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "leftEye" + "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieNoseRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "nose" + "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieMouthRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "mouth" + "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieMouthOpeningRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "mouthopening" + "_" + processingVideoFrameSize + "_" + videoId + ".txt";




	/**
	 * Root media folder under the user's Documents folder; the static block below creates it
	 * together with its images and storage subfolders.
	 */
	public  static final String MEDIA_PATH =  System.getProperty("user.home") + File.separatorChar + "Documents" + File.separatorChar + "media" ;

	/**
	 * Ends with "/", and file names are appended directly without a separator, giving names like
	 * ".../images/57webcamface.jpg".
	 */
	private String  currentWebStreamImagesFolderPath = MEDIA_PATH + "/images/";

	/**
	 * processVideo reads the ffmpeg path from clientGui into a local of the same name rather than
	 * from this field.
	 */
	private String  ffmpegFilePath = null;

	// create the media folders if missing and load the OpenCV native library
	static {
		// File.mkdir creates one level only and its result is ignored, so these folders appear
		// only when the user's Documents folder already exists. The block runs once when the class
		// loads, before any constructor, so MediaFileUtil.loadOpenCVLib has completed before
		// classifiers are built.
		File media = new File(MEDIA_PATH);
		if (!media.exists()) {
			media.mkdir();
		}
		File mediaVideoImagesFolder = new File(MEDIA_PATH + File.separatorChar + "images");
		if (!mediaVideoImagesFolder.exists()) {
			mediaVideoImagesFolder.mkdir();
		}
		File mediaStorageFolder = new File(MEDIA_PATH + File.separatorChar + "storage");
		if (!mediaStorageFolder.exists()) {
			mediaStorageFolder.mkdir();
		}
		MediaFileUtil.loadOpenCVLib();
	}

    
    /**
     * Runs the left-eye classifier on an image file and returns its rectangles, or null when
     * dfd.start returns null. The right eye, nose and mouth methods below follow the same pattern
     * with their own classifiers and labels.
     */
    public Rect[] getLeftEyeRectangles(String imageFilePath){
        
        Rect[] rects = null;
         
        MatOfRect rectanglesMatrix = dfd.start(leftEyeDetector, imageFilePath, "leftEyeDetect");
        
        if(rectanglesMatrix != null){
            rects = rectanglesMatrix.toArray();
        }
        
        return rects;
    }
    
    public Rect[] getRightEyeRectangles(String imageFilePath){
        
        Rect[] rects = null;
        
        MatOfRect rectanglesMatrix = dfd.start(rightEyeDetector, imageFilePath, "rightEyeDetect");
        
        if(rectanglesMatrix != null){
            rects = rectanglesMatrix.toArray();
        }
        
        return rects;        
    }

    public Rect[] getNoseRectangles(String imageFilePath){

        Rect[] rects = null;

        MatOfRect rectanglesMatrix = dfd.start(noseDetector, imageFilePath, "noseDetect");
        
        if(rectanglesMatrix != null){
            rects = rectanglesMatrix.toArray();
        }
        
        return rects;        
    }

    public Rect[] getMouthRectangles(String imageFilePath){
        
        Rect[] rects = null;
        
        MatOfRect rectanglesMatrix = dfd.start(mouthDetector, imageFilePath, "mouthDetect");
        
        if(rectanglesMatrix != null){
            rects = rectanglesMatrix.toArray();
        }
        
        return rects;        
    }

    /**
     * Draws onto origImage itself and returns that same object. Worked numbers for the lift: y 50
     * and height 80 give 50 − round(8.0) = 42; y 5 with height 80 gives −3, which is clamped to 0,
     * so an overlay at the top edge starts at row 0. The x position is the rectangle's own.
     */
    public BufferedImage swapOriginalSubImageInRectangleWithImage(BufferedImage origImage, Rect rect, Image image){

        Graphics g = origImage.getGraphics();
        
        //stretch the image to fit the face's size
        BufferedImage resizedImage = MediaFileUtil.resize(image, rect.width, rect.height);
        
        //draw on original image, shifted up by a tenth of the face height
        int moreReasonalbeSwappingImageYToFitOnFaceRight = 
                (int)(rect.y - Math.round(rect.height * 0.10));
         
        int theSwappingImageY = 
         (moreReasonalbeSwappingImageYToFitOnFaceRight < 0) ? 
                 0 : moreReasonalbeSwappingImageYToFitOnFaceRight;
         
        g.drawImage(resizedImage, rect.x, theSwappingImageY, null);
        
        return origImage;        
    }
 
    /**
     * Detects faces in the file at imageFilePath and returns the widest one, or null when
     * detection returns nothing.
     */
    public Rect getFaceRect(String imageFilePath, BufferedImage origImage){

        Rect[] faceRects = getFaceRectangles(imageFilePath);      
        
        Rect rect = null;

        if(faceRects != null){
            
            // pick the widest face rectangle
            rect = dfd.getRectangleWithBiggestWidth(
                    Arrays.asList(faceRects)); 
        }
        
        return rect;
    } 
    
    /**
     * Detection reads the image file at filePath while drawing goes onto origImage, so both must
     * show the same picture. Any failure while drawing is printed and the image is returned as it
     * stood.
     */
    public BufferedImage swapFacesWithImage(String filePath, 
            BufferedImage origImage, 
            Image image){
        //swap faces in original image with face from image

        Rect[] faceRects = getFaceRectangles(filePath);
       
        if(faceRects != null){
            
            // pick the widest face rectangle
            Rect rect = dfd.getRectangleWithBiggestWidth(
                    Arrays.asList(faceRects));
            
            try{
                if(rect != null){
                    origImage = swapOriginalSubImageInRectangleWithImage(
                            origImage, rect, image);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
        return origImage;
    }
    
    /**
     * Same as above for a rectangle the caller already has; a null rectangle returns origImage
     * untouched.
     */
    public BufferedImage swapFacesWithImage(Rect rect, String filePath, 
            BufferedImage origImage, 
            Image image){
        
        try{
            if(rect != null){
                origImage = swapOriginalSubImageInRectangleWithImage(origImage, rect, image);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return origImage;
    }
    
    //map used to hold background movie face rectangle data
    public static Map<String, String> getBgNameBgMovieFaceRectangleMap(){
        // Returns the shared static map itself, so callers see and change the live cache. The
        // setter replaces it for every instance until the next loadRectangleMaps replaces it
        // again.
        return bgNameBgMovieFaceRectangleMap;
    }

    public static void setBgNameBgMovieFaceRectangleMap(Map<String, String> aBgNameBgMovieFaceRectangleMap){
        bgNameBgMovieFaceRectangleMap = aBgNameBgMovieFaceRectangleMap;
    } 

    public String getFfmpegFilePath() {
        return ffmpegFilePath;
    }

    public void setFfmpegFilePath(String ffmpegFilePath) {
        this.ffmpegFilePath = ffmpegFilePath;
    }

    /**
     * Return the supported input formats.
     */
    public Format[] getSupportedInputFormats() {
        // Returns the internal array itself, not a copy.
        return inputFormats;
    }

    /**
     * For each input format, return its corresponding output format.
     */
    @Override
    public Format[] getSupportedOutputFormats(Format input) {

        // A null input asks for every possible output. Otherwise the template output is
        // intersected with the input: the template's byte layout wins and the input supplies size,
        // frame rate and lengths. An input that matches no supported input gets an empty array.
        if (input == null) {
            return outputFormats;
        }

        // Make sure we can handle the input format.
        if (matches(input, inputFormats) == null) {
            return new Format[0];
        }

        return new Format[] {outputFormats[0].intersects(input)};
    }

    /**
     * Set the input format.
     */
    public Format setInputFormat(Format input) {
        // Accepted without any check; JMF gets the same format back.
        inputFormat = input;
        return input;
    }

    /**
     * Set the output format.
     */
    public Format setOutputFormat(Format output) {

        // Example: for 352 × 288 the data length is raised to at least 352 × 288 × 3 = 304128
        // bytes and the line stride to at least 1056. In the intersection the template's data
        // type, masks, pixel stride and flipped value win, while size, data length, frame rate and
        // stride come from the values computed here. A null size gives null.
        if (output == null || matches(output, outputFormats) == null) {
            return null;
        }

        RGBFormat incoming = (RGBFormat) output;

        Dimension size = incoming.getSize();
        int maxDataLength = incoming.getMaxDataLength();
        int lineStride = incoming.getLineStride();
        float frameRate = incoming.getFrameRate();
        int flipped = incoming.getFlipped();

        if (size == null) {
            return null;
        }
        if (maxDataLength < size.width * size.height * 3) {
            maxDataLength = size.width * size.height * 3;
        }
        if (lineStride < size.width * 3) {
            lineStride = size.width * 3;
        }

        if (flipped != Format.FALSE) {
            flipped = Format.FALSE;
        }

        outputFormat = outputFormats[0].intersects(
                                new RGBFormat(size, maxDataLength, null, frameRate,
                                    -1, -1, -1, -1, -1, lineStride, -1, -1));

        return outputFormat;
    }

    public int getNumOfFramesForCurrentVideo(){
        return numOfFramesForCurrentVideo;
    }

    public void setNumOfFramesForCurrentVideo(int aNumOfFramesForCurrentVideo){
        // Stored only; processImage does not read it.
        numOfFramesForCurrentVideo = aNumOfFramesForCurrentVideo;
    }
    
    public int getEndFrameNum() {
        // processImage compares the counter against this at the start of each call.
        return endFrameNum;
    }

    public void setEndFrameNum(int anEndFrameNum) {
        endFrameNum = anEndFrameNum;
    }
    
    /**
     * Applies the flag set for preparing or replaying a background video and restarts the frame
     * counter at startingFrameImageNum in a new AtomicInteger. It writes the static
     * bgMovieUpperBodyColor and uniqueFaceIds, which change the file names built by every later
     * setVideoId on any instance. A new video runs live detection and records every rectangle; an
     * existing one relies on the cached maps. Flags not named here keep their values.
     */
    public void prepareToProcessVideo(boolean newVideo, String bgMovieUpperBodyColor, 
            int minBgMovieUpperBodyPixelPercentageMeetingColorThreshold, 
            int startingFrameImageNum, 
            String [] uniqueFaceIds, boolean fastNewVideoProcessing){
        //if fastNewVideoProcessing then don't create extra images like eye-brows, mouth etc.
        
        numberOfFramesCurrentBgVideoWasOn = new AtomicInteger(startingFrameImageNum);

        // Face-only mode makes processImage read background frames from disk and advance the
        // counter on each call.
        showFaceOnlyEffect = true;
        
        this.minBgMovieUpperBodyPixelPercentageMeetingColorThreshold = 
                minBgMovieUpperBodyPixelPercentageMeetingColorThreshold;
        
        detectWebCamFace = true;
        detectWebCamFaceProfile = true;
        detectWebCamFacialFeatures = true;
        
        detectWebCamSmile = false;
        
        // processImage switches detectSmile off as soon as a frame has a cached mouth; this is
        // where it is turned back on for the next run.
        detectSmile = true;
        
        detectBgMovieFace = true;
        detectBgMovieFaceProfile = true;
        detectBgMovieFacialFeatures = true;
        
        detectIfBgMovieFaceMouthIsOpened = false;
        
        detectEyeBros = false;
        detectPupils = false;

        drawWebCamFaceOnTopOfBgMovie = false;

        // The parameter shadows the static field, so the class name is needed to reach it.
        ImageFunEffect.bgMovieUpperBodyColor = bgMovieUpperBodyColor;
        ImageFunEffect.uniqueFaceIds = uniqueFaceIds;
        
        if(newVideo){
            processingNewVideo = true;
            showOpenStatsMessage = true;
            
            // Both flags true: after the first web cam frame with a nose, web cam detection stops
            // and that face is reused for the rest of the run.
            prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = true;
            stopConvertingWebCamImageToJavaImageAfterFirstHit = true;

            this.colorEdgeDiffToHighlightJustFacialFeatures = true;    
                        
            saveWebCamFace = true;
            
            saveBgMovieFace = true;

            // Fast mode writes neither the edited frames nor the feature crops, leaving only the
            // rectangle text files and the face crops.
            if(fastNewVideoProcessing){
                //set all the face features to false so they dont get saved to the file system
                
                saveEditedImage = false;
                
                saveRightEye = false;
                saveLeftEye = false;
                saveNose = false;
                saveMouth = false;
                saveBgMovieSmile = false; //save the detected smile in a (temp) .jpg file on the file system
    
            }else{
                
                saveEditedImage = true;
                
                saveRightEye = true; 
                saveLeftEye = true; 
                saveNose = true; 
                saveMouth = true; 
                saveBgMovieSmile = true; //save the detected smile in a (temp) .jpg file on the file system

            }    
        
            //skip detection of all face features if the memory map does not return the 
            //respective rectangle for a given face frame number
            skipBgMovieFaceAndFaceFeaturesDetectionIfRespectiveRectMapIsNotSavedInMap = false;       
            
            skipDetectingBgFaceRectIfNotSavedInMap = false;
            skipDetectingBgLeftEyeRectIfNotSavedInMap = false; 
            skipDetectingBgMouthRectIfNotSavedInMap = false; 
            skipDetectingBgMouthOpeningRectIfNotSavedInMap = false; 
            skipDetectingBgNoseRectIfNotSavedInMap = false; 
            skipDetectingBgRightEyeRectIfNotSavedInMap = false; 

            // Borders are switched on only for the slow path; in fast mode the border flags keep
            // whatever values they had before.
            if(!fastNewVideoProcessing){
               this.drawBorderAroundDetectedRectangles = true;
               
               this.drawBorderAroundFace = drawBorderAroundDetectedRectangles;

               this.drawBorderAroundUpperBody = drawBorderAroundDetectedRectangles; 

               this.drawBorderAroundRightEye = drawBorderAroundDetectedRectangles; 
               this.drawBorderAroundLeftEye = drawBorderAroundDetectedRectangles; 
               this.drawBorderAroundNose = drawBorderAroundDetectedRectangles; 
               this.drawBorderAroundMouth = drawBorderAroundDetectedRectangles; 
                            
                // Only this field changes here; the skip flags that were derived from it at
                // construction keep the values set just above.
                processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap = true;
            }
        }else{
            // Replay of an existing video: frames missing from a map get no detection, the face
            // crops are not written, and only the edited frame is saved.
            processingNewVideo = false;
            showOpenStatsMessage = false;

            processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap = false;
            
            //skip detection of all face features if the memory map does not return the 
            //respective rectangle for a given face frame number
            skipBgMovieFaceAndFaceFeaturesDetectionIfRespectiveRectMapIsNotSavedInMap = true;       
        
            skipDetectingBgFaceRectIfNotSavedInMap = true;
            
            skipDetectingBgLeftEyeRectIfNotSavedInMap = true; 
            
            skipDetectingBgMouthRectIfNotSavedInMap = true; 
            
            skipDetectingBgMouthOpeningRectIfNotSavedInMap = true; 

            skipDetectingBgNoseRectIfNotSavedInMap = true; 

            skipDetectingBgRightEyeRectIfNotSavedInMap = true; 

            saveEditedImage = true;

            saveWebCamFace = false;
            
            saveBgMovieFace = false;
        }
    }
        
    /**
     * Parses "x:y:width:height", for example "10:20:30:40" into Rect(10, 20, 30, 40). Null or
     * empty input gives null. Fewer than four parts throws ArrayIndexOutOfBoundsException, a
     * non-number throws NumberFormatException, and extra parts are ignored.
     */
    public Rect parseRect(String valuesOfRectFromMap){

        Rect rect = null;
                
        if(valuesOfRectFromMap != null && valuesOfRectFromMap.length() > 0){
            String valuesOfRectFromMapArray[] = valuesOfRectFromMap.split(":");
                                    
            rect = new Rect(Integer.valueOf(valuesOfRectFromMapArray[0]), 
                    Integer.valueOf(valuesOfRectFromMapArray[1]), 
                    Integer.valueOf(valuesOfRectFromMapArray[2]), 
                    Integer.valueOf(valuesOfRectFromMapArray[3]));
        }
        
        return rect;
    }

    /**
     * Parses several rectangles joined by ";", for example "1:2:3:4;5:6:7:8" into two rectangles.
     * Null or empty input gives an empty array, never null; a malformed part throws as in
     * parseRect and no partial result is returned.
     */
    public Rect[] parseRects(String valuesOfRectsFromMapAsString){
        
        List<Rect> rects = new ArrayList<>();
        
        if(valuesOfRectsFromMapAsString != null && valuesOfRectsFromMapAsString.length() > 0){
            String valuesOfRectsFromMap[] = valuesOfRectsFromMapAsString.split(";");
        
            for(String valuesOfRectFromMap :valuesOfRectsFromMap){
                
                if(valuesOfRectFromMap != null){
                    String valuesOfRectFromMapArray[] = valuesOfRectFromMap.split(":");

                    Rect rect = new Rect(Integer.valueOf(valuesOfRectFromMapArray[0]), 
                            Integer.valueOf(valuesOfRectFromMapArray[1]), 
                            Integer.valueOf(valuesOfRectFromMapArray[2]), 
                            Integer.valueOf(valuesOfRectFromMapArray[3]));

                    rects.add(rect);
                }
            }
        }

        return rects.toArray(new Rect[rects.size()]);
         
    }
    
    /**
     * 
     * @param multipleTargetFacialFeatureRectanglePossibilities
     * @param facialFeatureRectangleMap
     * @param rightEyeRect Rect for rightEye (to the left on the screen)
     * @param leftEyeRect Rect for leftEye (to the right on the screen)
     * @param symmetricFacialFeatureToSearchFor
     * @return true if there is enough symmeric facial features and false otherwise.
     */
    public boolean tryToFindTheSymmetricalRightAndLeftFacialFeaturesRectanglesFromMultipleTargetRectanglePossibilities(
            List<Rect> multipleTargetFacialFeatureRectanglePossibilities,
            Map<String, Rect> facialFeatureRectangleMap,
            Rect rightEyeRect,
            Rect leftEyeRect,
            String symmetricFacialFeatureToSearchFor){

        // For each eye given, picks the candidate whose center is nearest that eye's center, then
        // keeps the pair only if it sits on the correct sides of the nose's horizontal middle;
        // both eyes may pick the same candidate. The map must already hold "nose", otherwise
        // nothing is stored and false returns. Kept rectangles are stored as "right" or "left"
        // plus the feature name exactly as passed, so "EyeBro" gives "rightEyeBro". Names are
        // compared ignoring case.
        boolean rightAndLeftSymmetricFeatureAreWithinANoseOfEachOther = false;
        
        Rect rightEyeFeatureRectangle = null;
                
        Rect leftEyeFeatureRectangle = null;
        
        if(rightEyeRect != null){
            //candidate closest to the right eye's midpoint
            int rightEyeXMidPoint = Math.round(
                    rightEyeRect.x + rightEyeRect.width / 2F);
            
            int rightEyeYMidPoint = Math.round(
                    rightEyeRect.y + rightEyeRect.height / 2F);
            
            rightEyeFeatureRectangle = dfd.getRectangleClosestToMidpoint(
                    rightEyeXMidPoint, rightEyeYMidPoint, 
                    multipleTargetFacialFeatureRectanglePossibilities);                                    
        }

        if(leftEyeRect != null){
            //candidate closest to the left eye's midpoint
            int leftEyeXMidPoint = Math.round(
                    leftEyeRect.x + leftEyeRect.width / 2F);
            
            int leftEyeYMidPoint = Math.round(
                    leftEyeRect.y + leftEyeRect.height / 2F);
            
            leftEyeFeatureRectangle = dfd.getRectangleClosestToMidpoint(
                    leftEyeXMidPoint, leftEyeYMidPoint, 
                    multipleTargetFacialFeatureRectanglePossibilities);                                    
        }

        if(rightEyeFeatureRectangle != null && leftEyeFeatureRectangle != null && 
                facialFeatureRectangleMap != null){
        
            if(facialFeatureRectangleMap.get("nose") != null){     
                int noseXMidPoint =
                        Math.round(facialFeatureRectangleMap.get("nose").x + 
                        facialFeatureRectangleMap.get("nose").width / 2F);
    
                // Eyebrow pair example: a nose at x 40 with width 20 has its middle at 50. A right
                // brow at x 25, width 20, ends at 45, left of 50; a left brow at x 55 lies right
                // of 50 and before 25 + 20 + 20 = 65, so the pair is kept. Pupils need the same
                // sides of the nose and both tops above the nose top.
                if(("eyeBro".equalsIgnoreCase(symmetricFacialFeatureToSearchFor) &&
                        leftEyeFeatureRectangle.x < rightEyeFeatureRectangle.x + 
                        rightEyeFeatureRectangle.width + rightEyeFeatureRectangle.width 
                        && rightEyeFeatureRectangle.x + 
                        rightEyeFeatureRectangle.width < noseXMidPoint && //eye on left of nose in middle
                        leftEyeFeatureRectangle.x > noseXMidPoint)//left eye on right side of nose
                            || ("pupil".equalsIgnoreCase(symmetricFacialFeatureToSearchFor) &&
                            rightEyeFeatureRectangle.x + 
                            rightEyeFeatureRectangle.width < noseXMidPoint && //eye on left of nose in middle
                            leftEyeFeatureRectangle.x > noseXMidPoint &&
                            rightEyeFeatureRectangle.y < facialFeatureRectangleMap.get("nose").y &&
                            leftEyeFeatureRectangle.y < facialFeatureRectangleMap.get("nose").y)){
                    rightAndLeftSymmetricFeatureAreWithinANoseOfEachOther = true;
                    
                    facialFeatureRectangleMap.put("right" + symmetricFacialFeatureToSearchFor, rightEyeFeatureRectangle);
                    facialFeatureRectangleMap.put("left" + symmetricFacialFeatureToSearchFor, leftEyeFeatureRectangle);
                }
            }
        }else if(rightEyeFeatureRectangle != null  && 
                facialFeatureRectangleMap != null){

            if(facialFeatureRectangleMap.get("nose") != null){     
                int noseXMidPoint =
                        Math.round(facialFeatureRectangleMap.get("nose").x + 
                        facialFeatureRectangleMap.get("nose").width / 2F);

                if(("eyeBro".equalsIgnoreCase(symmetricFacialFeatureToSearchFor) &&
                        rightEyeFeatureRectangle.x + 
                        rightEyeFeatureRectangle.width < noseXMidPoint) //eye on left of nose in middle
                            || 
                            ("pupil".equalsIgnoreCase(symmetricFacialFeatureToSearchFor) &&
                            rightEyeFeatureRectangle.x + 
                            rightEyeFeatureRectangle.width < noseXMidPoint && //eye on left of nose in middle
                            rightEyeFeatureRectangle.y < facialFeatureRectangleMap.get("nose").y)){
                    rightAndLeftSymmetricFeatureAreWithinANoseOfEachOther = true;

                    facialFeatureRectangleMap.put("right" + symmetricFacialFeatureToSearchFor, rightEyeFeatureRectangle);
                }
            }
        }else if(leftEyeFeatureRectangle != null  && 
                facialFeatureRectangleMap != null){
            if(facialFeatureRectangleMap.get("nose") != null){     
                int noseXMidPoint =
                        Math.round(facialFeatureRectangleMap.get("nose").x + 
                        facialFeatureRectangleMap.get("nose").width / 2F);

                if(("eyeBro".equalsIgnoreCase(symmetricFacialFeatureToSearchFor) &&
                        leftEyeFeatureRectangle.x > noseXMidPoint) //left eye on right side of nose
                            || ("pupil".equalsIgnoreCase(symmetricFacialFeatureToSearchFor) &&
                            leftEyeFeatureRectangle.x > noseXMidPoint &&
                            leftEyeFeatureRectangle.y < facialFeatureRectangleMap.get("nose").y)){
                    rightAndLeftSymmetricFeatureAreWithinANoseOfEachOther = true;
                    facialFeatureRectangleMap.put("left" + symmetricFacialFeatureToSearchFor,leftEyeFeatureRectangle);
                }
            }
        }
        
        return rightAndLeftSymmetricFeatureAreWithinANoseOfEachOther;
    }

	/**
	 * Unpacks 3-byte pixels stored blue, green, red into 0xRRGGBB ints and turns the picture
	 * upside down. inData needs width × height × 3 bytes with no row padding, and outpix needs
	 * width × height entries.
	 */
	public void outdataBuffer(int imgWidth, int imgHeight, int[] outpix,
			byte[] inData) {

		boolean flip = true;

		int srcPtr = 0;
		int dstPtr = 0;
		int dstInc = 0;

		// start at the last row and move up, flipping the image vertically
		if (flip) {
			// Writing starts at the last row. After each row dstPtr has moved one row forward, so
			// subtracting two rows lands on the row above. For width 4 and height 3 the rows go to
			// offsets 8, 4 and 0.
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
	 * The start and end frames are not part of the path, so one marker file covers the whole video
	 * whatever range was processed. The video and processing folders are created one level at a
	 * time; the images folder above them is made by the static block.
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

		return imagesFile
				.getAbsolutePath()
				+ File.separatorChar
				+ "videoProcessingCompleted.txt";
	}

	/**
	 * True when the completion marker written by processVideo exists.
	 */
	public boolean isVideoProcessed(String videoId, int startFrame, int endFrame) {

		String videoProcessingCompletedFilePath = getVideoProcessingFilePath(
				videoId, startFrame, endFrame);

		return new File(videoProcessingCompletedFilePath).exists();
	}

	/**
	 * Makes sure a video's frames exist as image files under MEDIA_PATH/images/<videoId>/<frame
	 * size> and returns that folder. A marker file written after extraction makes later calls skip
	 * ffmpeg. The marker shares the folder with the frames, which is why processVideo takes one
	 * less than the folder's entry count.
	 */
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

	/**
	 * Replaces every static rectangle map with the content of its file at the current paths, then
	 * derives the mouth-opening average and maximum. The paths come from setVideoId, so call that
	 * first when the video or face id changes. The new maps take effect for all instances at once.
	 */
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
		bgNameBgMovieMouthOpeningRectangleMap = FileUtil
				.loadMap(bgNameBgMovieMouthOpeningRectangleMapFilePath);
		// An empty mouth-opening map gives both an average and a maximum of 0.
		averageMouthOpeningHeight = getAverageHeight(bgNameBgMovieMouthOpeningRectangleMap);
		maxMouthOpeningHeight = getMaxHeight(bgNameBgMovieMouthOpeningRectangleMap);

		double elapsedSecondes = (System.currentTimeMillis() - startTimeMillis) / 1000.0;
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
	 * Shared base for the facial expression presets: live and background detection on,
	 * stop-after-first-hit off so the web cam face is detected on every frame, edge images on, and
	 * face crops and edited frames saved.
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

	/**
	 * Each preset sets only the flags it names and leaves all others as they were, so the final
	 * state depends on which presets ran before.
	 */
	public void setFlagsForEnlargingEyes() {

		detectBgMovieFace = true;
		detectBgMovieFaceProfile = true;
		detectBgMovieFacialFeatures = true;
		enlargeLeftEye = true;
		enlargeRightEye = true;
		saveEditedImage = true;
	}

	/**
	 * Turns on every per-feature border except the upper body and eyebrow borders.
	 */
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

	/**
	 * Eyebrow detection also needs the edge images and the saved face crop, which is why the three
	 * flags are set together.
	 */
	public void setFlagsForDetectingBgMovieEyeBros() {

		setDetectEyeBros(true);
		setColorEdgeDiffToHighlightJustFacialFeatures(true);
		setSaveBgMovieFace(true);
	}

	public void setFlagsForAllowingBgMovieEyeBrosToMove() {

		wiggleBgMovieFaceEyeBrows = true;
	}

	/**
	 * Eyebrow detection layered on top of the shared base.
	 */
	public void setFlagsForDetectingEyeBros() {

		setSharedFlagsBetweenBgMovieFacialExpressionChanges();
		detectEyeBros = true;
	}

	/**
	 * Pastes the stored web cam face over the background face, on top of the shared base.
	 */
	public void setFlagsForDrawingWebCamFaceOnTopBgMovieFace() {

		setSharedFlagsBetweenBgMovieFacialExpressionChanges();
		drawWebCamFaceOnTopOfBgMovie = true;
	}

	/**
	 * Second viewing mode: background detection off so only cached rectangles are used, web cam
	 * motion on, and confirmSelectedFace already true, so motion inside a cached face counts
	 * toward the wiggle total from the first frame.
	 */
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

	/**
	 * Replay with detection on but the web cam face kept after its first hit.
	 */
	public void setFlagsForShowingBgMovie() {

		detectWebCamFace = true;
		detectWebCamFaceProfile = true;
		detectWebCamFacialFeatures = true;

		detectBgMovieFace = true;
		detectBgMovieFaceProfile = true;
		detectBgMovieFacialFeatures = true;

		prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = true;
		stopConvertingWebCamImageToJavaImageAfterFirstHit = true;
	}

	/**
	 * Turns off every detection, save and border flag so playback uses only the cached rectangles,
	 * and stops the GUI's web cam reader, so clientGui must be set first.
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
	 * Keys are parsed as numbers, so "3", "12" and "7" give 12, where comparing the strings would
	 * give "7". An empty map returns Long.MIN_VALUE, and a non-numeric key throws
	 * NumberFormatException.
	 */
	public long getHeighestFrameCompleted(Map<String, String> map) {

		long highestFrameNum = Long.MIN_VALUE;

		for (Map.Entry<String, String> entry : map.entrySet()) {

			long frameNum = Long.parseLong(entry.getKey());
			if (frameNum > highestFrameNum) {
				highestFrameNum = frameNum;
			}
		}

		return highestFrameNum;
	}

	/**
	 * An empty map gives 0. Each value must parse: a null or empty value makes parseRect return
	 * null and the height access then throws.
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

	/**
	 * Heights 10, 20 and 25 give 55 / 3 = 18.33, rounded to 18. For an empty map 0 / 0f is NaN,
	 * which Math.round turns into 0.
	 */
	public int getAverageHeight(Map<String, String> bgNameBgMovieMouthOpeningRectangleMap) {

		int heightSum = 0;
		int numOfRects = 0;

		for (Map.Entry<String, String> entry : bgNameBgMovieMouthOpeningRectangleMap
				.entrySet()) {

			Rect curRect = parseRect(entry.getValue());

			heightSum += curRect.height;
			numOfRects++;
		}

		return Math.round(heightSum / (float) numOfRects);
	}

    /**
     * Edits one frame in place and returns it. Order: wrap the frame counter, diff motion, load
     * caches on the first call, find the web cam face, load the background frame, pick the
     * background face and features from cache or detection, draw borders and overlays through sg,
     * run the fun-image sequence, save the frame and advance the counter. stopImage must be a
     * BufferedImage. Most failures are printed and leave the frame partly drawn.
     */
    public Image processImage(Image stopImage )
    {
        // Example: with endFrameNum 100, a counter of 101 restarts at StartFrameNum, held in a new
        // AtomicInteger that replaces the old one.
        if(numberOfFramesCurrentBgVideoWasOn.intValue() > endFrameNum){
            setNumberOfFramesCurrentBgVideoWasOn(new AtomicInteger(StartFrameNum));
        }
        Graphics   sg =null;
        boolean detectedFace = false;
        int[] webCamColorChangedPixels = null, bgMovieColorChangedPixels = null;

        if(showFaceOnlyEffect || turnOnFunImageEffect){
            startProcessing = true;
        }

        // The first frame with motion detection on only stores a snapshot, so changed pixels
        // appear from the second frame on.
        if(detectWebCamMotion){
            if(previousWebCamImageSquares==null){
                previousWebCamImageSquares = ((BufferedImage)stopImage).getRGB(0,  0, stopImage.getWidth(null), stopImage.getHeight(null), null, 0, stopImage.getWidth(null));
            }else{
                webCamColorChangedPixels = colorUtils.getColorChangedPixels((BufferedImage)stopImage, previousWebCamImageSquares);
                previousWebCamImageSquares = ((BufferedImage)stopImage).getRGB(0,  0, stopImage.getWidth(null), stopImage.getHeight(null), null, 0, stopImage.getWidth(null));
            }
        }
        // Runs once per instance. For a replay, each per-feature skip flag is forced on when its
        // loaded map has entries; no flag is turned off here.
        if(firstFrame ){
            try {
                loadRectangleMaps();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(skipBgMovieFaceAndFaceFeaturesDetectionIfRespectiveRectMapIsNotSavedInMap){
                if(bgNameBgMovieFaceRectangleMap.size() >0){
                    skipDetectingBgFaceRectIfNotSavedInMap = true;
                }if(bgNameBgMovieRightEyeRectangleMap.size() >0){
                    skipDetectingBgRightEyeRectIfNotSavedInMap = true;
                }if(bgNameBgMovieLeftEyeRectangleMap.size() >0){
                    skipDetectingBgLeftEyeRectIfNotSavedInMap = true;
                }if(bgNameBgMovieNoseRectangleMap.size() >0){
                    skipDetectingBgNoseRectIfNotSavedInMap = true;
                }if(bgNameBgMovieMouthRectangleMap.size() >0){
                    skipDetectingBgMouthRectIfNotSavedInMap = true;
                }if(bgNameBgMovieMouthOpeningRectangleMap.size() >0){
                    skipDetectingBgMouthOpeningRectIfNotSavedInMap = true;
                }
            }
            firstFrame = false;
        }
        // A null frame skips all work, and null is returned.
        if(stopImage!=null){
            try {
                if(startProcessing){
                    String valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap=null, valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap=null, valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap=null,
                            valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap=null, valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap=null, valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap=null;
                    MatOfRect webCamMatrixOfHandRectangles = null;
                    Rect webCamHandRects[] = null;
                    boolean convertedStopImageToRGBBI = false;
                    // Frame-numbered path where the web cam face crop is written, so the
                    // path-based classifiers and imread can read it back.
                    String webCamFaceImagePath =  currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"webcamface.jpg";
                    Map<String, Rect > webCamFacialFeatureRectangleMap = null;

                    if(detectWebCamFace || detectWebCamFaceProfile ){
                        try {
                            convertedStopImageToRGBBI = false;
                            // Reuse needs the stop-after-first-hit flag and a non-empty previous
                            // result. Otherwise the frontal classifier runs on the frame, and the
                            // profile classifier only when the frontal one finds no face.
                            if(stopConvertingWebCamImageToJavaImageAfterFirstHit && webCamFaceRects!=null && webCamFaceRects.length!= 0){
                                System.out.println("Using previously detected web cam face "+webCamFaceRects);
                            }else{
                                webCamFaceMatrixOfRectangles = dfd.start(faceDetector, (BufferedImage)stopImage, "wella", "webCamFace");
                                webCamFaceRects = webCamFaceMatrixOfRectangles.toArray();
                                if(detectWebCamFaceProfile && (webCamFaceRects == null || webCamFaceRects.length == 0)){
                                    webCamFaceMatrixOfRectangles = dfd.start(profileFaceDetector, (BufferedImage)stopImage, "wella", "webCamFaceProfile");
                                    webCamFaceRects = webCamFaceMatrixOfRectangles.toArray();
                                }
                                // A fresh map is made only when detection runs; on reuse it stays
                                // null, and later code reads null as no web cam features this
                                // frame.
                                webCamFacialFeatureRectangleMap = new HashMap<String, Rect>();
                                if(detectWebCamFacialFeatures){
                                    boolean foundFace = false;
                                    BufferedImage curPreviousWebCamFaceBI = null;
                                    if(webCamFaceRects!=null){
                                        for ( Rect curPreviousWebCamFaceRect: webCamFaceRects) {
                                            // Trims a face that reaches past the bottom: in a
                                            // 288-pixel frame, y 250 and height 60 become height
                                            // 38. A negative y is moved to 0 only when the bottom
                                            // fits. The rectangle is changed in place inside
                                            // webCamFaceRects.
                                            if((curPreviousWebCamFaceRect.y + curPreviousWebCamFaceRect.height) > stopImage.getHeight(null)){
                                                curPreviousWebCamFaceRect.height = stopImage.getHeight(null) - curPreviousWebCamFaceRect.y;
                                            }else if(curPreviousWebCamFaceRect.y <0){
                                                curPreviousWebCamFaceRect.y = 0;
                                            }
                                            // The crop is copied and written to disk because
                                            // processFacialFeatures takes both the image and its
                                            // path; the four false arguments mean no feature
                                            // detection is skipped for the web cam face.
                                            curPreviousWebCamFaceBI = MediaFileUtil.copyImage( ((BufferedImage)stopImage).getSubimage( curPreviousWebCamFaceRect.x, curPreviousWebCamFaceRect.y, curPreviousWebCamFaceRect.width,  curPreviousWebCamFaceRect.height));
                                            ImageIO.write(curPreviousWebCamFaceBI, "jpg", new File(webCamFaceImagePath));
                                            webCamFacialFeatureRectangleMap = dfd.processFacialFeatures(curPreviousWebCamFaceBI, curPreviousWebCamFaceRect, webCamFaceImagePath, rightEyeDetector, leftEyeDetector, noseDetector, mouthDetector, false, false, false, false, saveRightEye, saveLeftEye, saveNose, saveMouth);
                                            // A face is accepted when its features include a mouth
                                            // or nose and at least one eye; the first accepted
                                            // face ends the loop.
                                            if(((webCamFacialFeatureRectangleMap!=null && (webCamFacialFeatureRectangleMap.get("mouth")!=null || webCamFacialFeatureRectangleMap.get("nose")!=null) && (webCamFacialFeatureRectangleMap.get("leftEye")!=null  || webCamFacialFeatureRectangleMap.get("rightEye")!=null)))){
                                                foundFace = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Without an accepted face, the previous accepted rectangles
                                    // come back, and the previous crop is rewritten to this
                                    // frame's path so the Canny step, which reads that path, still
                                    // finds a face.
                                    if(foundFace){
                                        previousWebCamFaceRects = webCamFaceRects;
                                        previousWebCamFaceBI = curPreviousWebCamFaceBI;
                                    }else{
                                        webCamFaceRects = previousWebCamFaceRects;
                                        if(previousWebCamFaceBI!=null){
                                            ImageIO.write(previousWebCamFaceBI, "jpg", new File(webCamFaceImagePath));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(detectWebCamHand){
                        // convertedStopImageToRGBBI is always false by now, so this JPEG round
                        // trip runs whenever hand detection is on. It replaces stopImage, so sg
                        // below draws onto the decoded copy, and that copy is what gets returned.
                        if(!convertedStopImageToRGBBI){
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            ImageIO.write((BufferedImage) stopImage, "jpg", baos);
                            stopImage = ImageIO.read(new ByteArrayInputStream(baos.toByteArray()));

                        }
                        webCamMatrixOfHandRectangles = dfd.start(handDetector, (BufferedImage)stopImage, "wella", "webCamHand");
                        if(webCamMatrixOfHandRectangles != null){
                            webCamHandRects = webCamMatrixOfHandRectangles.toArray();
                        }
                    }
                    // sg draws onto the output frame; the background image and every overlay reach
                    // the output through it.
                    sg = stopImage.getGraphics();
                    Image bgImage = null;
                    MatOfRect bgMovieObjectMatrixOfRectangles = null;
                    Rect bgMovieFaceRects[] = null;
                    File bgImageFile = null;

                    // Background frames come from MEDIA_PATH/images/<videoId>/352_288/<frame>.jpg.
                    // A missing file is only reported, and bgImage stays null.
                    if(showFaceOnlyEffect && bgVideoImagePath!=null ){
                        try {
                            File imagesFile = new File( MEDIA_PATH+"/images/"+videoId );
                            if(!imagesFile.exists()){
                                imagesFile.mkdir();
                            }

                            imagesFile = new File( imagesFile.getAbsolutePath() + File.separatorChar + processingVideoFrameSize);
                            if(!imagesFile.exists()){
                                imagesFile.mkdir();
                            }
                            bgImageFile = new File( imagesFile.getAbsolutePath()+"/"+numberOfFramesCurrentBgVideoWasOn+".jpg");
                            if(!bgImageFile.exists()){
                                System.out.println( bgImageFile.getAbsolutePath() + " doesn't exist");
                            }else{
                                bgImage = ImageIO.read(bgImageFile);
                            }
                            if(detectBgMovieMotion){
                                if(previousBgMovieImageSqures==null){
                                    previousBgMovieImageSqures = ((BufferedImage)bgImage).getRGB(0,  0, bgImage.getWidth(null), bgImage.getHeight(null), null, 0, bgImage.getWidth(null));
                                }else{
                                    bgMovieColorChangedPixels = colorUtils.getColorChangedPixels((BufferedImage)bgImage, previousBgMovieImageSqures);
                                    previousBgMovieImageSqures = ((BufferedImage)bgImage).getRGB(0,  0, bgImage.getWidth(null), bgImage.getHeight(null), null, 0, bgImage.getWidth(null));

                                }
                            }
                            if( detectBgMovieFace || detectBgMovieFaceProfile){
                                // The key is the frame number as text, for example "57".
                                valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieFaceRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                // No cached face for this frame and detection allowed: take every
                                // face from the all-faces cache, or detect them and record them.
                                if(valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap==null && !skipBgMovieFaceAndFaceFeaturesDetectionIfRespectiveRectMapIsNotSavedInMap){
                                    String valuesOfAllFaceRectanglesForThisFrame = bgNameBgMovieAllFaceRectanglesMap.get(numberOfFramesCurrentBgVideoWasOn.intValue()+"");
                                    if(valuesOfAllFaceRectanglesForThisFrame == null){
                                        // Frontal faces on the in-memory frame first, then profile
                                        // faces on the file only when frontal finds none.
                                        bgMovieObjectMatrixOfRectangles = dfd.start(faceDetector, (BufferedImage)bgImage, "facedetect", "bgMovieFace");
                                        bgMovieFaceRects = bgMovieObjectMatrixOfRectangles.toArray();
                                        if(bgMovieFaceRects == null || bgMovieFaceRects.length==0 ){
                                            bgMovieObjectMatrixOfRectangles = dfd.start(profileFaceDetector, bgImageFile.getAbsolutePath(), "facedetect");
                                            bgMovieFaceRects = bgMovieObjectMatrixOfRectangles.toArray();
                                        }
                                        System.out.println("Detected face rectangles for frame: "+ numberOfFramesCurrentBgVideoWasOn.intValue() + " live");
                                    }else{
                                        bgMovieFaceRects = parseRects(valuesOfAllFaceRectanglesForThisFrame);
                                        System.out.println("Got face rectangles for frame: "+ numberOfFramesCurrentBgVideoWasOn.intValue() + " from map cache");

                                    }
                                    // Faces are serialized as "x:y:w:h" joined by ";", for example
                                    // "10:20:50:50;200:30:48:48", the format parseRects reads
                                    // back.
                                    if( bgMovieFaceRects != null){
                                        StringBuilder bgMovieFaceRectsStringValuesBuilder = new StringBuilder();
                                        for (Rect rect : bgMovieFaceRects) {
                                            if(bgMovieFaceRectsStringValuesBuilder.length()>0){
                                                bgMovieFaceRectsStringValuesBuilder.append(";");
                                            }
                                            bgMovieFaceRectsStringValuesBuilder.append(rect.x+":"+rect.y+":"+rect.width+":"+rect.height);
                                        }
                                        if(valuesOfAllFaceRectanglesForThisFrame == null){

                                            // The map is updated before the size check, so the
                                            // first entry ever sees size 1 and gets no separator;
                                            // later entries are prefixed with ", ", giving a file
                                            // like "57=10:20:50:50, 58=...".
                                            bgNameBgMovieAllFaceRectanglesMap.put(numberOfFramesCurrentBgVideoWasOn.intValue()+"", bgMovieFaceRectsStringValuesBuilder.toString());
                                            String startOfEntry = ( bgNameBgMovieAllFaceRectanglesMap.size() > 1 ? ", " : "");
                                            long startTimeMillisForWritingAllFaceRectanglesMap = System.currentTimeMillis();
                                            FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + bgMovieFaceRectsStringValuesBuilder.toString(), bgNameBgMovieAllFaceRectanglesMapFilePath, true, false );
                                            double elapsedTimeInSeconds = (System.currentTimeMillis() - startTimeMillisForWritingAllFaceRectanglesMap)/1000.00;
                                            System.out.println("wrote all faces rectangle maps in "+elapsedTimeInSeconds+" seconds");
                                        }else if(drawBorderAroundAllFaceRectanglesFromCache){
                                            bgImage = dfd.drawBorderAroundRectangles( (BufferedImage)bgImage, bgMovieFaceRects, Color.WHITE);
                                            sg.drawImage(bgImage, 0, 0, null);
                                        }
                                    }
                                }else if(diagnoseFaceRecognitionAlgorithm ){
                                    // Diagnostic path, reached only when a face is cached for the
                                    // frame or live detection is skipped.
                                    String valuesOfAllFaceRectanglesForThisFrame = bgNameBgMovieAllFaceRectanglesMap.get(numberOfFramesCurrentBgVideoWasOn.intValue()+"");
                                    if(valuesOfAllFaceRectanglesForThisFrame != null){
                                        bgMovieFaceRects = parseRects(valuesOfAllFaceRectanglesForThisFrame);
                                        if(drawBorderAroundAllFaceRectanglesFromCache){
                                            for (Rect rect : bgMovieFaceRects ) {
                                                Map<Integer, Set<String>> facePrimaryColorsMap = colorUtils.justGetPrimaryColorMap((BufferedImage) bgImage, rect.x,  rect.y,  rect.width,  rect.height);
                                                System.out.println("Is a face");
                                                bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, rect, Color.WHITE );
                                                // Builds the file name from the color map's text by
                                                // dropping spaces, commas, pipes, braces and
                                                // brackets and turning "=" into "_": "{3=[Red,
                                                // Blue]}" becomes "3_RedBlue".
                                                String fileName = facePrimaryColorsMap.toString().replaceAll("[ |,{|}|\\[|\\]]*", "").replace("=", "_");
                                                BufferedImage faceSubImage = ((BufferedImage)bgImage).getSubimage(rect.x,  rect.y,  rect.width,  rect.height);
                                                long timestamp = System.currentTimeMillis();
                                                ImageIO.write(faceSubImage, "jpg", new File(currentWebStreamImagesFolderPath+"_"+timestamp+fileName+".jpg"));
                                                //One image for each primary color
                                                for (Map.Entry<Integer,Set<String>> entry : facePrimaryColorsMap.entrySet()) {
                                                    for (String color : entry.getValue()) {
                                                        // One extra JPEG per color name, keeping only that
                                                        // color's pixels of the face crop.
                                                        BufferedImage faceSubImageJustPrimaryColor = colorUtils.justGetImagePixelsWithTargetColor(faceSubImage, 0,  0,  rect.width,  rect.height
                                                                , colorUtils.getColorNameFromColorStringName(color));
                                                        ImageIO.write(faceSubImageJustPrimaryColor, "jpg", new File(currentWebStreamImagesFolderPath+"_"+color+timestamp+".jpg"));
                                                    }
                                                }

                                                sg.drawImage(bgImage, 0, 0, null);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while loading or detecting on the background frame
                            // restarts the counter at StartFrameNum.
                            numberOfFramesCurrentBgVideoWasOn = new AtomicInteger(StartFrameNum);
                        }
                    }else{
                        // Without face-only mode the live frame itself is what gets edited.
                        bgImage = stopImage;
                    }
                    if(webCamColorChangedPixels!=null && markWebCamMotion){
                        colorUtils.markColorChangedPixels((BufferedImage)bgImage, webCamColorChangedPixels,  Color.WHITE, colorChangeThreshold);
                        sg.drawImage(bgImage, 0, 0, null);
                    }
                    if(webCamHandRects!=null ){
                        bgImage = dfd.drawBorderAroundRectangles( (BufferedImage)bgImage, webCamHandRects, Color.WHITE);
                        sg.drawImage(bgImage, 0, 0, null);
                    }
                    if(webCamColorChangedPixels!=null){
                        boolean isMotionWithinBgMovieFace = false;
                        Rect faceRect = null;
                        // Each face id is tried in turn: setting the static color and calling
                        // setVideoId rebuilds the map paths, and loadRectangleMaps reloads them.
                        // The rectangle looked up is the one for the previous frame number. The
                        // loop stops at the first face containing motion.
                        for (String currentBgMovieUpperBodyColor : uniqueFaceIds) {
                            bgMovieUpperBodyColor = currentBgMovieUpperBodyColor;
                        	setVideoId(getVideoId());
                            loadRectangleMaps();
                            faceRect = parseRect(bgNameBgMovieFaceRectangleMap.get((numberOfFramesCurrentBgVideoWasOn.intValue()-1)+""));
                            if(faceRect!=null){
                                isMotionWithinBgMovieFace = colorUtils.isMotionWithinRectangleCoordinates((BufferedImage)bgImage, faceRect.x, faceRect.y, faceRect.width, faceRect.height, webCamColorChangedPixels, colorChangeThreshold, minRectanglePercentOfColorChangedPixels);
                                if(isMotionWithinBgMovieFace){
                                    break;
                                }
                            }
                        }
                        // Stage one draws an orange border around the first face with motion;
                        // stage two counts frames with motion inside it and, at 4, turns the face
                        // border on and motion detection off.
                        if(! confirmSelectedFace){
                            System.out.println("isMotionWithinBgMovieFace = "+isMotionWithinBgMovieFace);
                            if(isMotionWithinBgMovieFace){
                                confirmSelectedFace = true;
                                bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, faceRect, Color.ORANGE );
                                sg.drawImage(bgImage, 0, 0, null);
                            }
                        }else{
                            if(isMotionWithinBgMovieFace){
                                curFingerWiggleFrames++;
                            }
                            System.out.println("Finger wiggle frames count = "+curFingerWiggleFrames);
                            if(curFingerWiggleFrames >= minFingerWiggleFramesToSelectFace){
                                System.out.println("Face selection confirmed");
                                confirmSelectedFace = false;
                                curFingerWiggleFrames = 0;
                                drawBorderAroundFace= true;
                                detectWebCamMotion = false;
                            }
                        }
                    }
                    // A click in the GUI is checked against the cached faces once, then the point
                    // and the check box are both cleared.
                    if(clientGui.getSelectFace().isSelected() && clientGui.getSelectedFacePoint() != null){
                        boolean isPointWithinBgMovieFace = false;
                        Rect faceRect = null;
                        for (String currentBgMovieUpperBodyColor : uniqueFaceIds) {
                            bgMovieUpperBodyColor = currentBgMovieUpperBodyColor;
                        	setVideoId(getVideoId());
                            loadRectangleMaps();
                            faceRect = parseRect(bgNameBgMovieFaceRectangleMap.get((numberOfFramesCurrentBgVideoWasOn.intValue()-1)+""));
                            if(faceRect!=null){
                                isPointWithinBgMovieFace = colorUtils.isPointWithinRectangleCoordinates( faceRect.x, faceRect.y, faceRect.width, faceRect.height, clientGui.getSelectedFacePoint().x, clientGui.getSelectedFacePoint().y);
                                if(isPointWithinBgMovieFace ){
                                    break;
                                }
                            }
                        }
                        clientGui.setSelectedFacePoint(null);
                        clientGui.getSelectFace().setSelected(false);
                    }
                    if(!minimizeVideoProcessing){
                        Map<String, Rect > bgMovieFacialFeatureRectangleMap = null;
                        // Two mutually exclusive paths follow: one when the live frame has a web
                        // cam face, and one, in face-only mode, when it has none.
                        if(webCamFaceRects!=null && webCamFaceRects.length>0){
                            if(detectWebCamFace ){
                                detectedFace = true;
                                if(previousWebCamFaceRect!=null){
                                    previousWebCamFaceBI = deepCopy(previousWebCamFaceBI);
                                }
                                Rect webCamFaceSmileRect = null;
                                BufferedImage webCamFaceSmileBI = null;
                                try {
                                    // A nose this frame ends live web cam detection for later
                                    // frames, which then reuse webCamFaceRects; without a nose the
                                    // rectangles are cleared so the next frame detects again.
                                    if(prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit && stopConvertingWebCamImageToJavaImageAfterFirstHit){
                                        if(webCamFacialFeatureRectangleMap!=null && webCamFacialFeatureRectangleMap.get("nose")!=null){
                                            detectWebCamFace = false;
                                            detectWebCamFaceProfile = false;
                                            detectWebCamFacialFeatures = false;
                                        }else{
                                            webCamFaceRects = null;
                                        }
                                    }

                                    if(colorEdgeDiffToHighlightJustFacialFeatures ){
                                        boolean doColorEdgeDiff = false;
                                        // With stop-after-first-hit the web cam edge images are
                                        // built once, while none exists yet; otherwise they are
                                        // rebuilt on every frame with a face.
                                        if(stopConvertingWebCamImageToJavaImageAfterFirstHit){
                                            if(webCamFaceRects!=null && previousWebCamFaceJustFeaturesBI==null){
                                                doColorEdgeDiff = true;
                                            }else{
                                                doColorEdgeDiff = false;
                                            }
                                        }else if(webCamFaceRects!=null   ){
                                            doColorEdgeDiff = true;
                                        }
                                        if(doColorEdgeDiff){
                                            // Two edge images: a transparentized PNG built in
                                            // memory, and a Canny image that doCanny writes and
                                            // that is read back from disk.
                                            webCamFaceMSEThresholdDiffToTransparentizeNonBlackPixels =  colorUtils.calculateMSEThresholdDiffToTransparentizeNonBlackPixels(previousWebCamFaceBI);
                                            previousWebCamFaceJustFeaturesBICustom = colorUtils.transparentizeNonBlackImagePixels(previousWebCamFaceBI, webCamFaceMSEThresholdDiffToTransparentizeNonBlackPixels);
                                            String webCamFaceJustFeaturesCustomImagePath = currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"webcamfacejustfeaturescustom.png";
                                            File webCamFaceJustFeaturesCustomFile = new File(webCamFaceJustFeaturesCustomImagePath);
                                            ImageIO.write(previousWebCamFaceJustFeaturesBICustom, "png", webCamFaceJustFeaturesCustomFile);

                                            String webCamFaceJustFeaturesImagePath = currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"webcamfacejustfeatures.png";
                                            colorUtils.doCanny(Imgcodecs.imread(webCamFaceImagePath), webCamFaceJustFeaturesImagePath, previousWebCamFaceBI );
                                            previousWebCamFaceJustFeaturesBI = ImageIO.read(new File(webCamFaceJustFeaturesImagePath));
                                        }
                                    }
                                    // Runs only when both eyebrow flags are on and this frame
                                    // produced a web cam feature map; eyebrows are searched from
                                    // the left eye when found, otherwise from the right.
                                    if(detectEyeBros && detectWebCamEyeBros && webCamFacialFeatureRectangleMap != null){
                                        Rect webCamLeftEyeRect = webCamFacialFeatureRectangleMap.get("leftEye");
                                        Rect webCamRightEyeRect = webCamFacialFeatureRectangleMap.get("rightEye");
                                        List<Rect> webCamEyeBrowRectangles = null;
                                        if(webCamLeftEyeRect!=null && previousWebCamFaceJustFeaturesBI!=null){
                                            webCamEyeBrowRectangles =  dfd.detectClosestFacialFeatureRectangles(previousWebCamFaceJustFeaturesBI,  webCamLeftEyeRect, Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), 0, Color.YELLOW, minEyeBrowWidthInPixels, "eyeBro", eyeBroMaxSequentialXWithAnomolyYDiff, true, eyeBroMaxDiffBetweenYsForClosestX);
                                        }else if(webCamRightEyeRect!=null && previousWebCamFaceJustFeaturesBI!=null){
                                            webCamEyeBrowRectangles =  dfd.detectClosestFacialFeatureRectangles(previousWebCamFaceJustFeaturesBI,  webCamRightEyeRect, Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), 0, Color.YELLOW, minEyeBrowWidthInPixels, "eyeBro", eyeBroMaxSequentialXWithAnomolyYDiff, true, eyeBroMaxDiffBetweenYsForClosestX);
                                        }
                                        if(webCamEyeBrowRectangles!=null && webCamEyeBrowRectangles.size()>0){
                                            boolean rightAndLeftEyeBrowAreWithinANoseOfEachOther
                                            = tryToFindTheSymmetricalRightAndLeftFacialFeaturesRectanglesFromMultipleTargetRectanglePossibilities(webCamEyeBrowRectangles, webCamFacialFeatureRectangleMap, webCamRightEyeRect, webCamLeftEyeRect, "EyeBro");
                                            if(rightAndLeftEyeBrowAreWithinANoseOfEachOther){
                                                // The higher brow, with the smaller y, is taken as
                                                // the moved one: right y 30 and left y 34 give −4,
                                                // turned into 4, with the right brow moved. Equal
                                                // heights give 0 and count as no movement.
                                                int yDiffBetweenRightAndLeftEyeBrow = webCamFacialFeatureRectangleMap.get("rightEyeBro").y - webCamFacialFeatureRectangleMap.get("leftEyeBro").y;
                                                if(yDiffBetweenRightAndLeftEyeBrow<0){
                                                    yDiffBetweenRightAndLeftEyeBrow *= -1;
                                                    webCamFacialFeatureRectangleMap.put("movedEyeBro", webCamFacialFeatureRectangleMap.get("rightEyeBro"));
                                                }else{
                                                    webCamFacialFeatureRectangleMap.put("movedEyeBro", webCamFacialFeatureRectangleMap.get("leftEyeBro"));
                                                }
                                                if(yDiffBetweenRightAndLeftEyeBrow > 0){
                                                    // A counted movement also switches the background
                                                    // wiggle on and records which side moved.
                                                    if(yDiffBetweenRightAndLeftEyeBrow > minYDiffBetweenWebCamEyeBrowFramesToBeConsidereEyeBrowMovement){
                                                        System.out.println("Valid eye bro movement. yDiffBetweenRightAndLeftEyeBrow : "+yDiffBetweenRightAndLeftEyeBrow+" is within range of min: "+minYDiffBetweenWebCamEyeBrowFramesToBeConsidereEyeBrowMovement);
                                                        wiggleBgMovieFaceEyeBrows = true;
                                                        currentNumOfDetecteWebCamEyeBrowMovements++;
                                                        listOfWebCamEyeBroThatMoved.add(webCamFacialFeatureRectangleMap.get("movedEyeBro"));
                                                        Rect theMovedEyeBroRect = webCamFacialFeatureRectangleMap.get("movedEyeBro");
                                                        // The moved side is found by comparing its x with
                                                        // the left brow's x.
                                                        if(theMovedEyeBroRect.x == webCamFacialFeatureRectangleMap.get("leftEyeBro").x){
                                                            positionListOfEyeBrosThatMoved.add("left");
                                                            System.out.println("Web Cam Left eye bro moved");
                                                        }else{
                                                            positionListOfEyeBrosThatMoved.add("right");
                                                            System.out.println("Web Cam Right eye bro moved");
                                                        }
                                                    }else{
                                                        System.out.println("Not valid eye bro movement. webCamEyeBrowYPositionDiff : "+yDiffBetweenRightAndLeftEyeBrow+" is not within range of min: "+minYDiffBetweenWebCamEyeBrowFramesToBeConsidereEyeBrowMovement);
                                                    }
                                                }else{
                                                    System.out.println("Eye bro did not move.");
                                                }
                                            }
                                        }
                                        System.out.println("Frame "+numberOfFramesCurrentBgVideoWasOn+" # of web cam eye brow movements detected = "+currentNumOfDetecteWebCamEyeBrowMovements);
                                    }
                                    MatOfRect previousWebCamFaceSmileMatrixOfRectangles = null;
                                    if(detectWebCamSmile){
                                        previousWebCamFaceSmileMatrixOfRectangles = dfd.start(smileDetector, webCamFaceImagePath, "mysmiledetect");
                                        // The web cam smile is considered only after a background
                                        // face exists, and the lowest smile found is taken.
                                        if( previousBgMovieFaceRect!=null && previousWebCamFaceSmileMatrixOfRectangles!=null && previousWebCamFaceSmileMatrixOfRectangles.toList().size() >0){
                                            webCamFaceSmileRect = dfd.getRectangleWithMostSouthernY(previousWebCamFaceSmileMatrixOfRectangles);
                                            if(webCamFaceSmileRect!=null && dfd.isRectangleSouthOfMiddle(previousWebCamFaceBI, previousWebCamFaceRect, webCamFaceSmileRect)){
                                                int webCamFaceHeight = previousWebCamFaceBI.getHeight();
                                                // Rejects a smile whose middle lies in the upper two
                                                // thirds of the face crop: for a face 150 high the
                                                // limit is 100, so a smile at y 90 with height 30,
                                                // middle 105, is kept.
                                                int twoThirdsOfwebCamFaceHeight = Math.round(0.666f * webCamFaceHeight);
                                                double approximateMouthY = webCamFaceSmileRect.y + (webCamFaceSmileRect.height/2.00);
                                                if(approximateMouthY <= twoThirdsOfwebCamFaceHeight){
                                                    //too high in the face to be the mouth
                                                    webCamFaceSmileRect = null;
                                                }else{
                                                    webCamFaceSmileBI = previousWebCamFaceBI.getSubimage(webCamFaceSmileRect.x, webCamFaceSmileRect.y, webCamFaceSmileRect.width, webCamFaceSmileRect.height);
                                                    webCamFacialFeatureRectangleMap.put("smile", webCamFaceSmileRect);
                                                    ImageIO.write(webCamFaceSmileBI, "jpg", new File(currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"webcamfacesmile.jpg"));
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Without face-only mode the web cam feature borders are drawn over
                            // the live frame.
                            if(! showFaceOnlyEffect){
                                if(drawBorderAroundFace){
                                    bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, previousWebCamFaceRect, Color.WHITE );
                                }
                                if(drawBorderAroundRightEye){
                                    Rect rightEyeRect = (webCamFacialFeatureRectangleMap == null ? null : webCamFacialFeatureRectangleMap.get("rightEye"));
                                    if(rightEyeRect !=null ){
                                        // Feature rectangles are relative to the face crop; adding
                                        // the face origin turns them into frame coordinates,
                                        // changing the rectangle stored in the map.
                                        rightEyeRect.x = previousWebCamFaceRect.x + rightEyeRect.x;
                                        rightEyeRect.y = previousWebCamFaceRect.y + rightEyeRect.y;
                                        bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, rightEyeRect, Color.BLUE );
                                    }
                                }
                                if(drawBorderAroundLeftEye){
                                    Rect leftEyeRect = (webCamFacialFeatureRectangleMap == null ? null : webCamFacialFeatureRectangleMap.get("leftEye"));
                                    if(leftEyeRect !=null ){
                                        leftEyeRect.x = previousWebCamFaceRect.x + leftEyeRect.x;
                                        leftEyeRect.y = previousWebCamFaceRect.y + leftEyeRect.y;
                                        bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, leftEyeRect, Color.BLACK );
                                    }
                                }
                                if(drawBorderAroundNose){
                                    Rect noseRect = (webCamFacialFeatureRectangleMap == null ? null : webCamFacialFeatureRectangleMap.get("nose"));
                                    if(noseRect !=null ){
                                        noseRect.x = previousWebCamFaceRect.x + noseRect.x;
                                        noseRect.y = previousWebCamFaceRect.y + noseRect.y;
                                        Rect leftEyeRect = webCamFacialFeatureRectangleMap.get("leftEye");
                                        // A nose whose top is at or above an eye's top is not
                                        // bordered; the left eye is checked first, and the right
                                        // eye only when there is no left eye.
                                        boolean drawNoseBorder = true;
                                        if(leftEyeRect!=null){
                                            if(noseRect.y <= leftEyeRect.y){
                                                drawNoseBorder = false;
                                            }
                                        }else if(drawNoseBorder){
                                            Rect rightEyeRect = webCamFacialFeatureRectangleMap.get("rightEye");
                                            if(rightEyeRect != null){
                                                // The right-eye border above already moved it
                                                // into frame coordinates.
                                                if(!drawBorderAroundRightEye){
                                                    rightEyeRect.x = previousWebCamFaceRect.x + rightEyeRect.x;
                                                    rightEyeRect.y = previousWebCamFaceRect.y + rightEyeRect.y;
                                                }
                                                if(noseRect.y <= rightEyeRect.y){
                                                    drawNoseBorder = false;
                                                }
                                            }
                                        }
                                        if(drawNoseBorder){
                                            bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, noseRect, Color.YELLOW );
                                        }else{
                                            System.out.println("nose rect y is north of left or right eye y. Don't draw border around this nose rect as this is not a correct nose rectangle.");
                                        }
                                    }
                                }
                                if(drawBorderAroundMouth){
                                    Rect mouthRect = (webCamFacialFeatureRectangleMap == null ? null : webCamFacialFeatureRectangleMap.get("mouth"));
                                    if(mouthRect !=null ){
                                        mouthRect.x = previousWebCamFaceRect.x + mouthRect.x;
                                        mouthRect.y = previousWebCamFaceRect.y + mouthRect.y;
                                        bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, mouthRect, Color.PINK );
                                    }
                                }
                                sg.drawImage(bgImage, 0, 0, null);
                            }
                            // Face-only composite: the background frame goes to the output first,
                            // then the background face and its features are resolved and overlays
                            // are drawn.
                            if(showFaceOnlyEffect ){
                                sg.drawImage(bgImage, 0, 0, null);
                                Rect bgMovieUpperBodyRects[] = null;
                                boolean detectedFaceByColorAndLocation = false;
                                if( bgMovieFaceRects != null || valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap != null)
                                {
                                    Rect bgMovieFaceClosestToUpperBodyColorOrFaceColor = null;
                                    if(valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap == null){
                                        if(!skipDetectingBgFaceRectIfNotSavedInMap){
                                            // Among the detected faces, one is picked by position
                                            // using the static bgMovieUpperBodyColor, which holds
                                            // a face id such as "Center".
                                            bgMovieFaceClosestToUpperBodyColorOrFaceColor = dfd.getFaceRectangleByPosition((BufferedImage) bgImage,  bgMovieFaceRects, bgMovieUpperBodyColor);
                                            int yDiffBetweenThisAndPreviousFrameFaces = 0;
                                            // Only a downward jump counts: previous y 100 and new
                                            // y 108 differ by 8 > 5, so the following check marks
                                            // it too far; new y 92 also differs by 8, but that
                                            // check clears it because the face moved up.
                                            boolean bgMovieFacePostionTooFarFromPreviousBgMovieFace = (bgMovieFaceClosestToUpperBodyColorOrFaceColor!=null && previousBgMovieFaceRect!=null) ? (((yDiffBetweenThisAndPreviousFrameFaces = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - previousBgMovieFaceRect.y) < 0) ? ((yDiffBetweenThisAndPreviousFrameFaces = previousBgMovieFaceRect.y - bgMovieFaceClosestToUpperBodyColorOrFaceColor.y) > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY ? true
                                                                    : (yDiffBetweenThisAndPreviousFrameFaces  =bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - previousBgMovieFaceRect.y) > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY) : false) : false;

                                            if(yDiffBetweenThisAndPreviousFrameFaces > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY){
                                                if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y > previousBgMovieFaceRect.y){
                                                    bgMovieFacePostionTooFarFromPreviousBgMovieFace = true;
                                                }else{
                                                    bgMovieFacePostionTooFarFromPreviousBgMovieFace = false;
                                                }
                                            }
                                            // Color fallback: measures the dominant color inside
                                            // the previous face rectangle of this frame and
                                            // compares it with the previous frame's. The previous
                                            // rectangle is reused only when no face was found; a
                                            // face that merely jumped down is kept as found.
                                            if((bgMovieFaceClosestToUpperBodyColorOrFaceColor  == null || bgMovieFacePostionTooFarFromPreviousBgMovieFace) && previousBgMovieFaceRect != null && previousBgMovieFaceRectPrimaryColor  != null){
                                                Map< Integer, Set<String>> primaryColorNamesMap = colorUtils.justGetPrimaryColorMap((BufferedImage) bgImage, previousBgMovieFaceRect.x,  previousBgMovieFaceRect.y,  previousBgMovieFaceRect.width,  previousBgMovieFaceRect.height);
                                                ColorUtils.ColorName primaryColorName = colorUtils.getPrimaryColorFromPrimaryColorNamesMap(primaryColorNamesMap);
                                                int mse = previousBgMovieFaceRectPrimaryColor.computeMSE( primaryColorName.getR(), primaryColorName.getG(), primaryColorName.getB());
                                                // The allowed MSE is the largest distance between
                                                // this area's dominant color and any color in its
                                                // last four color groups, so areas with more varied
                                                // colors tolerate larger changes.
                                                maxPrimaryColorMSEBetweenPreviousAndCurrentVideoFrameThreshold = getMaxMSEFromPrimaryColorNamesMap( primaryColorNamesMap, primaryColorName, numOfPrimaryColorsToGetMaxMSEFor);
                                                if(mse <= maxPrimaryColorMSEBetweenPreviousAndCurrentVideoFrameThreshold && bgMovieFaceClosestToUpperBodyColorOrFaceColor  == null   ){
                                                    bgMovieFaceClosestToUpperBodyColorOrFaceColor = previousBgMovieFaceRect;
                                                    detectedFaceByColorAndLocation = true;
                                                }
                                            }
                                            System.out.println("Saved bg movie face rect "+numberOfFramesCurrentBgVideoWasOn + " to map");
                                        }
                                    }else{
                                        // A cached rectangle is used as stored.
                                        bgMovieFaceClosestToUpperBodyColorOrFaceColor = parseRect(valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap);
                                    }
                                    if(bgMovieFaceClosestToUpperBodyColorOrFaceColor != null){
                                        if(!detectedFaceByColorAndLocation && valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap == null){
                                            // For example, a height of 100 becomes 135. The color
                                            // fallback skips this growth because that rectangle is
                                            // the previous frame's object and has already grown;
                                            // growing it again would compound every frame. A
                                            // rectangle from the map was stored grown, so it skips
                                            // it too.
                                            bgMovieFaceClosestToUpperBodyColorOrFaceColor.height += (int) (0.35f * bgMovieFaceClosestToUpperBodyColorOrFaceColor.height );//make the face rectangle 35% taller
                                        }
                                        Rect bgMovieFaceSmileRect = null;
                                        BufferedImage bgMovieFaceSmileBI = null;
                                        BufferedImage  bgMovieFaceBI = null;
                                        try {
                                            // sg has just copied the background frame onto
                                            // stopImage, so this crop holds background pixels.
                                            // getSubimage shares pixels with the frame, so later
                                            // drawing on the frame shows through the crop.
                                            bgMovieFaceBI = ((BufferedImage)stopImage).getSubimage(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height);
                                            String bgMovieFaceImagePath =  currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"bgmovieface.jpg";
                                            if(saveBgMovieFace){
                                                File bgMovieFaceFile = new File(bgMovieFaceImagePath );
                                                ImageIO.write(bgMovieFaceBI, "jpg", bgMovieFaceFile);
                                            }

                                            if(colorEdgeDiffToHighlightJustFacialFeatures ){
                                                if(useBgMovieFaceJustFeaturesBICustomForEyeBros || useBgMovieFaceJustFeaturesBICustomForMouth){
                                                    bgMovieFaceMSEThresholdDiffToTransparentizeNonBlackPixels =  colorUtils.calculateMSEThresholdDiffToTransparentizeNonBlackPixels(bgMovieFaceBI);
                                                    bgMovieFaceJustFeaturesBICustom = colorUtils.transparentizeNonBlackImagePixels(bgMovieFaceBI, bgMovieFaceMSEThresholdDiffToTransparentizeNonBlackPixels);
                                                    String bgMovieFaceJustFeaturesCustomImagePath = currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"bgmoviefacejustfeaturescustom.png";
                                                    File bgMovieFaceJustFeaturesCustomFile = new File(bgMovieFaceJustFeaturesCustomImagePath);
                                                    ImageIO.write(bgMovieFaceJustFeaturesBICustom, "png", bgMovieFaceJustFeaturesCustomFile);
                                                }
                                                String bgMovieFaceJustFeaturesImagePath = currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"bgmoviefacejustfeatures.png";
                                                // doCanny reads the face JPEG from
                                                // bgMovieFaceImagePath, the file written above while
                                                // saveBgMovieFace is on.
                                                colorUtils.doCanny(Imgcodecs.imread(bgMovieFaceImagePath), bgMovieFaceJustFeaturesImagePath, bgMovieFaceBI );
                                                bgMovieFaceJustFeaturesBI = ImageIO.read(new File(bgMovieFaceJustFeaturesImagePath));
                                            }
                                            bgMovieFacialFeatureRectangleMap = new HashMap<String, Rect >();
                                            if(detectBgMovieFacialFeatures){
                                                valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieRightEyeRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieLeftEyeRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieNoseRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieMouthRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieMouthOpeningRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");

                                                // Live feature detection runs only when none of the
                                                // five feature maps has an entry for this frame;
                                                // otherwise every value, with missing ones as null,
                                                // comes from the cache.
                                                if(valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap==null ){
                                                    // The skip flags passed here let
                                                    // processFacialFeatures leave out each feature whose
                                                    // map should not be filled live.
                                                    bgMovieFacialFeatureRectangleMap = dfd.processFacialFeatures(bgMovieFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor, bgMovieFaceImagePath, rightEyeDetector, leftEyeDetector, noseDetector, mouthDetector, skipDetectingBgRightEyeRectIfNotSavedInMap, skipDetectingBgLeftEyeRectIfNotSavedInMap, skipDetectingBgNoseRectIfNotSavedInMap, skipDetectingBgMouthRectIfNotSavedInMap, saveRightEye, saveLeftEye, saveNose, saveMouth);
                                                    Rect rightEyeRect = bgMovieFacialFeatureRectangleMap.get("rightEye");
                                                    Rect leftEyeRect = bgMovieFacialFeatureRectangleMap.get("leftEye");
                                                    Rect noseRect = bgMovieFacialFeatureRectangleMap.get("nose");
                                                    Rect mouthRect = bgMovieFacialFeatureRectangleMap.get("mouth");

                                                    // Each feature found is cached under the frame
                                                    // number and appended to its file with the same ",
                                                    // key=value" scheme as the all-faces file.
                                                    if(rightEyeRect !=null ){
                                                        String rightEyeValue = rightEyeRect.x+":"+rightEyeRect.y+":"+rightEyeRect.width+":"+rightEyeRect.height;
                                                        bgNameBgMovieRightEyeRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", rightEyeValue);
                                                        String startOfEntry = ( bgNameBgMovieRightEyeRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + rightEyeValue, bgNameBgMovieRightEyeRectangleMapFilePath, true, false );
                                                    }
                                                    if(leftEyeRect !=null ){
                                                        String leftEyeValue = leftEyeRect.x+":"+leftEyeRect.y+":"+leftEyeRect.width+":"+leftEyeRect.height;
                                                        bgNameBgMovieLeftEyeRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", leftEyeValue);
                                                        String startOfEntry = ( bgNameBgMovieLeftEyeRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + leftEyeValue, bgNameBgMovieLeftEyeRectangleMapFilePath, true, false );
                                                    }
                                                    if(noseRect !=null ){
                                                        String noseValue = noseRect.x+":"+noseRect.y+":"+noseRect.width+":"+noseRect.height;
                                                        bgNameBgMovieNoseRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", noseValue);
                                                        String startOfEntry = ( bgNameBgMovieNoseRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + noseValue, bgNameBgMovieNoseRectangleMapFilePath, true, false );
                                                    }
                                                    if(mouthRect !=null ){
                                                        String mouthValue = mouthRect.x+":"+mouthRect.y+":"+mouthRect.width+":"+mouthRect.height;
                                                        bgNameBgMovieMouthRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", mouthValue);
                                                        String startOfEntry = ( bgNameBgMovieMouthRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + mouthValue, bgNameBgMovieMouthRectangleMapFilePath, true, false );
                                                    }
                                                    // The face rectangle is cached only when it produced
                                                    // at least one feature, so a face without features
                                                    // is searched again on the next run.
                                                    if( (leftEyeRect != null || rightEyeRect != null || noseRect != null || mouthRect != null) && valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap==null){
                                                        String value = bgMovieFaceClosestToUpperBodyColorOrFaceColor.x+":"+bgMovieFaceClosestToUpperBodyColorOrFaceColor.y+":"+bgMovieFaceClosestToUpperBodyColorOrFaceColor.width+":"+bgMovieFaceClosestToUpperBodyColorOrFaceColor.height;
                                                        bgNameBgMovieFaceRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", value);
                                                        String startOfEntry = ( bgNameBgMovieFaceRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + value, bgNameBgMovieFaceRectangleMapFilePath, true, false );
                                                    }
                                                }else{
                                                    bgMovieFacialFeatureRectangleMap.put("rightEye", parseRect(valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap));
                                                    bgMovieFacialFeatureRectangleMap.put("leftEye", parseRect(valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap));
                                                    bgMovieFacialFeatureRectangleMap.put("nose", parseRect(valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap));
                                                    Rect mouthRect = parseRect(valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap);
                                                    if(mouthRect != null){
                                                        // A cached mouth turns smile detection off for the
                                                        // rest of the run; prepareToProcessVideo turns it
                                                        // back on.
                                                        detectSmile = false;
                                                    }
                                                    bgMovieFacialFeatureRectangleMap.put("mouth", mouthRect );
                                                    bgMovieFacialFeatureRectangleMap.put("mouthOpening", parseRect(valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap));
                                                }
                                                // The lowest smile south of the face middle becomes
                                                // "smile", and when no mouth is cached for the frame
                                                // it is also cached and written as the mouth.
                                                if(detectSmile ){
                                                    MatOfRect bgMovieFaceSmileMatrixOfRectangles = dfd.start(smileDetector, bgMovieFaceImagePath, "bgsmiledetect");
                                                    if(bgMovieFaceSmileMatrixOfRectangles!= null && bgMovieFaceSmileMatrixOfRectangles.toList().size() > 0){
                                                        bgMovieFaceSmileRect = dfd.getRectangleWithMostSouthernY(bgMovieFaceSmileMatrixOfRectangles);
                                                        if(bgMovieFaceSmileRect!=null){
                                                            if(dfd.isRectangleSouthOfMiddle(bgMovieFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor, bgMovieFaceSmileRect)){
                                                                bgMovieFacialFeatureRectangleMap.put("smile", bgMovieFaceSmileRect );
                                                                if(bgMovieFaceSmileRect!=null){
                                                                    String smileValue= bgMovieFaceSmileRect.x+":"+bgMovieFaceSmileRect.y+":"+bgMovieFaceSmileRect.width+":"+bgMovieFaceSmileRect.height;
                                                                    if(bgNameBgMovieMouthRectangleMap.get(numberOfFramesCurrentBgVideoWasOn.intValue()+"")==null){
                                                                        bgNameBgMovieMouthRectangleMap.put(numberOfFramesCurrentBgVideoWasOn.intValue()+"", smileValue);
                                                                        String startOfEntry = ( bgNameBgMovieMouthRectangleMap.size() > 1 ? ", " : "");
                                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + smileValue, bgNameBgMovieMouthRectangleMapFilePath, true, false );
                                                                    }
                                                                }
                                                            }else{
                                                                bgMovieFaceSmileRect = null;
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        } catch (IOException e2) {
                                            e2.printStackTrace();
                                        }

                                        // The next frame's jump and color checks compare against
                                        // this rectangle; its dominant color is measured only when
                                        // the next frame has no cached face, the only case where
                                        // the fallback can run.
                                        previousBgMovieFaceRect = bgMovieFaceClosestToUpperBodyColorOrFaceColor;
                                        if(bgNameBgMovieFaceRectangleMap.get((numberOfFramesCurrentBgVideoWasOn.intValue()+1)+"") == null){
                                            Map< Integer, Set<String>> primaryColorNamesMap = colorUtils.justGetPrimaryColorMap((BufferedImage) bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.y,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.width,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.height);
                                            previousBgMovieFaceRectPrimaryColor = colorUtils.getPrimaryColorFromPrimaryColorNamesMap(primaryColorNamesMap);
                                        }
                                        if(resizeDetectedWebCamFace && previousWebCamFaceBI!=null){
                                            // With stop-after-first-hit the resize happens once,
                                            // fixing the web cam face at the size of the first
                                            // background face.
                                            previousWebCamFaceBI =  MediaFileUtil.resizeForOpenCVFrame(previousWebCamFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height);
                                            if(stopConvertingWebCamImageToJavaImageAfterFirstHit){
                                                resizeDetectedWebCamFace = false;
                                            }
                                        }
                                        if(bgMovieFaceSmileRect != null){
                                            System.out.println((bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieFaceSmileRect.y)+">="+(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + ratioOfFaceHeightToDetectAppropriateSmileLocation * bgMovieFaceClosestToUpperBodyColorOrFaceColor.height));
                                            // Face y appears on both sides, so the test is smile y
                                            // ≥ half the face height: a face 135 high needs a
                                            // smile top at 67.5 or lower, so a smile at 80 passes.
                                            if((bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieFaceSmileRect.y) >= (bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + ratioOfFaceHeightToDetectAppropriateSmileLocation * bgMovieFaceClosestToUpperBodyColorOrFaceColor.height) ){
                                                bgMovieFaceSmileBI = bgMovieFaceBI.getSubimage(bgMovieFaceSmileRect.x, bgMovieFaceSmileRect.y, bgMovieFaceSmileRect.width, bgMovieFaceSmileRect.height);
                                                bgMovieFaceSmileBI = MediaFileUtil.copyImage(bgMovieFaceSmileBI);
                                                if(saveBgMovieSmile){
                                                    ImageIO.write(bgMovieFaceSmileBI, "jpg", new File(currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"bgmoviefacesmile.jpg"));
                                                }
                                            }
                                        }

                                        Rect bgMovieNoseRect = null, bgMovieLeftEyeRect= null, bgMovieRightEyeRect= null, bgMovieMouthRect= null;
                                        BufferedImage bgMovieNoseBI = null, bgMovieLeftEyeBI=null, bgMovieRightEyeBI=null, bgMovieMouthBI = null;
                                        if(bgMovieFacialFeatureRectangleMap!=null){
                                            bgMovieNoseRect = bgMovieFacialFeatureRectangleMap.get("nose");
                                            if(bgMovieNoseRect !=null ){
                                                bgMovieNoseBI = bgMovieFaceBI.getSubimage(bgMovieNoseRect.x, bgMovieNoseRect.y, bgMovieNoseRect.width, bgMovieNoseRect.height);
                                                bgMovieNoseBI = MediaFileUtil.copyImage(bgMovieNoseBI);
                                                // The nose is rejected when its top is above the
                                                // left eye's top or, with no left eye, above the
                                                // right eye's; a rejected nose gets neither border
                                                // nor parody.
                                                boolean noseIsValid = true;
                                                int bgMovieNoseY = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieNoseRect.y;
                                                bgMovieLeftEyeRect= bgMovieFacialFeatureRectangleMap.get("leftEye");
                                                if(bgMovieLeftEyeRect!=null){
                                                    int bgMovieLeftEyeY = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieLeftEyeRect.y;
                                                    if(bgMovieNoseY < bgMovieLeftEyeY){
                                                        noseIsValid = false;
                                                    }
                                                }else if(noseIsValid){
                                                    bgMovieRightEyeRect= bgMovieFacialFeatureRectangleMap.get("rightEye");
                                                    if(bgMovieRightEyeRect!=null){
                                                        int bgMovieRightEyeY = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieRightEyeRect.y;
                                                        if(bgMovieNoseY < bgMovieRightEyeY){
                                                            noseIsValid = false;
                                                        }
                                                    }
                                                }
                                                if(drawBorderAroundNose && noseIsValid){
                                                    bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieNoseRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieNoseRect.y, bgMovieNoseRect.width, bgMovieNoseRect.height, Color.YELLOW );
                                                }
                                                // The GUI mask replaces the whole background face,
                                                // stretched and lifted by
                                                // swapOriginalSubImageInRectangleWithImage.
                                                if(clientGui.isMaskWebCamFaces() && clientGui.getSelectedFaceMaskImage()!=null){
                                                    bgImage = swapOriginalSubImageInRectangleWithImage((BufferedImage) bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor, clientGui.getSelectedFaceMaskImage());
                                                }
                                                if(clientGui.getParodizeNose().isSelected() && noseIsValid){
                                                    Graphics g = bgImage.getGraphics();
                                                    // The nose is stretched to twice its width, the left
                                                    // 20 percent is cut off, and the rest is drawn a
                                                    // fifth of the nose width further left: a 30 × 40
                                                    // nose becomes 60 × 40, is cropped from x 12 at 48
                                                    // wide, and is drawn 6 pixels left of the nose.
                                                    Image scaledImage = bgMovieNoseBI.getScaledInstance( bgMovieNoseRect.width*2, bgMovieNoseRect.height, Image.SCALE_SMOOTH);
                                                    BufferedImage bimage = new BufferedImage(scaledImage.getWidth(null),scaledImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                                                    Graphics2D bGr = bimage.createGraphics();
                                                    bGr.drawImage(scaledImage, 0, 0, null);
                                                    bGr.dispose();
                                                    scaledImage = bimage.getSubimage((int)Math.round(scaledImage.getWidth(null) * 0.20), 0, (int)Math.round(scaledImage.getWidth(null) * 0.80), scaledImage.getHeight(null));//crop the stretched nose to reduce its width
                                                    g.drawImage(scaledImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieNoseRect.x - (int)Math.round(bgMovieNoseRect.width * 2 * 0.80 / 8.00), bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieNoseRect.y, null);
                                                }
                                            }

                                            bgMovieLeftEyeRect= bgMovieFacialFeatureRectangleMap.get("leftEye");
                                            if(bgMovieLeftEyeRect!=null){
                                                bgMovieLeftEyeBI = bgMovieFaceBI.getSubimage(bgMovieLeftEyeRect.x, bgMovieLeftEyeRect.y, bgMovieLeftEyeRect.width, bgMovieLeftEyeRect.height);
                                                bgMovieLeftEyeBI = MediaFileUtil.copyImage(bgMovieLeftEyeBI);
                                                if(drawBorderAroundLeftEye ){
                                                    bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieLeftEyeRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieLeftEyeRect.y, bgMovieLeftEyeRect.width, bgMovieLeftEyeRect.height, Color.BLACK );
                                                }
                                                if(clientGui.getEnlargeEyesOfCurrentSelectedBgMovieFace().isSelected() && enlargeLeftEye && bgMovieFacialFeatureRectangleMap.get("rightEye") != null){
                                                    bgImage.getGraphics();
                                                }
                                            }

                                            bgMovieRightEyeRect= bgMovieFacialFeatureRectangleMap.get("rightEye");
                                            if(bgMovieRightEyeRect!=null){
                                                bgMovieRightEyeBI = bgMovieFaceBI.getSubimage(bgMovieRightEyeRect.x, bgMovieRightEyeRect.y, bgMovieRightEyeRect.width, bgMovieRightEyeRect.height);
                                                bgMovieRightEyeBI = MediaFileUtil.copyImage(bgMovieRightEyeBI);
                                                if( drawBorderAroundRightEye ){
                                                    bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieRightEyeRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieRightEyeRect.y, bgMovieRightEyeRect.width, bgMovieRightEyeRect.height, Color.BLUE );
                                                }
                                                if(clientGui.getEnlargeEyesOfCurrentSelectedBgMovieFace().isSelected() && enlargeRightEye  && bgMovieFacialFeatureRectangleMap.get("leftEye") != null){
                                                    Graphics g = bgImage.getGraphics();
                                                    // Sunglasses span from the right eye's left edge to
                                                    // the left eye's x plus 1.25 of its width: with face
                                                    // x 100, right eye x 20, left eye x 70 and width 32
                                                    // they start at 120 and are 100 + 70 + 40 − 120 = 90
                                                    // wide, one right-eye height tall, at the left eye's
                                                    // top.
                                                    int sunglassesX = bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieRightEyeRect.x;
                                                    int sunglassesY = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieLeftEyeRect.y;
                                                    int sunglassesWidth = (bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieLeftEyeRect.x + Math.round(bgMovieLeftEyeRect.width * 1.25f)) - sunglassesX;
                                                    int sunglassesHeight = bgMovieRightEyeRect.height;
                                                    Image scaledSunGlasses = MediaFileUtil.resizeForOpenCVFrame(sunglasses, sunglassesWidth, sunglassesHeight);
                                                    g.drawImage(scaledSunGlasses, sunglassesX, sunglassesY, null );
                                                }
                                            }

                                            bgMovieMouthRect= bgMovieFacialFeatureRectangleMap.get("mouth");
                                            // A detected smile takes the place of the mouth
                                            // rectangle.
                                            if(bgMovieFaceSmileRect!=null){
                                                bgMovieMouthRect = bgMovieFaceSmileRect;
                                            }
                                            if(bgMovieMouthRect!=null){
                                                try {
                                                    bgMovieMouthBI = bgMovieFaceBI.getSubimage(bgMovieMouthRect.x, bgMovieMouthRect.y, bgMovieMouthRect.width, bgMovieMouthRect.height);
                                                    bgMovieMouthBI = MediaFileUtil.copyImage(bgMovieMouthBI);
                                                    if(drawBorderAroundMouth){
                                                        bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieMouthRect.y, bgMovieMouthRect.width, bgMovieMouthRect.height, Color.PINK );
                                                    }
                                                    if(clientGui.getParodizeMouth().isSelected()){
                                                        Graphics g = bgImage.getGraphics();
                                                        int bigMouthWidth = bgMovieMouthRect.width*2;
                                                        // Doubles the mouth width unless that passes the
                                                        // face's right edge: face x 100 and width 120 with
                                                        // mouth x 40 and width 50 give 240 > 220, so the
                                                        // width stays 50. The height is always 1.5 times the
                                                        // mouth's.
                                                        if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x + bigMouthWidth > bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieFaceClosestToUpperBodyColorOrFaceColor.width){//halve the width if the scaled mouth would reach past the face rectangle
                                                            bigMouthWidth = bigMouthWidth/2;
                                                        }
                                                        Image scaledBigMouthImage = MediaFileUtil.resizeForOpenCVFrame(thugMouth, bigMouthWidth, Math.round(bgMovieMouthRect.height*1.5f));
                                                        g.drawImage(scaledBigMouthImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + (bgMovieMouthRect.y - Math.round(bgMovieMouthRect.height *0.1f)), null );//shifted up by a tenth of the mouth height
                                                        int bigMouthHeight = Math.round(bgMovieMouthRect.height*1.5f);
                                                        Image scaledBigMouthCigarImage =  MediaFileUtil.resizeForOpenCVFrame(cigar, bigMouthWidth,  bigMouthHeight);
                                                        // The cigar has the mouth overlay's size and starts
                                                        // half its width right and half its height down from
                                                        // it.
                                                        g.drawImage(scaledBigMouthCigarImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x + bigMouthWidth/2, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + (bgMovieMouthRect.y - Math.round(bgMovieMouthRect.height *0.1f)) + bigMouthHeight/2, null);
                                                    }
                                                } catch (Exception ee) {
                                                    ee.printStackTrace();
                                                    // A mouth crop outside the face crop is dropped from
                                                    // the map so later steps skip it.
                                                    bgMovieFacialFeatureRectangleMap.remove("mouth");
                                                    bgMovieMouthBI = null;
                                                }
                                            }
                                        }
                                        if(bgMovieNoseBI!=null){
                                            // Kept so a later frame without a nose can fall back
                                            // to this crop.
                                            previousBgMovieFaceNoseBI = bgMovieNoseBI;
                                        }

                                        if(drawBorderAroundFace){
                                            bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor, Color.WHITE );
                                        }
                                        if(bgMovieUpperBodyRects!=null && bgMovieUpperBodyRects.length>0 && drawBorderAroundUpperBody){
                                            bgImage = dfd.drawBorderAroundRectangles( (BufferedImage)bgImage, bgMovieUpperBodyRects, Color.GREEN);
                                        }
                                        if(bgMovieColorChangedPixels!=null){//draw pink pixel where motion was detected on bgmovierect
                                            colorUtils.markColorChangedPixels((BufferedImage)bgImage, bgMovieColorChangedPixels, Color.PINK, colorChangeThreshold);
                                        }
                                        // Borders and marks drawn on bgImage reach the output
                                        // here; everything after this draws directly through sg on
                                        // top of them.
                                        sg.drawImage(bgImage, 0, 0, null);
                                        List<Rect> eyeBrowRectangles = new ArrayList<Rect>();
                                        boolean rightAndLeftEyeBrowAreWithinANoseOfEachOther = false;
                                        if(detectEyeBros ){
                                            // Eyebrows are searched from the left eye when
                                            // present, otherwise the right; the symmetry test then
                                            // needs both eyes.
                                            if(bgMovieLeftEyeRect!=null && bgMovieFaceJustFeaturesBI!=null){
                                                eyeBrowRectangles = dfd.detectClosestFacialFeatureRectangles(useBgMovieFaceJustFeaturesBICustomForEyeBros ? bgMovieFaceJustFeaturesBICustom : bgMovieFaceJustFeaturesBI,  bgMovieLeftEyeRect, useBgMovieFaceJustFeaturesBICustomForEyeBros ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), 0, Color.YELLOW, minEyeBrowWidthInPixels, "eyeBro", eyeBroMaxSequentialXWithAnomolyYDiff, true, eyeBroMaxDiffBetweenYsForClosestX);
                                            }else if(bgMovieRightEyeRect!=null && bgMovieFaceJustFeaturesBI!=null){
                                                eyeBrowRectangles = dfd.detectClosestFacialFeatureRectangles(useBgMovieFaceJustFeaturesBICustomForEyeBros ? bgMovieFaceJustFeaturesBICustom : bgMovieFaceJustFeaturesBI,  bgMovieRightEyeRect, useBgMovieFaceJustFeaturesBICustomForEyeBros ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), 0, Color.YELLOW, minEyeBrowWidthInPixels, "eyeBro", eyeBroMaxSequentialXWithAnomolyYDiff, true, eyeBroMaxDiffBetweenYsForClosestX);
                                            }
                                            if( eyeBrowRectangles!=null && eyeBrowRectangles.size()>0 && bgMovieRightEyeRect!=null && bgMovieLeftEyeRect!=null){
                                                if(drawBorderAroundEyeBros ){
                                                    for (Rect rect : eyeBrowRectangles) {
                                                        bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + rect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + rect.y, rect.width, rect.height, Color.YELLOW );
                                                    }
                                                    // Redraws the bordered face area so the yellow boxes
                                                    // appear on the output.
                                                    BufferedImage borderedBgMovieEyeBroBI = ((BufferedImage)bgImage).getSubimage(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height );
                                                    sg.drawImage(borderedBgMovieEyeBroBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                                }
                                                rightAndLeftEyeBrowAreWithinANoseOfEachOther
                                                = tryToFindTheSymmetricalRightAndLeftFacialFeaturesRectanglesFromMultipleTargetRectanglePossibilities(eyeBrowRectangles, bgMovieFacialFeatureRectangleMap, bgMovieRightEyeRect, bgMovieLeftEyeRect, "EyeBro");
                                            }
                                            List<Rect> pupilRectangles = new ArrayList<Rect>();
                                            if(detectPupils){
                                                if(bgMovieFacialFeatureRectangleMap.get("leftEyeBro")!=null &&  bgMovieLeftEyeRect!=null && bgMovieFaceJustFeaturesBI!=null){
                                                    // Pupils are searched from the bottom edge of an
                                                    // eyebrow placed by the symmetry test, in the image
                                                    // chosen by the pupil flag.
                                                    pupilRectangles = dfd.detectClosestFacialFeatureRectangles( useBgMovieFaceJustFeaturesBICustomForEyePupils ? bgMovieFaceJustFeaturesBICustom :  bgMovieFaceJustFeaturesBI,  bgMovieFacialFeatureRectangleMap.get("leftEyeBro"),  useBgMovieFaceJustFeaturesBICustomForEyePupils ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), bgMovieFacialFeatureRectangleMap.get("leftEyeBro").y + bgMovieFacialFeatureRectangleMap.get("leftEyeBro").height, Color.GREEN, minEyePupilWidthInPixels, "Pupil", eyePupilMaxSequentialXWithAnomolyYDiff, true, eyePupilMaxDiffBetweenYsForClosestX);
                                                }else if(bgMovieFacialFeatureRectangleMap.get("rightEyeBro")!=null && bgMovieRightEyeRect!=null && bgMovieFaceJustFeaturesBI!=null){
                                                    pupilRectangles = dfd.detectClosestFacialFeatureRectangles( useBgMovieFaceJustFeaturesBICustomForEyePupils ? bgMovieFaceJustFeaturesBICustom :  bgMovieFaceJustFeaturesBI,  bgMovieFacialFeatureRectangleMap.get("rightEyeBro"),  useBgMovieFaceJustFeaturesBICustomForEyePupils ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), bgMovieFacialFeatureRectangleMap.get("rightEyeBro").y + bgMovieFacialFeatureRectangleMap.get("rightEyeBro").height, Color.GREEN, minEyePupilWidthInPixels, "Pupil", eyePupilMaxSequentialXWithAnomolyYDiff, true, eyePupilMaxDiffBetweenYsForClosestX);
                                                }
                                            }
                                            if(detectPupils && pupilRectangles!=null){
                                                boolean rightAndLeftEyeFeatureAreWithinANoseOfEachOther
                                                = tryToFindTheSymmetricalRightAndLeftFacialFeaturesRectanglesFromMultipleTargetRectanglePossibilities(pupilRectangles, bgMovieFacialFeatureRectangleMap, bgMovieRightEyeRect, bgMovieLeftEyeRect, "Pupil");
                                                if(rightAndLeftEyeFeatureAreWithinANoseOfEachOther){
                                                    if(bgMovieFacialFeatureRectangleMap.get("leftPupil") != null ){
                                                        // Pupils are copied from the Canny image and drawn
                                                        // at frame coordinates.
                                                        BufferedImage bgMovieCustomFeatureBI =  bgMovieFaceJustFeaturesBI.getSubimage(bgMovieFacialFeatureRectangleMap.get("leftPupil").x, bgMovieFacialFeatureRectangleMap.get("leftPupil").y, bgMovieFacialFeatureRectangleMap.get("leftPupil").width, bgMovieFacialFeatureRectangleMap.get("leftPupil").height);
                                                        sg.drawImage(bgMovieCustomFeatureBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieFacialFeatureRectangleMap.get("leftPupil").x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieFacialFeatureRectangleMap.get("leftPupil").y, null);
                                                    }
                                                    if(bgMovieFacialFeatureRectangleMap.get("rightPupil") != null ){
                                                        BufferedImage bgMovieCustomFeatureBI =  bgMovieFaceJustFeaturesBI.getSubimage(bgMovieFacialFeatureRectangleMap.get("rightPupil").x, bgMovieFacialFeatureRectangleMap.get("rightPupil").y, bgMovieFacialFeatureRectangleMap.get("rightPupil").width, bgMovieFacialFeatureRectangleMap.get("rightPupil").height);
                                                        sg.drawImage(bgMovieCustomFeatureBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieFacialFeatureRectangleMap.get("rightPupil").x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieFacialFeatureRectangleMap.get("rightPupil").y, null);
                                                    }
                                                }
                                            }
                                        }

                                        if(clientGui.getDevilizeFace().isSelected()){
                                            // Recolors the light colors of the background face
                                            // crop and draws it over the face.
                                            bgMovieFaceBI = colorUtils.swapLightImageColorsWithTargetColor(bgMovieFaceBI, getColorChangeThreshold());
                                            sg.drawImage(bgMovieFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                        }
                                        if(clientGui.getCrown().isSelected()){
                                            if(randomPicIndex ==-1){
                                                randomPicIndex = 0;
                                            }
                                            Image randomParodizeImage = parodizeCrownImages[randomPicIndex];
                                            int parodizeImageScaledHeight = randomParodizeImage.getHeight(null);
                                            // A crown taller than the space above the face shrinks
                                            // to fit: an 80-pixel crown over a face at y 50
                                            // becomes 50 high and is drawn from y 0. It is always
                                            // stretched to the face width.
                                            if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y < parodizeImageScaledHeight ){
                                                parodizeImageScaledHeight = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y;//shrink the crown so it fits above the face
                                            }
                                            Image parodizeImageScaledToFitOnTopBgMovieFaceForehead = MediaFileUtil.resizeForOpenCVFrame(randomParodizeImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width,  parodizeImageScaledHeight);
                                            sg.drawImage(parodizeImageScaledToFitOnTopBgMovieFaceForehead, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - parodizeImageScaledHeight, null );
                                        }else{
                                            // While the crown box is unchecked the index advances
                                            // on every face frame, cycling 0, 1, 0 with two
                                            // crowns, so the crown shown next depends on how many
                                            // frames passed.
                                            if((randomPicIndex+1) <= (parodizeCrownImages.length - 1)){
                                                randomPicIndex +=1;
                                            }else{
                                                randomPicIndex = 0;
                                            }
                                        }

                                        if(detectIfBgMovieFaceMouthIsOpened){
                                            Rect mouthOpeningRect = null;
                                            // The cached opening is used only when the opening map
                                            // had an entry for this frame.
                                            if(valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap !=null){
                                                mouthOpeningRect = bgMovieFacialFeatureRectangleMap.get("mouthOpening");
                                            }
                                            if(mouthOpeningRect !=null){
                                                if(mouthOpeningRect.height > currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace){
                                                    currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace = mouthOpeningRect.height;
                                                    imageWithBiggestMouthOpening = numberOfFramesCurrentBgVideoWasOn.intValue();
                                                }
                                                if(showOpenStatsMessage){
                                                    sg.drawString("Mouth Opened stats: height="+mouthOpeningRect.height , 0, 20);
                                                }
                                                System.out.println("Image with biggest mouth opening: "+imageWithBiggestMouthOpening+".jpg");
                                                // Recolors the face when the opening is at least 1.5
                                                // times the average: with an average of 20, heights
                                                // of 30 or more trigger it.
                                                if(mouthOpeningRect.height >= (averageMouthOpeningHeight * 1.5)){
                                                    bgMovieFaceBI = colorUtils.swapLightImageColorsWithTargetColor(bgMovieFaceBI, getColorChangeThreshold());
                                                    sg.drawImage(bgMovieFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                                }
                                            }else if(mouthOpeningRect==null && !skipDetectingBgMouthOpeningRectIfNotSavedInMap && bgMovieFacialFeatureRectangleMap.get("nose")!=null){
                                                int yAboveStartYToSearchFrom= bgMovieFacialFeatureRectangleMap.get("nose").y + bgMovieFacialFeatureRectangleMap.get("nose").height;
                                                List<Rect> mouthRectanglePossibilities = dfd.detectClosestFacialFeatureRectangles(useBgMovieFaceJustFeaturesBICustomForMouth ? bgMovieFaceJustFeaturesBICustom : bgMovieFaceJustFeaturesBI,  bgMovieFacialFeatureRectangleMap.get("nose"), useBgMovieFaceJustFeaturesBICustomForMouth ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), yAboveStartYToSearchFrom, Color.YELLOW, minMouthWidthInPixels , "mouth", mouthMaxSequentialXWithAnomolyYDiff, false, mouthMaxDiffBetweenYsForClosestX);
                                                int noseXMidpoint = bgMovieFacialFeatureRectangleMap.get("nose").x + Math.round(bgMovieFacialFeatureRectangleMap.get("nose").width/2f);
                                                int noseYMidpoint = bgMovieFacialFeatureRectangleMap.get("nose").y + Math.round(bgMovieFacialFeatureRectangleMap.get("nose").height/2f);
                                                Rect mouthRectangleClosestToNose = dfd.getRectangleClosestToMidpoint(noseXMidpoint, noseYMidpoint, mouthRectanglePossibilities);
                                                if(mouthRectangleClosestToNose != null && bgMovieFaceJustFeaturesBICustom!=null ){
                                                    boolean mouthRectangleFoundHasAtLeast1XWithinNoseXRange = false;
                                                    int maxPercentageOfMouthRectanglePixelsOutsideNoseXRange = 30;
                                                    boolean mouthRectanglePixelsOutsideNoseXRangeIsWithinAcceptablePercentageRange = false;
                                                    int mouthRectanglePixelsOutsideNoseXRange = 0;
                                                    int totalNumOfMouthRectanglePixels = mouthRectangleClosestToNose.width;
                                                    // Example: mouth x 30, width 40, and nose x 40,
                                                    // width 20; columns 40 to 60 count as inside and the
                                                    // other 19 as outside, 19 / 40 = 47.5 percent,
                                                    // rounded to 48, above the 30 percent limit, so the
                                                    // candidate is rejected.
                                                    for(int j=mouthRectangleClosestToNose.x;j<mouthRectangleClosestToNose.x + totalNumOfMouthRectanglePixels ;j++ ){
                                                        if(j>=bgMovieFacialFeatureRectangleMap.get("nose").x && j <= (bgMovieFacialFeatureRectangleMap.get("nose").x + bgMovieFacialFeatureRectangleMap.get("nose").width)){
                                                            mouthRectangleFoundHasAtLeast1XWithinNoseXRange = true;
                                                        }else{
                                                            mouthRectanglePixelsOutsideNoseXRange += 1;
                                                        }
                                                    }
                                                    int percentageOfMouthRectanglePixelsOutsideNoseXRange = Math.round(((float)mouthRectanglePixelsOutsideNoseXRange/totalNumOfMouthRectanglePixels)*100.00f);
                                                    if(percentageOfMouthRectanglePixelsOutsideNoseXRange <= maxPercentageOfMouthRectanglePixelsOutsideNoseXRange){
                                                        mouthRectanglePixelsOutsideNoseXRangeIsWithinAcceptablePercentageRange = true;
                                                    }
                                                    BufferedImage bgMovieCustomMouthBI = null;
                                                    boolean mouthOpeningMeetsMinPercentageOfBlackPixels = false;
                                                    int minBlackPixelPercentageToBeCountedAsMouthOpening = 10;
                                                    bgMovieCustomMouthBI = bgMovieFaceJustFeaturesBICustom.getSubimage(mouthRectangleClosestToNose.x, mouthRectangleClosestToNose.y, mouthRectangleClosestToNose.width, mouthRectangleClosestToNose.height);
                                                    int numOfBlackPixelsInMouthRepresentingOpening = colorUtils.getPixelCountNotThisPixelColor( bgMovieCustomMouthBI, colorUtils.getColorNameFromColorStringName("White"), 0, 0, bgMovieCustomMouthBI.getWidth(), bgMovieCustomMouthBI.getHeight(), true,  bgMovieFacialFeatureRectangleMap.get("nose").x, bgMovieFacialFeatureRectangleMap.get("nose").x +bgMovieFacialFeatureRectangleMap.get("nose").width, mouthRectangleClosestToNose.x);
                                                    int totalNumOfPixelsOfMouthOpening = bgMovieCustomMouthBI.getWidth() * bgMovieCustomMouthBI.getHeight();
                                                    // At least 10 percent of the candidate's pixels must
                                                    // be counted as non-white, and its area must be
                                                    // smaller than the nose area.
                                                    float percentageOfBlackPixelsInMouthRepresentingOpeningComparedToMouthOpeningArea = ((float) numOfBlackPixelsInMouthRepresentingOpening / totalNumOfPixelsOfMouthOpening) * 100.00f;
                                                    if(percentageOfBlackPixelsInMouthRepresentingOpeningComparedToMouthOpeningArea >= minBlackPixelPercentageToBeCountedAsMouthOpening){
                                                        mouthOpeningMeetsMinPercentageOfBlackPixels = true;
                                                    }
                                                    int totalNumOfPixelsOfFaceNoseImage = bgMovieFacialFeatureRectangleMap.get("nose").width * bgMovieFacialFeatureRectangleMap.get("nose").height;
                                                    boolean mouthOpeningAreaIsSmallerThanNoseArea = false;
                                                    if(totalNumOfPixelsOfMouthOpening < totalNumOfPixelsOfFaceNoseImage ){
                                                        mouthOpeningAreaIsSmallerThanNoseArea = true;
                                                    }
                                                    // All four tests must pass before the opening
                                                    // updates the running maximum and is cached and
                                                    // appended to the mouth-opening file.
                                                    if(mouthRectangleFoundHasAtLeast1XWithinNoseXRange && mouthRectanglePixelsOutsideNoseXRangeIsWithinAcceptablePercentageRange && mouthOpeningMeetsMinPercentageOfBlackPixels && mouthOpeningAreaIsSmallerThanNoseArea){
                                                        if(mouthRectangleClosestToNose.height > currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace){
                                                            currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace = mouthRectangleClosestToNose.height;
                                                            imageWithBiggestMouthOpening = numberOfFramesCurrentBgVideoWasOn.intValue();
                                                        }
                                                        if(showOpenStatsMessage){
                                                            sg.drawString("Mouth Opened stats: height="+mouthRectangleClosestToNose.height , 0, 20);
                                                        }
                                                        String mouthOpeningValue = mouthRectangleClosestToNose.x+":"+mouthRectangleClosestToNose.y+":"+mouthRectangleClosestToNose.width+":"+mouthRectangleClosestToNose.height;
                                                        bgNameBgMovieMouthOpeningRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", mouthOpeningValue);
                                                        String startOfEntry = ( bgNameBgMovieMouthOpeningRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + mouthOpeningValue, bgNameBgMovieMouthOpeningRectangleMapFilePath, true, false );
                                                    }else{
                                                        if(showOpenStatsMessage){
                                                            sg.drawString("No Mouth opening found" , 0, 20);
                                                        }
                                                    }
                                                }else{
                                                    if(showOpenStatsMessage){
                                                        sg.drawString("No Mouth opening found" , 0, 20);
                                                    }
                                                }
                                                System.out.println("Image with biggest mouth opening: "+imageWithBiggestMouthOpening+".jpg");
                                            }
                                        }
                                        // Pastes the stored web cam face, resized to the
                                        // background face rectangle.
                                        if(drawWebCamFaceOnTopOfBgMovie){
                                            BufferedImage bi = null;
                                            if(colorEdgeDiffToHighlightJustFacialFeatures && previousWebCamFaceJustFeaturesBICustom!=null ){
                                                bi = previousWebCamFaceBI;
                                            }else{
                                                bi  = previousWebCamFaceBI;
                                            }
                                            BufferedImage resizedBI = MediaFileUtil.resize(bi, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height );
                                            sg.drawImage(resizedBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                        }

                                        // Keeps the last web cam mouth rectangle when this frame
                                        // has none.
                                        if( webCamFacialFeatureRectangleMap!= null || previousWebCamFaceMouthRect!=null){
                                            Rect webCamFaceMouthRect = (webCamFacialFeatureRectangleMap == null ? null : webCamFacialFeatureRectangleMap.get("mouth"));
                                            if(webCamFaceMouthRect==null){
                                                webCamFaceMouthRect = previousWebCamFaceMouthRect;
                                            }else{
                                                previousWebCamFaceMouthRect = webCamFaceMouthRect;
                                            }
                                            if( webCamFacialFeatureRectangleMap!= null){
                                                if(bgMovieNoseBI==null && previousBgMovieFaceNoseBI !=null){
                                                    bgMovieNoseBI = previousBgMovieFaceNoseBI;
                                                }
                                            }
                                        }
                                        if(wiggleBgMovieFaceEyeBrows ){
                                            if(rightAndLeftEyeBrowAreWithinANoseOfEachOther){
                                                 // The peak offset scales with the brow count: with 5
                                                 // steps and 2 brows it is 10.
                                                 int maxNumOfEyeBrowMovementsThisFrame = ((eyeBrowRectangles!=null && eyeBrowRectangles.size()>0) ? maxNumOfEyeBrowMovements * eyeBrowRectangles.size() :   maxNumOfEyeBrowMovements );
                                                 for (Rect rect : eyeBrowRectangles) {
                                                     if(rect!=null){
                                                         // A new Rect keeps the map's face-relative rectangle
                                                         // unchanged while this one uses frame coordinates.
                                                         rect = new Rect(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + rect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + rect.y, rect.width, rect.height);
                                                         BufferedImage eyeBroImage = ((BufferedImage)bgImage).getSubimage(rect.x, rect.y, rect.width, rect.height);
                                                         Color origColor  = sg.getColor();
                                                         int rectMidPointColor = ((BufferedImage)bgImage).getRGB(Math.round(rect.x+(rect.width/2.0f)), rect.y + Math.round(rect.height/2.0f));
                                                         sg.setColor(new Color(rectMidPointColor));
                                                         // The offset rises one pixel per drawn brow until it
                                                         // reaches maxNumOfEyeBrowMovements times the number of
                                                         // brows, then falls back to 0. Each return to 0 counts
                                                         // as one mimicked movement. With a maximum of 5 and one
                                                         // brow the offsets run 1,2,3,4,5,4,3,2,1,0. The offset
                                                         // steps once per brow rectangle, not once per frame.
                                                         if(eyeBrowMovingUp && currentNumOfEyeBrowMovement < maxNumOfEyeBrowMovementsThisFrame){
                                                             currentNumOfEyeBrowMovement +=1;
                                                         }else{
                                                             currentNumOfEyeBrowMovement-=1;
                                                             eyeBrowMovingUp = false;
                                                             if(currentNumOfEyeBrowMovement==0){
                                                                 eyeBrowMovingUp = true;
                                                                 currentNUmOfWebCamEyeBrowMovementsMimicedByBgMovieFace+=1;
                                                             }
                                                         }
                                                         int eyeBrowYPosition = rect.y - currentNumOfEyeBrowMovement;
                                                         // The brow crop is redrawn shifted up by the current
                                                         // offset; the original paint color is restored
                                                         // afterward.
                                                         sg.drawImage(eyeBroImage, rect.x, eyeBrowYPosition, null);
                                                         sg.setColor(origColor);
                                                         if(currentNUmOfWebCamEyeBrowMovementsMimicedByBgMovieFace == currentNumOfDetecteWebCamEyeBrowMovements){
                                                             System.out.println("mimiced all "+currentNumOfDetecteWebCamEyeBrowMovements+" web cam eye brow movements");
                                                         }else{
                                                             System.out.println((currentNumOfDetecteWebCamEyeBrowMovements-currentNUmOfWebCamEyeBrowMovementsMimicedByBgMovieFace)+" remaining web cam eye bro movement to be mimiced by bg movie face");
                                                         }
                                                         System.out.println("Moved eye bro");
                                                     }
                                                 }
                                            }
                                        }
                                    }
                                }
                            }else if(showFaceOnlyEffect){
                                sg.drawImage(bgImage, 0, 0, null);
                                Rect bgMovieUpperBodyRects[] = null;
                                boolean detectedFaceByColorAndLocation = false;
                                // Besides a background face from detection or the map, this path
                                // needs a stored web cam face rectangle and crop.
                                if( previousWebCamFaceRect != null && previousWebCamFaceBI!=null && (bgMovieFaceRects != null || valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap != null))
                                {
                                    Rect bgMovieFaceClosestToUpperBodyColorOrFaceColor = null;
                                    if(valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap == null){
                                        if(!skipDetectingBgFaceRectIfNotSavedInMap){
                                            // Same face choice as in the web cam face path, by
                                            // position for the current static face id.
                                            bgMovieFaceClosestToUpperBodyColorOrFaceColor = dfd.getFaceRectangleByPosition((BufferedImage) bgImage,  bgMovieFaceRects, bgMovieUpperBodyColor);
                                            int yDiffBetweenThisAndPreviousFrameFaces = 0;
                                            boolean bgMovieFacePostionTooFarFromPreviousBgMovieFace = (bgMovieFaceClosestToUpperBodyColorOrFaceColor!=null && previousBgMovieFaceRect!=null) ? (((yDiffBetweenThisAndPreviousFrameFaces = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - previousBgMovieFaceRect.y) < 0) ? ((yDiffBetweenThisAndPreviousFrameFaces = previousBgMovieFaceRect.y - bgMovieFaceClosestToUpperBodyColorOrFaceColor.y) > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY ? true
                                                    : (yDiffBetweenThisAndPreviousFrameFaces  =bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - previousBgMovieFaceRect.y) > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY) : false) : false;

                                            if(yDiffBetweenThisAndPreviousFrameFaces > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY){
                                                if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y > previousBgMovieFaceRect.y){
                                                    bgMovieFacePostionTooFarFromPreviousBgMovieFace = true;
                                                }else{
                                                    bgMovieFacePostionTooFarFromPreviousBgMovieFace = false;
                                                }
                                            }
                                            // Same color fallback as above: the previous rectangle
                                            // is reused only when no face was found and the
                                            // dominant colors are close enough.
                                            if((bgMovieFaceClosestToUpperBodyColorOrFaceColor  == null || bgMovieFacePostionTooFarFromPreviousBgMovieFace) && previousBgMovieFaceRect != null && previousBgMovieFaceRectPrimaryColor  != null){
                                                Map< Integer, Set<String>> primaryColorNamesMap = colorUtils.justGetPrimaryColorMap((BufferedImage) bgImage, previousBgMovieFaceRect.x,  previousBgMovieFaceRect.y,  previousBgMovieFaceRect.width,  previousBgMovieFaceRect.height);
                                                ColorUtils.ColorName primaryColorName = colorUtils.getPrimaryColorFromPrimaryColorNamesMap(primaryColorNamesMap);
                                                int mse = previousBgMovieFaceRectPrimaryColor.computeMSE( primaryColorName.getR(), primaryColorName.getG(), primaryColorName.getB());
                                                maxPrimaryColorMSEBetweenPreviousAndCurrentVideoFrameThreshold = getMaxMSEFromPrimaryColorNamesMap( primaryColorNamesMap, primaryColorName, numOfPrimaryColorsToGetMaxMSEFor);
                                                if(mse <= maxPrimaryColorMSEBetweenPreviousAndCurrentVideoFrameThreshold && bgMovieFaceClosestToUpperBodyColorOrFaceColor  == null   ){
                                                    bgMovieFaceClosestToUpperBodyColorOrFaceColor = previousBgMovieFaceRect;
                                                    detectedFaceByColorAndLocation = true;
                                                }
                                            }
                                            System.out.println("Saved bg movie face rect "+numberOfFramesCurrentBgVideoWasOn + " to map");
                                        }
                                    }else{
                                        bgMovieFaceClosestToUpperBodyColorOrFaceColor = parseRect(valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap);
                                    }
                                    if(bgMovieFaceClosestToUpperBodyColorOrFaceColor != null){
                                        if(!detectedFaceByColorAndLocation){
                                            bgMovieFaceClosestToUpperBodyColorOrFaceColor.height += (int) (0.35f * bgMovieFaceClosestToUpperBodyColorOrFaceColor.height );//make the face rectangle 35% taller
                                        }
                                        Rect bgMovieFaceSmileRect = null;
                                        BufferedImage bgMovieFaceSmileBI = null;
                                        BufferedImage  bgMovieFaceBI = null;
                                        try {
                                            // Crop taken from the output frame, which already
                                            // shows the background frame copied by sg above.
                                            bgMovieFaceBI = ((BufferedImage)stopImage).getSubimage(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height);
                                            String bgMovieFaceImagePath =  currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"bgmovieface.jpg";
                                            if(saveBgMovieFace){
                                                File bgMovieFaceFile = new File(bgMovieFaceImagePath );
                                                ImageIO.write(bgMovieFaceBI, "jpg", bgMovieFaceFile);
                                            }

                                            if(colorEdgeDiffToHighlightJustFacialFeatures ){
                                                if(useBgMovieFaceJustFeaturesBICustomForEyeBros || useBgMovieFaceJustFeaturesBICustomForMouth){
                                                    bgMovieFaceMSEThresholdDiffToTransparentizeNonBlackPixels =  colorUtils.calculateMSEThresholdDiffToTransparentizeNonBlackPixels(bgMovieFaceBI);
                                                    bgMovieFaceJustFeaturesBICustom = colorUtils.transparentizeNonBlackImagePixels(bgMovieFaceBI, bgMovieFaceMSEThresholdDiffToTransparentizeNonBlackPixels);
                                                    String bgMovieFaceJustFeaturesCustomImagePath = currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"bgmoviefacejustfeaturescustom.png";
                                                    File bgMovieFaceJustFeaturesCustomFile = new File(bgMovieFaceJustFeaturesCustomImagePath);
                                                    ImageIO.write(bgMovieFaceJustFeaturesBICustom, "png", bgMovieFaceJustFeaturesCustomFile);
                                                }
                                                String bgMovieFaceJustFeaturesImagePath = currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"bgmoviefacejustfeatures.png";
                                                colorUtils.doCanny(Imgcodecs.imread(bgMovieFaceImagePath), bgMovieFaceJustFeaturesImagePath, bgMovieFaceBI );
                                                bgMovieFaceJustFeaturesBI = ImageIO.read(new File(bgMovieFaceJustFeaturesImagePath));
                                            }

                                            bgMovieFacialFeatureRectangleMap = new HashMap<String, Rect >();
                                            if(detectBgMovieFacialFeatures){
                                                valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieRightEyeRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieLeftEyeRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieNoseRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieMouthRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieMouthOpeningRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");

                                                if(valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap==null ){
                                                    // Live feature detection and caching work as in the
                                                    // web cam face path.
                                                    bgMovieFacialFeatureRectangleMap = dfd.processFacialFeatures(bgMovieFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor, bgMovieFaceImagePath, rightEyeDetector, leftEyeDetector, noseDetector, mouthDetector, skipDetectingBgRightEyeRectIfNotSavedInMap, skipDetectingBgLeftEyeRectIfNotSavedInMap, skipDetectingBgNoseRectIfNotSavedInMap, skipDetectingBgMouthRectIfNotSavedInMap, saveRightEye, saveLeftEye, saveNose, saveMouth);
                                                    Rect rightEyeRect = bgMovieFacialFeatureRectangleMap.get("rightEye");
                                                    Rect leftEyeRect = bgMovieFacialFeatureRectangleMap.get("leftEye");
                                                    Rect noseRect = bgMovieFacialFeatureRectangleMap.get("nose");
                                                    Rect mouthRect = bgMovieFacialFeatureRectangleMap.get("mouth");

                                                    if(rightEyeRect !=null ){
                                                        String rightEyeValue = rightEyeRect.x+":"+rightEyeRect.y+":"+rightEyeRect.width+":"+rightEyeRect.height;
                                                        bgNameBgMovieRightEyeRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", rightEyeValue);
                                                        String startOfEntry = ( bgNameBgMovieRightEyeRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + rightEyeValue, bgNameBgMovieRightEyeRectangleMapFilePath, true, false );
                                                    }
                                                    if(leftEyeRect !=null ){
                                                        String leftEyeValue = leftEyeRect.x+":"+leftEyeRect.y+":"+leftEyeRect.width+":"+leftEyeRect.height;
                                                        bgNameBgMovieLeftEyeRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", leftEyeValue);
                                                        String startOfEntry = ( bgNameBgMovieLeftEyeRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + leftEyeValue, bgNameBgMovieLeftEyeRectangleMapFilePath, true, false );
                                                    }
                                                    if(noseRect !=null ){
                                                        String noseValue = noseRect.x+":"+noseRect.y+":"+noseRect.width+":"+noseRect.height;
                                                        bgNameBgMovieNoseRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", noseValue);
                                                        String startOfEntry = ( bgNameBgMovieNoseRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + noseValue, bgNameBgMovieNoseRectangleMapFilePath, true, false );
                                                    }
                                                    if(mouthRect !=null ){
                                                        String mouthValue = mouthRect.x+":"+mouthRect.y+":"+mouthRect.width+":"+mouthRect.height;
                                                        bgNameBgMovieMouthRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", mouthValue);
                                                        String startOfEntry = ( bgNameBgMovieMouthRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + mouthValue, bgNameBgMovieMouthRectangleMapFilePath, true, false );
                                                    }
                                                    if( (leftEyeRect != null || rightEyeRect != null || noseRect != null || mouthRect != null) && valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap==null){
                                                        String value = bgMovieFaceClosestToUpperBodyColorOrFaceColor.x+":"+bgMovieFaceClosestToUpperBodyColorOrFaceColor.y+":"+bgMovieFaceClosestToUpperBodyColorOrFaceColor.width+":"+bgMovieFaceClosestToUpperBodyColorOrFaceColor.height;
                                                        bgNameBgMovieFaceRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", value);
                                                        String startOfEntry = ( bgNameBgMovieFaceRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + value, bgNameBgMovieFaceRectangleMapFilePath, true, false );
                                                    }
                                                }else{
                                                    bgMovieFacialFeatureRectangleMap.put("rightEye", parseRect(valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap));
                                                    bgMovieFacialFeatureRectangleMap.put("leftEye", parseRect(valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap));
                                                    bgMovieFacialFeatureRectangleMap.put("nose", parseRect(valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap));
                                                    Rect mouthRect = parseRect(valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap);
                                                    if(mouthRect != null){
                                                        detectSmile = false;
                                                    }
                                                    bgMovieFacialFeatureRectangleMap.put("mouth", mouthRect );
                                                    bgMovieFacialFeatureRectangleMap.put("mouthOpening", parseRect(valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap));
                                                }
                                                if(detectSmile ){
                                                    MatOfRect bgMovieFaceSmileMatrixOfRectangles = dfd.start(smileDetector, bgMovieFaceImagePath, "bgsmiledetect");
                                                    if(bgMovieFaceSmileMatrixOfRectangles!= null && bgMovieFaceSmileMatrixOfRectangles.toList().size() > 0){
                                                        bgMovieFaceSmileRect = dfd.getRectangleWithMostSouthernY(bgMovieFaceSmileMatrixOfRectangles);
                                                        if(bgMovieFaceSmileRect!=null){
                                                            if(dfd.isRectangleSouthOfMiddle(bgMovieFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor, bgMovieFaceSmileRect)){
                                                                bgMovieFacialFeatureRectangleMap.put("smile", bgMovieFaceSmileRect );
                                                                if(bgMovieFaceSmileRect!=null){
                                                                    String smileValue= bgMovieFaceSmileRect.x+":"+bgMovieFaceSmileRect.y+":"+bgMovieFaceSmileRect.width+":"+bgMovieFaceSmileRect.height;
                                                                    if(bgNameBgMovieMouthRectangleMap.get(numberOfFramesCurrentBgVideoWasOn.intValue()+"")==null){
                                                                        bgNameBgMovieMouthRectangleMap.put(numberOfFramesCurrentBgVideoWasOn.intValue()+"", smileValue);
                                                                        String startOfEntry = ( bgNameBgMovieMouthRectangleMap.size() > 1 ? ", " : "");
                                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + smileValue, bgNameBgMovieMouthRectangleMapFilePath, true, false );
                                                                    }
                                                                }
                                                            }else{
                                                                bgMovieFaceSmileRect = null;
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        } catch (IOException e2) {
                                            e2.printStackTrace();
                                        }

                                        // Stored for the next frame's downward-jump and color
                                        // checks.
                                        previousBgMovieFaceRect = bgMovieFaceClosestToUpperBodyColorOrFaceColor;
                                        if(bgNameBgMovieFaceRectangleMap.get((numberOfFramesCurrentBgVideoWasOn.intValue()+1)+"") == null){
                                            Map< Integer, Set<String>> primaryColorNamesMap = colorUtils.justGetPrimaryColorMap((BufferedImage) bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.y,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.width,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.height);
                                            previousBgMovieFaceRectPrimaryColor = colorUtils.getPrimaryColorFromPrimaryColorNamesMap(primaryColorNamesMap);
                                        }
                                        if(resizeDetectedWebCamFace && previousWebCamFaceBI!=null){
                                            // Unlike the other path, this resize uses
                                            // MediaFileUtil.resize.
                                            previousWebCamFaceBI =  MediaFileUtil.resize(previousWebCamFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height);
                                            if(stopConvertingWebCamImageToJavaImageAfterFirstHit){
                                                resizeDetectedWebCamFace = false;
                                            }
                                        }
                                        if(bgMovieFaceSmileRect != null){
                                            System.out.println((bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieFaceSmileRect.y)+">="+(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + ratioOfFaceHeightToDetectAppropriateSmileLocation * bgMovieFaceClosestToUpperBodyColorOrFaceColor.height));
                                            if((bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieFaceSmileRect.y) >= (bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + ratioOfFaceHeightToDetectAppropriateSmileLocation * bgMovieFaceClosestToUpperBodyColorOrFaceColor.height) ){
                                                bgMovieFaceSmileBI = bgMovieFaceBI.getSubimage(bgMovieFaceSmileRect.x, bgMovieFaceSmileRect.y, bgMovieFaceSmileRect.width, bgMovieFaceSmileRect.height);
                                                bgMovieFaceSmileBI = MediaFileUtil.copyImage(bgMovieFaceSmileBI);
                                                if(saveBgMovieSmile){
                                                    ImageIO.write(bgMovieFaceSmileBI, "jpg", new File(currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"bgmoviefacesmile.jpg"));
                                                }
                                            }
                                        }

                                        Rect bgMovieNoseRect = null, bgMovieLeftEyeRect= null, bgMovieRightEyeRect= null, bgMovieMouthRect= null;
                                        BufferedImage bgMovieNoseBI = null, bgMovieLeftEyeBI=null, bgMovieRightEyeBI=null, bgMovieMouthBI = null;
                                        if(bgMovieFacialFeatureRectangleMap!=null){
                                            bgMovieNoseRect = bgMovieFacialFeatureRectangleMap.get("nose");
                                            if(bgMovieNoseRect !=null ){
                                                bgMovieNoseBI = bgMovieFaceBI.getSubimage(bgMovieNoseRect.x, bgMovieNoseRect.y, bgMovieNoseRect.width, bgMovieNoseRect.height);
                                                bgMovieNoseBI = MediaFileUtil.copyImage(bgMovieNoseBI);
                                                boolean noseIsValid = true;
                                                int bgMovieNoseY = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieNoseRect.y;
                                                bgMovieLeftEyeRect= bgMovieFacialFeatureRectangleMap.get("leftEye");
                                                if(bgMovieLeftEyeRect!=null){
                                                    int bgMovieLeftEyeY = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieLeftEyeRect.y;
                                                    if(bgMovieNoseY < bgMovieLeftEyeY){
                                                        noseIsValid = false;
                                                    }
                                                }else if(noseIsValid){
                                                    bgMovieRightEyeRect= bgMovieFacialFeatureRectangleMap.get("rightEye");
                                                    if(bgMovieRightEyeRect!=null){
                                                        int bgMovieRightEyeY = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieRightEyeRect.y;
                                                        if(bgMovieNoseY < bgMovieRightEyeY){
                                                            noseIsValid = false;
                                                        }
                                                    }
                                                }
                                                if(drawBorderAroundNose && noseIsValid){
                                                    bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieNoseRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieNoseRect.y, bgMovieNoseRect.width, bgMovieNoseRect.height, Color.YELLOW );
                                                }
                                                // This path has no mask step; the nose parody
                                                // follows the border directly.
                                                if(clientGui.getParodizeNose().isSelected() && noseIsValid){
                                                    Graphics g = bgImage.getGraphics();
                                                    Image scaledImage = bgMovieNoseBI.getScaledInstance( bgMovieNoseRect.width*2, bgMovieNoseRect.height, Image.SCALE_SMOOTH);
                                                    BufferedImage bimage = new BufferedImage(scaledImage.getWidth(null),scaledImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                                                    Graphics2D bGr = bimage.createGraphics();
                                                    bGr.drawImage(scaledImage, 0, 0, null);
                                                    bGr.dispose();
                                                    scaledImage = bimage.getSubimage((int)Math.round(scaledImage.getWidth(null) * 0.20), 0, (int)Math.round(scaledImage.getWidth(null) * 0.80), scaledImage.getHeight(null));//crop the stretched nose to reduce its width
                                                    g.drawImage(scaledImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieNoseRect.x - (int)Math.round(bgMovieNoseRect.width * 2 * 0.80 / 8.00), bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieNoseRect.y, null);
                                                }
                                            }

                                            bgMovieLeftEyeRect= bgMovieFacialFeatureRectangleMap.get("leftEye");
                                            if(bgMovieLeftEyeRect!=null){
                                                bgMovieLeftEyeBI = bgMovieFaceBI.getSubimage(bgMovieLeftEyeRect.x, bgMovieLeftEyeRect.y, bgMovieLeftEyeRect.width, bgMovieLeftEyeRect.height);
                                                bgMovieLeftEyeBI = MediaFileUtil.copyImage(bgMovieLeftEyeBI);
                                                if(drawBorderAroundLeftEye ){
                                                    bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieLeftEyeRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieLeftEyeRect.y, bgMovieLeftEyeRect.width, bgMovieLeftEyeRect.height, Color.BLACK );
                                                }
                                                if(clientGui.getEnlargeEyesOfCurrentSelectedBgMovieFace().isSelected() && enlargeLeftEye && bgMovieFacialFeatureRectangleMap.get("rightEye") != null){
                                                    bgImage.getGraphics();
                                                }
                                            }

                                            bgMovieRightEyeRect= bgMovieFacialFeatureRectangleMap.get("rightEye");
                                            if(bgMovieRightEyeRect!=null){
                                                bgMovieRightEyeBI = bgMovieFaceBI.getSubimage(bgMovieRightEyeRect.x, bgMovieRightEyeRect.y, bgMovieRightEyeRect.width, bgMovieRightEyeRect.height);
                                                bgMovieRightEyeBI = MediaFileUtil.copyImage(bgMovieRightEyeBI);
                                                if( drawBorderAroundRightEye ){
                                                    bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieRightEyeRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieRightEyeRect.y, bgMovieRightEyeRect.width, bgMovieRightEyeRect.height, Color.BLUE );
                                                }
                                                if(clientGui.getEnlargeEyesOfCurrentSelectedBgMovieFace().isSelected() && enlargeRightEye  && bgMovieFacialFeatureRectangleMap.get("leftEye") != null){
                                                    Graphics g = bgImage.getGraphics();
                                                    int sunglassesX = bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieRightEyeRect.x;
                                                    int sunglassesY = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieLeftEyeRect.y;
                                                    int sunglassesWidth = (bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieLeftEyeRect.x + Math.round(bgMovieLeftEyeRect.width * 1.25f)) - sunglassesX;
                                                    int sunglassesHeight = bgMovieRightEyeRect.height;
                                                    Image scaledSunGlasses = MediaFileUtil.resizeForOpenCVFrame(sunglasses, sunglassesWidth, sunglassesHeight);
                                                    g.drawImage(scaledSunGlasses, sunglassesX, sunglassesY, null );
                                                }
                                            }

                                            bgMovieMouthRect= bgMovieFacialFeatureRectangleMap.get("mouth");
                                            if(bgMovieFaceSmileRect!=null){
                                                bgMovieMouthRect = bgMovieFaceSmileRect;
                                            }
                                            if(bgMovieMouthRect!=null){
                                                try {
                                                    bgMovieMouthBI = bgMovieFaceBI.getSubimage(bgMovieMouthRect.x, bgMovieMouthRect.y, bgMovieMouthRect.width, bgMovieMouthRect.height);
                                                    bgMovieMouthBI = MediaFileUtil.copyImage(bgMovieMouthBI);
                                                    if(drawBorderAroundMouth){
                                                        bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieMouthRect.y, bgMovieMouthRect.width, bgMovieMouthRect.height, Color.PINK );
                                                    }
                                                    if(clientGui.getParodizeMouth().isSelected()){
                                                        Graphics g = bgImage.getGraphics();
                                                        int bigMouthWidth = bgMovieMouthRect.width*2;
                                                        if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x + bigMouthWidth > bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieFaceClosestToUpperBodyColorOrFaceColor.width){//halve the width if the scaled mouth would reach past the face rectangle
                                                            bigMouthWidth = bigMouthWidth/2;
                                                        }
                                                        Image scaledBigMouthImage = MediaFileUtil.resizeForOpenCVFrame(thugMouth, bigMouthWidth, Math.round(bgMovieMouthRect.height*1.5f));
                                                        g.drawImage(scaledBigMouthImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + (bgMovieMouthRect.y - Math.round(bgMovieMouthRect.height *0.1f)), null );//shifted up by a tenth of the mouth height
                                                        int bigMouthHeight = Math.round(bgMovieMouthRect.height*1.5f);
                                                        Image scaledBigMouthCigarImage =  MediaFileUtil.resizeForOpenCVFrame(cigar, bigMouthWidth,  bigMouthHeight);
                                                        g.drawImage(scaledBigMouthCigarImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x + bigMouthWidth/2, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + (bgMovieMouthRect.y - Math.round(bgMovieMouthRect.height *0.1f)) + bigMouthHeight/2, null);
                                                    }
                                                } catch (Exception ee) {
                                                    ee.printStackTrace();
                                                    // Only the map entry is dropped here; a crop made
                                                    // before the failure stays in bgMovieMouthBI.
                                                    bgMovieFacialFeatureRectangleMap.remove("mouth");
                                                }
                                            }
                                        }
                                        if(bgMovieNoseBI!=null){
                                            previousBgMovieFaceNoseBI = bgMovieNoseBI;
                                        }

                                        if(drawBorderAroundFace){
                                            bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor, Color.WHITE );
                                        }
                                        if(bgMovieUpperBodyRects!=null && bgMovieUpperBodyRects.length>0 && drawBorderAroundUpperBody){
                                            bgImage = dfd.drawBorderAroundRectangles( (BufferedImage)bgImage, bgMovieUpperBodyRects, Color.GREEN);
                                        }
                                        if(bgMovieColorChangedPixels!=null){//draw pink pixel where motion was detected on bgmovierect
                                            colorUtils.markColorChangedPixels((BufferedImage)bgImage, bgMovieColorChangedPixels, Color.PINK, colorChangeThreshold);
                                        }
                                        // Same compositing point as above: later overlays go
                                        // straight through sg.
                                        sg.drawImage(bgImage, 0, 0, null);
                                        List<Rect> eyeBrowRectangles = new ArrayList<Rect>();
                                        boolean rightAndLeftEyeBrowAreWithinANoseOfEachOther = false;
                                        if(detectEyeBros ){
                                            if(bgMovieLeftEyeRect!=null && bgMovieFaceJustFeaturesBI!=null){
                                                eyeBrowRectangles = dfd.detectClosestFacialFeatureRectangles(useBgMovieFaceJustFeaturesBICustomForEyeBros ? bgMovieFaceJustFeaturesBICustom : bgMovieFaceJustFeaturesBI,  bgMovieLeftEyeRect, useBgMovieFaceJustFeaturesBICustomForEyeBros ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), 0, Color.YELLOW, minEyeBrowWidthInPixels, "eyeBro", eyeBroMaxSequentialXWithAnomolyYDiff, true, eyeBroMaxDiffBetweenYsForClosestX);
                                            }else if(bgMovieRightEyeRect!=null && bgMovieFaceJustFeaturesBI!=null){
                                                eyeBrowRectangles = dfd.detectClosestFacialFeatureRectangles(useBgMovieFaceJustFeaturesBICustomForEyeBros ? bgMovieFaceJustFeaturesBICustom : bgMovieFaceJustFeaturesBI,  bgMovieRightEyeRect, useBgMovieFaceJustFeaturesBICustomForEyeBros ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), 0, Color.YELLOW, minEyeBrowWidthInPixels, "eyeBro", eyeBroMaxSequentialXWithAnomolyYDiff, true, eyeBroMaxDiffBetweenYsForClosestX);
                                            }
                                            if( eyeBrowRectangles!=null && eyeBrowRectangles.size()>0 && bgMovieRightEyeRect!=null && bgMovieLeftEyeRect!=null){
                                                if(drawBorderAroundEyeBros ){
                                                    for (Rect rect : eyeBrowRectangles) {
                                                        bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + rect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + rect.y, rect.width, rect.height, Color.YELLOW );
                                                    }
                                                    BufferedImage borderedBgMovieEyeBroBI = ((BufferedImage)bgImage).getSubimage(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height );
                                                    sg.drawImage(borderedBgMovieEyeBroBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                                }
                                                rightAndLeftEyeBrowAreWithinANoseOfEachOther
                                                = tryToFindTheSymmetricalRightAndLeftFacialFeaturesRectanglesFromMultipleTargetRectanglePossibilities(eyeBrowRectangles, bgMovieFacialFeatureRectangleMap, bgMovieRightEyeRect, bgMovieLeftEyeRect, "EyeBro");
                                            }
                                            List<Rect> pupilRectangles = new ArrayList<Rect>();
                                            if(detectPupils){
                                                if(bgMovieFacialFeatureRectangleMap.get("leftEyeBro")!=null &&  bgMovieLeftEyeRect!=null && bgMovieFaceJustFeaturesBI!=null){
                                                    pupilRectangles = dfd.detectClosestFacialFeatureRectangles( useBgMovieFaceJustFeaturesBICustomForEyePupils ? bgMovieFaceJustFeaturesBICustom :  bgMovieFaceJustFeaturesBI,  bgMovieFacialFeatureRectangleMap.get("leftEyeBro"),  useBgMovieFaceJustFeaturesBICustomForEyePupils ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), bgMovieFacialFeatureRectangleMap.get("leftEyeBro").y + bgMovieFacialFeatureRectangleMap.get("leftEyeBro").height, Color.GREEN, minEyePupilWidthInPixels, "Pupil", eyePupilMaxSequentialXWithAnomolyYDiff, true, eyePupilMaxDiffBetweenYsForClosestX);
                                                }else if(bgMovieFacialFeatureRectangleMap.get("rightEyeBro")!=null && bgMovieRightEyeRect!=null && bgMovieFaceJustFeaturesBI!=null){
                                                    pupilRectangles = dfd.detectClosestFacialFeatureRectangles( useBgMovieFaceJustFeaturesBICustomForEyePupils ? bgMovieFaceJustFeaturesBICustom :  bgMovieFaceJustFeaturesBI,  bgMovieFacialFeatureRectangleMap.get("rightEyeBro"),  useBgMovieFaceJustFeaturesBICustomForEyePupils ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), bgMovieFacialFeatureRectangleMap.get("rightEyeBro").y + bgMovieFacialFeatureRectangleMap.get("rightEyeBro").height, Color.GREEN, minEyePupilWidthInPixels, "Pupil", eyePupilMaxSequentialXWithAnomolyYDiff, true, eyePupilMaxDiffBetweenYsForClosestX);
                                                }
                                            }
                                            if(detectPupils && pupilRectangles!=null){
                                                boolean rightAndLeftEyeFeatureAreWithinANoseOfEachOther
                                                = tryToFindTheSymmetricalRightAndLeftFacialFeaturesRectanglesFromMultipleTargetRectanglePossibilities(pupilRectangles, bgMovieFacialFeatureRectangleMap, bgMovieRightEyeRect, bgMovieLeftEyeRect, "Pupil");
                                                if(rightAndLeftEyeFeatureAreWithinANoseOfEachOther){
                                                    if(bgMovieFacialFeatureRectangleMap.get("leftPupil") != null ){
                                                        BufferedImage bgMovieCustomFeatureBI =  bgMovieFaceJustFeaturesBI.getSubimage(bgMovieFacialFeatureRectangleMap.get("leftPupil").x, bgMovieFacialFeatureRectangleMap.get("leftPupil").y, bgMovieFacialFeatureRectangleMap.get("leftPupil").width, bgMovieFacialFeatureRectangleMap.get("leftPupil").height);
                                                        sg.drawImage(bgMovieCustomFeatureBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieFacialFeatureRectangleMap.get("leftPupil").x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieFacialFeatureRectangleMap.get("leftPupil").y, null);
                                                    }
                                                    if(bgMovieFacialFeatureRectangleMap.get("rightPupil") != null ){
                                                        BufferedImage bgMovieCustomFeatureBI =  bgMovieFaceJustFeaturesBI.getSubimage(bgMovieFacialFeatureRectangleMap.get("rightPupil").x, bgMovieFacialFeatureRectangleMap.get("rightPupil").y, bgMovieFacialFeatureRectangleMap.get("rightPupil").width, bgMovieFacialFeatureRectangleMap.get("rightPupil").height);
                                                        sg.drawImage(bgMovieCustomFeatureBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieFacialFeatureRectangleMap.get("rightPupil").x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieFacialFeatureRectangleMap.get("rightPupil").y, null);
                                                    }
                                                }
                                            }
                                        }

                                        if(clientGui.getDevilizeFace().isSelected()){
                                            bgMovieFaceBI = colorUtils.swapLightImageColorsWithTargetColor(bgMovieFaceBI, getColorChangeThreshold());
                                            sg.drawImage(bgMovieFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                        }
                                        // Crown drawing and index cycling as in the other path.
                                        if(clientGui.getCrown().isSelected()){
                                            if(randomPicIndex ==-1){
                                                randomPicIndex = 0;
                                            }
                                            Image randomParodizeImage = parodizeCrownImages[randomPicIndex];
                                            int parodizeImageScaledHeight = randomParodizeImage.getHeight(null);
                                            if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y < parodizeImageScaledHeight ){
                                                parodizeImageScaledHeight = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y;//shrink the crown so it fits above the face
                                            }
                                            Image parodizeImageScaledToFitOnTopBgMovieFaceForehead = MediaFileUtil.resizeForOpenCVFrame(randomParodizeImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width,  parodizeImageScaledHeight);
                                            sg.drawImage(parodizeImageScaledToFitOnTopBgMovieFaceForehead, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - parodizeImageScaledHeight, null );
                                        }else{
                                            if((randomPicIndex+1) <= (parodizeCrownImages.length - 1)){
                                                randomPicIndex +=1;
                                            }else{
                                                randomPicIndex = 0;
                                            }
                                        }

                                        // Open-mouth analysis as in the other path.
                                        if(detectIfBgMovieFaceMouthIsOpened){
                                            Rect mouthOpeningRect = null;
                                            if(valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap !=null){
                                                mouthOpeningRect = bgMovieFacialFeatureRectangleMap.get("mouthOpening");
                                            }
                                            if(mouthOpeningRect !=null){
                                                if(mouthOpeningRect.height > currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace){
                                                    currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace = mouthOpeningRect.height;
                                                    imageWithBiggestMouthOpening = numberOfFramesCurrentBgVideoWasOn.intValue();
                                                }
                                                if(showOpenStatsMessage){
                                                    sg.drawString("Mouth Opened stats: height="+mouthOpeningRect.height , 0, 20);
                                                }
                                                System.out.println("Image with biggest mouth opening: "+imageWithBiggestMouthOpening+".jpg");
                                                if(mouthOpeningRect.height >= (averageMouthOpeningHeight * 1.5)){
                                                    bgMovieFaceBI = colorUtils.swapLightImageColorsWithTargetColor(bgMovieFaceBI, getColorChangeThreshold());
                                                    sg.drawImage(bgMovieFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                                }
                                            }else if(mouthOpeningRect==null && !skipDetectingBgMouthOpeningRectIfNotSavedInMap && bgMovieFacialFeatureRectangleMap.get("nose")!=null){
                                                int yAboveStartYToSearchFrom= bgMovieFacialFeatureRectangleMap.get("nose").y + bgMovieFacialFeatureRectangleMap.get("nose").height;
                                                List<Rect> mouthRectanglePossibilities = dfd.detectClosestFacialFeatureRectangles(useBgMovieFaceJustFeaturesBICustomForMouth ? bgMovieFaceJustFeaturesBICustom : bgMovieFaceJustFeaturesBI,  bgMovieFacialFeatureRectangleMap.get("nose"), useBgMovieFaceJustFeaturesBICustomForMouth ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), yAboveStartYToSearchFrom, Color.YELLOW, minMouthWidthInPixels , "mouth", mouthMaxSequentialXWithAnomolyYDiff, false, mouthMaxDiffBetweenYsForClosestX);
                                                int noseXMidpoint = bgMovieFacialFeatureRectangleMap.get("nose").x + Math.round(bgMovieFacialFeatureRectangleMap.get("nose").width/2f);
                                                int noseYMidpoint = bgMovieFacialFeatureRectangleMap.get("nose").y + Math.round(bgMovieFacialFeatureRectangleMap.get("nose").height/2f);
                                                Rect mouthRectangleClosestToNose = dfd.getRectangleClosestToMidpoint(noseXMidpoint, noseYMidpoint, mouthRectanglePossibilities);
                                                if(mouthRectangleClosestToNose != null && bgMovieFaceJustFeaturesBICustom!=null ){
                                                    boolean mouthRectangleFoundHasAtLeast1XWithinNoseXRange = false;
                                                    int maxPercentageOfMouthRectanglePixelsOutsideNoseXRange = 30;
                                                    boolean mouthRectanglePixelsOutsideNoseXRangeIsWithinAcceptablePercentageRange = false;
                                                    int mouthRectanglePixelsOutsideNoseXRange = 0;
                                                    int totalNumOfMouthRectanglePixels = mouthRectangleClosestToNose.width;
                                                    for(int j=mouthRectangleClosestToNose.x;j<mouthRectangleClosestToNose.x + totalNumOfMouthRectanglePixels ;j++ ){
                                                        if(j>=bgMovieFacialFeatureRectangleMap.get("nose").x && j <= (bgMovieFacialFeatureRectangleMap.get("nose").x + bgMovieFacialFeatureRectangleMap.get("nose").width)){
                                                            mouthRectangleFoundHasAtLeast1XWithinNoseXRange = true;
                                                        }else{
                                                            mouthRectanglePixelsOutsideNoseXRange += 1;
                                                        }
                                                    }
                                                    int percentageOfMouthRectanglePixelsOutsideNoseXRange = Math.round(((float)mouthRectanglePixelsOutsideNoseXRange/totalNumOfMouthRectanglePixels)*100.00f);
                                                    if(percentageOfMouthRectanglePixelsOutsideNoseXRange <= maxPercentageOfMouthRectanglePixelsOutsideNoseXRange){
                                                        mouthRectanglePixelsOutsideNoseXRangeIsWithinAcceptablePercentageRange = true;
                                                    }
                                                    BufferedImage bgMovieCustomMouthBI = null;
                                                    boolean mouthOpeningMeetsMinPercentageOfBlackPixels = false;
                                                    int minBlackPixelPercentageToBeCountedAsMouthOpening = 10;
                                                    bgMovieCustomMouthBI = bgMovieFaceJustFeaturesBICustom.getSubimage(mouthRectangleClosestToNose.x, mouthRectangleClosestToNose.y, mouthRectangleClosestToNose.width, mouthRectangleClosestToNose.height);
                                                    int numOfBlackPixelsInMouthRepresentingOpening = colorUtils.getPixelCountNotThisPixelColor( bgMovieCustomMouthBI, colorUtils.getColorNameFromColorStringName("White"), 0, 0, bgMovieCustomMouthBI.getWidth(), bgMovieCustomMouthBI.getHeight(), true,  bgMovieFacialFeatureRectangleMap.get("nose").x, bgMovieFacialFeatureRectangleMap.get("nose").x +bgMovieFacialFeatureRectangleMap.get("nose").width, mouthRectangleClosestToNose.x);
                                                    int totalNumOfPixelsOfMouthOpening = bgMovieCustomMouthBI.getWidth() * bgMovieCustomMouthBI.getHeight();
                                                    float percentageOfBlackPixelsInMouthRepresentingOpeningComparedToMouthOpeningArea = ((float) numOfBlackPixelsInMouthRepresentingOpening / totalNumOfPixelsOfMouthOpening) * 100.00f;
                                                    if(percentageOfBlackPixelsInMouthRepresentingOpeningComparedToMouthOpeningArea >= minBlackPixelPercentageToBeCountedAsMouthOpening){
                                                        mouthOpeningMeetsMinPercentageOfBlackPixels = true;
                                                    }
                                                    int totalNumOfPixelsOfFaceNoseImage = bgMovieFacialFeatureRectangleMap.get("nose").width * bgMovieFacialFeatureRectangleMap.get("nose").height;
                                                    boolean mouthOpeningAreaIsSmallerThanNoseArea = false;
                                                    if(totalNumOfPixelsOfMouthOpening < totalNumOfPixelsOfFaceNoseImage ){
                                                        mouthOpeningAreaIsSmallerThanNoseArea = true;
                                                    }
                                                    if(mouthRectangleFoundHasAtLeast1XWithinNoseXRange && mouthRectanglePixelsOutsideNoseXRangeIsWithinAcceptablePercentageRange && mouthOpeningMeetsMinPercentageOfBlackPixels && mouthOpeningAreaIsSmallerThanNoseArea){
                                                        if(mouthRectangleClosestToNose.height > currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace){
                                                            currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace = mouthRectangleClosestToNose.height;
                                                            imageWithBiggestMouthOpening = numberOfFramesCurrentBgVideoWasOn.intValue();
                                                        }
                                                        if(showOpenStatsMessage){
                                                            sg.drawString("Mouth Opened stats: height="+mouthRectangleClosestToNose.height , 0, 20);
                                                        }
                                                        String mouthOpeningValue = mouthRectangleClosestToNose.x+":"+mouthRectangleClosestToNose.y+":"+mouthRectangleClosestToNose.width+":"+mouthRectangleClosestToNose.height;
                                                        bgNameBgMovieMouthOpeningRectangleMap.put(numberOfFramesCurrentBgVideoWasOn+"", mouthOpeningValue);
                                                        String startOfEntry = ( bgNameBgMovieMouthOpeningRectangleMap.size() > 1 ? ", " : "");
                                                        FileUtil.writeToFile(startOfEntry + numberOfFramesCurrentBgVideoWasOn.intValue() + "=" + mouthOpeningValue, bgNameBgMovieMouthOpeningRectangleMapFilePath, true, false );
                                                    }else{
                                                        if(showOpenStatsMessage){
                                                            sg.drawString("No Mouth opening found" , 0, 20);
                                                        }
                                                    }
                                                }else{
                                                    if(showOpenStatsMessage){
                                                        sg.drawString("No Mouth opening found" , 0, 20);
                                                    }
                                                }
                                                System.out.println("Image with biggest mouth opening: "+imageWithBiggestMouthOpening+".jpg");
                                            }
                                        }
                                        // Same paste of the stored web cam face.
                                        if(drawWebCamFaceOnTopOfBgMovie){
                                            BufferedImage bi = null;
                                            if(colorEdgeDiffToHighlightJustFacialFeatures && previousWebCamFaceJustFeaturesBICustom!=null ){
                                                bi = previousWebCamFaceBI;
                                            }else{
                                                bi  = previousWebCamFaceBI;
                                            }
                                            BufferedImage resizedBI = MediaFileUtil.resize(bi, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height );
                                            sg.drawImage(resizedBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                        }

                                        if( webCamFacialFeatureRectangleMap!= null || previousWebCamFaceMouthRect!=null){
                                            Rect webCamFaceMouthRect = (webCamFacialFeatureRectangleMap == null ? null : webCamFacialFeatureRectangleMap.get("mouth"));
                                            if(webCamFaceMouthRect==null){
                                                webCamFaceMouthRect = previousWebCamFaceMouthRect;
                                            }else{
                                                previousWebCamFaceMouthRect = webCamFaceMouthRect;
                                            }
                                            if( webCamFacialFeatureRectangleMap!= null){
                                                if(bgMovieNoseBI==null && previousBgMovieFaceNoseBI !=null){
                                                    bgMovieNoseBI = previousBgMovieFaceNoseBI;
                                                }
                                            }
                                        }
                                        // Same wiggle as in the other path; the offset state is
                                        // shared by both paths and carried across frames.
                                        if(wiggleBgMovieFaceEyeBrows ){
                                            if(rightAndLeftEyeBrowAreWithinANoseOfEachOther){
                                                 int maxNumOfEyeBrowMovementsThisFrame = ((eyeBrowRectangles!=null && eyeBrowRectangles.size()>0) ? maxNumOfEyeBrowMovements * eyeBrowRectangles.size() :   maxNumOfEyeBrowMovements );
                                                 for (Rect rect : eyeBrowRectangles) {
                                                     if(rect!=null){
                                                         rect = new Rect(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + rect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + rect.y, rect.width, rect.height);
                                                         BufferedImage eyeBroImage = ((BufferedImage)bgImage).getSubimage(rect.x, rect.y, rect.width, rect.height);
                                                         Color origColor  = sg.getColor();
                                                         int rectMidPointColor = ((BufferedImage)bgImage).getRGB(Math.round(rect.x+(rect.width/2.0f)), rect.y + Math.round(rect.height/2.0f));
                                                         sg.setColor(new Color(rectMidPointColor));
                                                         if(eyeBrowMovingUp && currentNumOfEyeBrowMovement < maxNumOfEyeBrowMovementsThisFrame){
                                                             currentNumOfEyeBrowMovement +=1;
                                                         }else{
                                                             currentNumOfEyeBrowMovement-=1;
                                                             eyeBrowMovingUp = false;
                                                             if(currentNumOfEyeBrowMovement==0){
                                                                 eyeBrowMovingUp = true;
                                                                 currentNUmOfWebCamEyeBrowMovementsMimicedByBgMovieFace+=1;
                                                             }
                                                         }
                                                         int eyeBrowYPosition = rect.y - currentNumOfEyeBrowMovement;
                                                         sg.drawImage(eyeBroImage, rect.x, eyeBrowYPosition, null);
                                                         sg.setColor(origColor);
                                                         if(currentNUmOfWebCamEyeBrowMovementsMimicedByBgMovieFace == currentNumOfDetecteWebCamEyeBrowMovements){
                                                             System.out.println("mimiced all "+currentNumOfDetecteWebCamEyeBrowMovements+" web cam eye brow movements");
                                                         }else{
                                                             System.out.println((currentNumOfDetecteWebCamEyeBrowMovements-currentNUmOfWebCamEyeBrowMovementsMimicedByBgMovieFace)+" remaining web cam eye bro movement to be mimiced by bg movie face");
                                                         }
                                                         System.out.println("Moved eye bro");
                                                     }
                                                 }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }else{
                        sg.drawImage(bgImage, 0, 0, null);
                    }
                }
                if(turnOnFunImageEffect && imageFunEffectFilePath!=null  ){
                    // On the first image, counts the folder's entries as the sequence length;
                    // File.list returns null when the path is not a folder, and the resulting
                    // exception is caught below.
                    if(currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame.get() == 0){
                        System.out.println(imageFunEffectFilePath);
                        File folderWhereCurrentFunImageEffectImagesAreLocated = new File(imageFunEffectFilePath);
                        String[] images = folderWhereCurrentFunImageEffectImagesAreLocated.list();
                        currentFunImageEffectImageCount = images.length;
                    }
                    if(currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame.get() < currentFunImageEffectImageCount  ){
                        try {
                            Image decorationImage = ImageIO.read(new File(imageFunEffectFilePath+currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame.get()+".jpg"));
                            // An image is drawn only when a face was detected this frame or a face
                            // rectangle is stored; the text goes ten pixels right of that face's
                            // width.
                            if(detectedFace || previousWebCamFaceRect != null){
                                if(imageFunEffectText!=null){
                                    sg.drawString(imageFunEffectText, (previousWebCamFaceRect == null ? 0 : previousWebCamFaceRect.width)+10, 10);
                                }
                                sg.drawImage(decorationImage, 0, 0, null );
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // Each image stays for two frames: the counter goes from 0 to 1, then back
                        // to 0 as the index advances, so three images last six frames.
                        if(numberOfFramesCurrentDecorationImageFrameWasOn.get() < 1){//keep each image on screen for two frames
                            numberOfFramesCurrentDecorationImageFrameWasOn.getAndIncrement();
                        }else{
                            numberOfFramesCurrentDecorationImageFrameWasOn.set(0);
                            currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame.getAndIncrement();
                        }
                    }else{
                        // After the last image the sequence resets, the effect turns off, the
                        // stored face rectangle is cleared, and background faces missing from the
                        // cache are no longer detected.
                        skipDetectingBgFaceRectIfNotSavedInMap = true;
                        currentFunImageEffectImageCount = 0;
                        turnOnFunImageEffect = false;
                        currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame.set(0);
                        previousWebCamFaceRect = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            stopImage.getGraphics().drawString("Created by ClipFun Software from studio.example",0,0);
            // The edited frame is saved as "<frame>.jpg" in the web stream folder, including
            // during processVideo runs.
            if(saveEditedImage){
                try {
                    currentEditedImageFilePath = currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+".jpg";
                    ImageIO.write((BufferedImage) stopImage, "jpg", new File(currentEditedImageFilePath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The counter advances only in face-only mode with a background path set, even when
        // stopImage was null; processVideo's loop index stays in step because each call advances
        // it once.
        if(showFaceOnlyEffect && bgVideoImagePath!=null ){
            numberOfFramesCurrentBgVideoWasOn.incrementAndGet();
        }
        // Returns the same object that was edited, or the re-decoded copy when hand detection ran.
        return (BufferedImage)stopImage;
    }

	 /**
	  * Prints name=value for each boolean field declared in ife's runtime class, private ones
	  * included through setAccessible; inherited fields are not listed. An access failure is
	  * printed and the loop continues with the next field.
	  */
	 public void printBooleanFlags(ImageFunEffect ife){
	        java.lang.reflect.Field[] fields = ife.getClass().getDeclaredFields();
	        if(fields!=null){
	            System.out.println("Start of "+ife.getClass().getName()+" boolean flag printout");
	            for (java.lang.reflect.Field field : fields) {
	                if (field.getType().getSimpleName().equalsIgnoreCase("boolean")) {
	                    try {
	                    	field.setAccessible(true);
	                        System.out.println(field.getName()+"="+field.getBoolean(ife));
	                    } catch (IllegalArgumentException e) {
	                        e.printStackTrace();
	                    } catch (IllegalAccessException e) {
	                        e.printStackTrace();
	                    }
	                }

	            }
	        }
	    }




	     /**
		 * @return the drawBorderAroundEyeBros
		 */
		public boolean isDrawBorderAroundEyeBros() {
			return drawBorderAroundEyeBros;
		}



		/**
		 * @param drawBorderAroundEyeBros the drawBorderAroundEyeBros to set
		 */
		public void setDrawBorderAroundEyeBros(boolean drawBorderAroundEyeBros) {
			this.drawBorderAroundEyeBros = drawBorderAroundEyeBros;
		}



		/**
		 * Handles one frame for JMF. The JPEG round trip turns whatever BufferToImage returned
		 * into a decoded BufferedImage before processImage edits it; if the write or read fails,
		 * the original image is processed.
		 */
		public synchronized int process(Buffer in, Buffer out) {

		Image stopImage=null;

		VideoFormat videoFormat=(VideoFormat)in.getFormat();
		BufferToImage stopBuffer=new BufferToImage(videoFormat);
		stopImage=stopBuffer.createImage(in);
		// re-encode the frame through a JPEG byte stream before processing it

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write((BufferedImage)stopImage,"jpg", baos);
			stopImage= ImageIO.read(new ByteArrayInputStream(baos.toByteArray()));
		} catch (IOException e) {
			e.printStackTrace();
		}


		stopImage=processImage(stopImage);


		float framRate=30.0F;

		// The edited image becomes a new buffer at a fixed 30 frames per second. copy moves its
		// data, format and length into in, and the data arrays of in and out are then swapped, so
		// out carries the edited frame and in receives out's old array. Returning 0 reports the
		// buffer as processed.
		Buffer myOutbuffer = ImageToBuffer.createBuffer(stopImage,framRate);

			in.copy(myOutbuffer);
		Object tempData = in.getData();
		in.setData(out.getData());
		out.setData(tempData);
		out.setFormat(in.getFormat());
		out.setLength(in.getLength());
		out.setOffset(in.getOffset());
		return 0;
	}
	/**
	 * Collects the keys in the map's iteration order and walks the last topNumberOfPrimaryColors
	 * of them backwards, keeping the largest MSE between primaryColorName and any color name in
	 * those groups. With 6 keys and 4 wanted it reads positions 5 to 2; with 3 keys it reads all
	 * of them. An empty map gives 0.
	 */
	public int getMaxMSEFromPrimaryColorNamesMap(Map<Integer,Set<String>> primaryColorNamesMap,ColorUtils.ColorName primaryColorName,int topNumberOfPrimaryColors){
		Set<String> primaryColorSet=null;
		int  maxPrimaryColorCalculatedMSEFromMostOccuringPrimaryColor=0;
		Integer[] primKeysArray=new Integer[primaryColorNamesMap.size()];
		primKeysArray=primaryColorNamesMap.keySet().toArray(primKeysArray);
		int goingBackThisManyPrimKeys=primKeysArray.length-topNumberOfPrimaryColors;
		int start=0;
		if(goingBackThisManyPrimKeys<0){
			start=0;
		}
		else{
			start=goingBackThisManyPrimKeys;
		}
		for(int i=primKeysArray.length-1;i>=start;i--){
			primaryColorSet=primaryColorNamesMap.get(primKeysArray[i]);
			if(primaryColorSet!=null){
				Iterator<String> primaryColorSetIteraor=primaryColorSet.iterator();
				while(primaryColorSetIteraor.hasNext()){
					String colorStringName=primaryColorSetIteraor.next();

					ColorUtils.ColorName colorName=colorUtils.getColorNameFromColorStringName(colorStringName);
					int colorToPrimaryColorCalculatedMse=primaryColorName.computeMSE(colorName.getR(), colorName.getG(), colorName.getB());
					if(colorToPrimaryColorCalculatedMse>maxPrimaryColorCalculatedMSEFromMostOccuringPrimaryColor){
						maxPrimaryColorCalculatedMSEFromMostOccuringPrimaryColor=colorToPrimaryColorCalculatedMse;
					}
				}
			}
		}

		return maxPrimaryColorCalculatedMSEFromMostOccuringPrimaryColor;
	}
	/**
	 * In a 352-wide frame the middle is 176, so a face whose left edge is at x 100 goes to the
	 * left set even if it extends past the middle. Each face rectangle must lie inside the image,
	 * or getSubimage throws.
	 */
	public void analyzeFacesPrimaryColors(BufferedImage bgImage,Rect[] bgMovieFaceRects){
		// split faces by the image's horizontal midpoint and record each face's top primary color
		int xMidPoint=Math.round(bgImage.getWidth(null)/2f);
		int faceYStartPoint=0;
		int faceXStartPoint=0;
		Map<Integer,Set<String>> primaryColorNamesMap=null;
		if ((bgMovieFaceRects != null)&&(bgMovieFaceRects.length>0)){
			System.out.println("found bg movie faces of length "+bgMovieFaceRects.length);
			for (Rect r:bgMovieFaceRects){
				faceXStartPoint=r.x;
				faceYStartPoint=r.y;
				BufferedImage bgMovieFaceRectBI=bgImage.getSubimage(faceXStartPoint, faceYStartPoint, r.width,r.height);
				primaryColorNamesMap=colorUtils.justGetPrimaryColorMap(bgMovieFaceRectBI, 0, 0, bgMovieFaceRectBI.getWidth(), bgMovieFaceRectBI.getHeight());
				ColorUtils.ColorName colorName=colorUtils.getPrimaryColorByPostionFromTopInPrimaryColorNamesMap(primaryColorNamesMap, 1);
				if (faceXStartPoint<xMidPoint){
					System.out.println("Left of midpoint primary face color = "+colorName);
					Set<String> primaryColors=leftPrimaryFaceColors.get("left");
					if(primaryColors==null){
						primaryColors=new LinkedHashSet<String>();
					}
					primaryColors.add(colorName.getName());
					leftPrimaryFaceColors.put("left", primaryColors);
				}
				else{
					System.out.println("Right of midpoint primary face color = "+colorName);
					Set<String> primaryColors=rightPrimaryFaceColors.get("right");
					if(primaryColors==null){
						primaryColors=new LinkedHashSet<String>();
					}
					primaryColors.add(colorName.getName());
					rightPrimaryFaceColors.put("right", primaryColors);
				}
			}
		}
		System.out.println(leftPrimaryFaceColors);
		System.out.println(rightPrimaryFaceColors);
	}
	/**
	 * Prints, for each color group, the MSE between each color name and the given primary color; a
	 * null primary color prints nothing.
	 */
	public void processPrimaryColorNamesMapMSEToPrimaryColor(Map<Integer,Set<String>> primaryColorNamesMap,ColorUtils.ColorName primaryColorName){
		if(primaryColorName!=null){
			Iterator<Map.Entry<Integer,Set<String>>> primaryColorNameMapIterator=primaryColorNamesMap.entrySet().iterator();
			Set<String> primaryColorSet=null;
			while(primaryColorNameMapIterator.hasNext()){
				Map.Entry<Integer,Set<String>> pairs = primaryColorNameMapIterator.next();
				primaryColorSet=pairs.getValue();
				if(primaryColorSet!=null){
					Iterator<String> primaryColorSetIteraor=primaryColorSet.iterator();
					System.out.print("[");
					while(primaryColorSetIteraor.hasNext()){
						String colorStringName=primaryColorSetIteraor.next();

						ColorUtils.ColorName colorName=colorUtils.getColorNameFromColorStringName(colorStringName);
						int colorToPrimaryColorCalculatedMse=primaryColorName.computeMSE(colorName.getR(), colorName.getG(), colorName.getB());
						System.out.print(colorName.getName()+":and:primarycolor:mse="+colorToPrimaryColorCalculatedMse+",");
					}
					System.out.print("]");
				}
			}

		}
	}



	 /**
	  * Copies the pixel data into a new image with the same color model, so drawing on the copy
	  * leaves the original untouched; image properties are not carried over.
	  */
	 public static BufferedImage deepCopy(BufferedImage bi) {
		 ColorModel cm = bi.getColorModel();
		 boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		 WritableRaster raster = bi.copyData(null);
		 return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	 }


/**
 * JMF plug-in name reported for this effect.
 */
public String getName() {
    return "Motion Detection Codec";
}

public String getBgVideoImagePath() {
	return bgVideoImagePath;
}

public void setBgVideoFilePath(String bgVideoImagePath) {
	// Changing from one non-null path to another restarts the counter at 0 in a new AtomicInteger;
	// setting null stops processImage from loading frames and advancing the counter.
	if(bgVideoImagePath!=null&&this.bgVideoImagePath!=null){
		numberOfFramesCurrentBgVideoWasOn=new AtomicInteger(0);
	}
	this.bgVideoImagePath = bgVideoImagePath;
}

public boolean isSaveEditedImage() {
	return saveEditedImage;
}

public void setSaveEditedImage(boolean saveEditedImage) {
	this.saveEditedImage = saveEditedImage;
}

public boolean isDetectEyeBros() {
	return detectEyeBros;
}

public void setDetectEyeBros(boolean detectEyeBros) {
	this.detectEyeBros = detectEyeBros;
}

/**
 * JMF life-cycle hooks; nothing is opened or released.
 */
public void open() {
}

public void close() {
}

public void reset() {
}

public Object getControl(String controlType) {
    // Prints the requested control type and offers no controls.
    System.out.println(controlType);
    return null;
}

public Object[] getControls() {
    return null;
}

public Format matches(Format in, Format outs[]) {
    // Returns the first candidate that in matches, JMF treating unspecified fields as wildcards;
    // none gives null.
    for (int i = 0; i < outs.length; i++) {
        if (in.matches(outs[i]))
            return outs[i];
    }
    return null;
}


/**
 * Returns a byte array of at least newSize as the buffer's data: a large enough array is reused, a
 * smaller one is copied into a new array (100 bytes growing to 300 keep their first 100), and
 * non-byte data is replaced by a zeroed array.
 */
byte[] validateByteArraySize(Buffer buffer,int newSize) {
    Object objectArray=buffer.getData();
    byte[] typedArray;

    if (objectArray instanceof byte[]) { 
        typedArray=(byte[])objectArray;
        if (typedArray.length>=newSize){
            return typedArray;
        }
        byte[] tempArray=new byte[newSize];
        System.arraycopy(typedArray,0,tempArray,0,typedArray.length);
        typedArray=tempArray;
    } else {
        typedArray=new byte[newSize];
    }

    buffer.setData(typedArray);
    return typedArray;
}


private void setPixelSpace(int newSpace){
    // Sampling gap used by averageInSquare: 0 reads every pixel, 1 every second pixel.
    this.pixelSpace=newSpace;
}

public ClientGui getClientGui() {
	return clientGui;
}

public void setClientGui(ClientGui clientGui) {
	// Must run before processImage or setFlagsForFastProcessingOfBgMovie.
	this.clientGui = clientGui;
}

public boolean isTurnOnFunImageEffect() {
	return turnOnFunImageEffect;
}

public void setTurnOnFunImageEffect(boolean turnOnFunImageEffect) {
	// Turning the effect on also latches startProcessing on the next frame.
	this.turnOnFunImageEffect = turnOnFunImageEffect;
}

public String getCurrentEditedImageFilePath() {
	return currentEditedImageFilePath;
}

public void setCurrentEditedImageFilePath(String currentEditedImageFilePath) {
	this.currentEditedImageFilePath = currentEditedImageFilePath;
}


public int getColorChangeThreshold() {
	return colorChangeThreshold;
}

public void setColorChangeThreshold(int colorChangeThreshold) {
	this.colorChangeThreshold = colorChangeThreshold;
}


public boolean isDetectWebCamSmile() {
	return detectWebCamSmile;
}

public void setDetectWebCamSmile(boolean detectWebCamSmile) {
	this.detectWebCamSmile = detectWebCamSmile;
}

public boolean isDetectWebCamMotion() {
	return detectWebCamMotion;
}

public void setDetectWebCamMotion(boolean detectWebCamMotion) {
	this.detectWebCamMotion = detectWebCamMotion;
}

public boolean isDetectBgMovieMotion() {
	return detectBgMovieMotion;
}
public void setDetectBgMovieMotion(boolean detectBgMovieMotion) {
	this.detectBgMovieMotion = detectBgMovieMotion;
}


public boolean isDetectWebCamFacialFeatures() {
	return detectWebCamFacialFeatures;
}
public void setDetectWebCamFacialFeatures(boolean detectWebCamFacialFeatures) {
	this.detectWebCamFacialFeatures = detectWebCamFacialFeatures;
}


public boolean isDrawWebCamFaceOnTopOfBgMovie() {
	return drawWebCamFaceOnTopOfBgMovie;
}
public void setDrawWebCamFaceOnTopOfBgMovie(boolean drawWebCamFaceOnTopOfBgMovie) {
	this.drawWebCamFaceOnTopOfBgMovie = drawWebCamFaceOnTopOfBgMovie;
}

public boolean isDetectBgMovieFace() {
	return detectBgMovieFace;
}

public void setDetectBgMovieFace(boolean detectBgMovieFace) {
	this.detectBgMovieFace = detectBgMovieFace;
}

public boolean isDetectBgMovieFaceProfile() {
	return detectBgMovieFaceProfile;
}

public void setDetectBgMovieFaceProfile(boolean detectBgMovieFaceProfile) {
	this.detectBgMovieFaceProfile = detectBgMovieFaceProfile;
}

public boolean isDetectBgMovieFacialFeatures() {
	return detectBgMovieFacialFeatures;
}

public boolean isProcessingNewVideo() {
	return processingNewVideo;
}
public void setProcessingNewVideo(boolean processingNewVideo) {
	this.processingNewVideo = processingNewVideo;
}
public int getStartFrameNum() {
	return StartFrameNum;
}
public void setStartFrameNum(int startFrameNum) {
	StartFrameNum = startFrameNum;
}
/**
 * @param detectBgMovieFacialFeatures the detectBgMovieFacialFeatures to set
 */
public void setDetectBgMovieFacialFeatures(boolean detectBgMovieFacialFeatures) {
	this.detectBgMovieFacialFeatures = detectBgMovieFacialFeatures;
}
/**
 * @return the drawBorderAroundFace
 */
public boolean isDrawBorderAroundFace() {
	return drawBorderAroundFace;
}
/**
 * @param drawBorderAroundFace the drawBorderAroundFace to set
 */
public void setDrawBorderAroundFace(boolean drawBorderAroundFace) {
	this.drawBorderAroundFace = drawBorderAroundFace;
}
/**
 * @return the detectWebCamFace
 */
public boolean isDetectWebCamFace() {
	return detectWebCamFace;
}
/**
 * @param detectWebCamFace the detectWebCamFace to set
 */
public void setDetectWebCamFace(boolean detectWebCamFace) {
	this.detectWebCamFace = detectWebCamFace;
}
/**
 * @return the detectWebCamFaceProfile
 */
public boolean isDetectWebCamFaceProfile() {
	return detectWebCamFaceProfile;
}
/**
 * @param detectWebCamFaceProfile the detectWebCamFaceProfile to set
 */
public void setDetectWebCamFaceProfile(boolean detectWebCamFaceProfile) {
	this.detectWebCamFaceProfile = detectWebCamFaceProfile;
}
/**
 * @return the stopConvertingWebCamImageToJavaImageAfterFirstHit
 */
public boolean isStopConvertingWebCamImageToJavaImageAfterFirstHit() {
	return stopConvertingWebCamImageToJavaImageAfterFirstHit;
}
/**
 * @param stopConvertingWebCamImageToJavaImageAfterFirstHit the stopConvertingWebCamImageToJavaImageAfterFirstHit to set
 */
public void setStopConvertingWebCamImageToJavaImageAfterFirstHit(
		boolean stopConvertingWebCamImageToJavaImageAfterFirstHit) {
	this.stopConvertingWebCamImageToJavaImageAfterFirstHit = stopConvertingWebCamImageToJavaImageAfterFirstHit;
}


/**
 * @return the colorEdgeDiffToHighlightJustFacialFeatures
 */
public boolean isColorEdgeDiffToHighlightJustFacialFeatures() {
	return colorEdgeDiffToHighlightJustFacialFeatures;
}
/**
 * @param colorEdgeDiffToHighlightJustFacialFeatures the colorEdgeDiffToHighlightJustFacialFeatures to set
 */
public void setColorEdgeDiffToHighlightJustFacialFeatures(boolean colorEdgeDiffToHighlightJustFacialFeatures) {
	this.colorEdgeDiffToHighlightJustFacialFeatures = colorEdgeDiffToHighlightJustFacialFeatures;
}
public BufferedImage getPreviousWebCamFaceJustFeaturesBI() {
	return previousWebCamFaceJustFeaturesBI;
}
public void setPreviousWebCamFaceJustFeaturesBI(BufferedImage previousWebCamFaceJustFeaturesBI) {
	this.previousWebCamFaceJustFeaturesBI = previousWebCamFaceJustFeaturesBI;
}
/**
 * @return the saveWebCamFace
 */
public boolean isSaveWebCamFace() {
	return saveWebCamFace;
}
/**
 * @param saveWebCamFace the saveWebCamFace to set
 */
public void setSaveWebCamFace(boolean saveWebCamFace) {
	this.saveWebCamFace = saveWebCamFace;
}
/**
 * @return the saveBgMovieFace
 */
public boolean isSaveBgMovieFace() {
	return saveBgMovieFace;
}
/**
 * @param saveBgMovieFace the saveBgMovieFace to set
 */
public void setSaveBgMovieFace(boolean saveBgMovieFace) {
	this.saveBgMovieFace = saveBgMovieFace;
}
public String getImageFunEffectFilePath() {
	return imageFunEffectFilePath;
}
public void setImageFunEffectFilePath(String imageFunEffectFilePath) {
	this.imageFunEffectFilePath = imageFunEffectFilePath;
}
public String getImageFunEffectText() {
	return imageFunEffectText;
}
public void setImageFunEffectText(String imageFunEffectText) {
	this.imageFunEffectText = imageFunEffectText;
}


/**
 * @return the numberOfFramesCurrentBgVideoWasOn
 */
public AtomicInteger getNumberOfFramesCurrentBgVideoWasOn() {
	// Returns the live counter; it can be replaced later, so read it again instead of keeping the
	// reference.
	return numberOfFramesCurrentBgVideoWasOn;
}
/**
 * @param numberOfFramesCurrentBgVideoWasOn the numberOfFramesCurrentBgVideoWasOn to set
 */
public void setNumberOfFramesCurrentBgVideoWasOn(AtomicInteger numberOfFramesCurrentBgVideoWasOn) {
	// processImage keys maps and file names by this value; processVideo sets it before each run.
	this.numberOfFramesCurrentBgVideoWasOn = numberOfFramesCurrentBgVideoWasOn;
}
/**
 * @return the videoId
 */
public String getVideoId() {
	return videoId;
}

	/**
	 * Rebuilds every cache path from the new id and the static bgMovieUpperBodyColor read now, so
	 * a face id change takes effect only through another call, and loadRectangleMaps must follow
	 * to load the new files. The storage folder is created one level deep, relying on the static
	 * block for its parent.
	 */
	public void setVideoId(String videoId) {
		this.videoId = videoId;
		videoStorageFolderPath = MEDIA_PATH + "/storage/" + videoId + File.separatorChar;
		File videoStorageFolder = new File(videoStorageFolderPath);
		if (!videoStorageFolder.exists()) {
			videoStorageFolder.mkdir();
		}
		bgNameBgMovieAllFaceRectanglesMapFilePath = videoStorageFolderPath + "allFaceRectangles_" + processingVideoFrameSize + 
				  "_" + videoId + ".txt";
		bgNameBgMovieFaceRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + processingVideoFrameSize +
				  "_" + videoId + ".txt";
		bgNameBgMovieRightEyeRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "rightEye" +
				  "_" + processingVideoFrameSize + "_" + videoId + ".txt";
		bgNameBgMovieLeftEyeRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "leftEye" + 
				  "_" + processingVideoFrameSize + "_" + videoId + ".txt";
		bgNameBgMovieNoseRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "nose" + 
				  "_" + processingVideoFrameSize + "_" + videoId + ".txt";
		bgNameBgMovieMouthRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "mouth" +
				  "_" + processingVideoFrameSize + "_" + videoId + ".txt";
		bgNameBgMovieMouthOpeningRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "mouthopening" +
				  "_" + processingVideoFrameSize + "_" + videoId + ".txt";
		// Only the null check in processImage uses this path.
		bgVideoImagePath = "http://media.example/videos/images/" + videoId + "/" + processingVideoFrameSize;
	}
  
	public boolean isShowFaceOnlyEffect() {
		return showFaceOnlyEffect;
	}
	
	public void setShowFaceOnlyEffect(boolean showFaceOnlyEffect) {
		this.showFaceOnlyEffect = showFaceOnlyEffect;
	}
  
	/**
	 * Example for 176 × 144 and side 5: 35 columns plus one for the leftover pixel gives 36, 28
	 * rows plus one for the leftover 4 gives 29, so 1044 squares. The three grids are reallocated,
	 * so earlier averages are lost.
	 */
	private void changeSqSize(int newSide) {
		
		sqSide = newSide;
		sqArea = newSide * newSide;
		int wid = imageWidth / sqSide, hei = imageHeight / sqSide;
		sqWidthLeftover = imageWidth % sqSide;
		sqHeightLeftover = imageHeight % sqSide;
		
		if (sqWidthLeftover > 0){
		      wid += 1;   
		}
		if (sqHeightLeftover > 0) {
		      hei += 1;
	    }
		numberOfSquaresWide = wid ;
		numberOfSquaresHigh = hei ;
		numberOfSquares = wid * hei ;                       //wid = width of grid in small squares
		newImageSquares = new int[ numberOfSquares ];
		oldImageSquares = new int[ numberOfSquares ];
		changedSquares = new int[ numberOfSquares ];
	}
	
	/**
	 * Adds the sampled pixels of one square and divides by its full area whatever the sampling
	 * step; startX, startY and the size must stay inside bwPixels's imageWidth-wide rows.
	 */
	private int averageInSquare(int startX, int startY, int sqWidth, int sqHeight) {
		
		int average = 0;
		
		for (int i = 0; i < sqHeight; i += (1 + pixelSpace)) {             //actual size of square is sqWidth x sqHeight
			for (int j = 0; j < sqWidth; j += (1 + pixelSpace)) {
				average += bwPixels[ (startY + i) * imageWidth + startX + j ];   //add color values of pixels
			}
		}
		average /= (sqWidth * sqHeight);
		                              
		return average;
	}
	
//**********************************************************************************
//  process new ( last and most recent ) grid frame image                   
//**********************************************************************************
	private void updateSquares() {
		
		// The previous averages are copied aside before being overwritten, so oldNewChange
		// compares this frame with the last.
		System.arraycopy( newImageSquares, 0, oldImageSquares, 0, newImageSquares.length );       //old (previous frame) image grid
		  
		int sqCount = 0;
		
		for (int j = 0; j < imageHeight; j += sqSide) {
			for (int i = 0; i < imageWidth; i += sqSide) {
				// Squares are filled row by row, and edge squares use the leftover size: in a
				// 176-wide frame with side 5, x 175 is past 171, so that column's squares are 1
				// pixel wide.
				if (i <= imageWidth - sqSide && j <= imageHeight - sqSide) {               //middle part of image
					newImageSquares[ sqCount ] = averageInSquare(i, j, sqSide, sqSide );
				}
				else if (i > imageWidth - sqSide && j <= imageHeight - sqSide) {           //right End square (last column but not at bottom of image)
					newImageSquares[ sqCount ] = averageInSquare(i, j, sqWidthLeftover, sqSide);
				}
				else if (i <= imageWidth - sqSide && j > imageHeight - sqSide) {           //bottom End square (last horizontal row but not in last column)
					newImageSquares[ sqCount ] = averageInSquare(i, j, sqSide, sqHeightLeftover);
				}
				else if (i > imageWidth - sqSide && j > imageHeight - sqSide) {            //lower End square ( last column and last row, last element in grid)
					newImageSquares[ sqCount ] = averageInSquare(i, j, sqWidthLeftover, sqHeightLeftover);
				}
				sqCount++;
			}
		}
	}
	
	private void oldNewChange() {
		
		// Stores the absolute change per square; both grids must come from the same changeSqSize
		// call.
		for (int i = 0; i <= numberOfSquares - 1; i++) {
			int difference = Math.abs( newImageSquares[ i ] - oldImageSquares[ i ] ) ;
			changedSquares[ i ] = difference;        // difference between same square in new and old frame (with sqSide x sqSide dimension )
		}	
	}
  
	/**
	 * synchronized with process, so new settings apply between frames. A changed side rebuilds the
	 * grids; simplified keeps the colors and thresholds. updateRequested records that settings
	 * arrived.
	 */
	public synchronized void updateModel(
			boolean visualize,
			boolean serverActive,
			boolean simplified,
			int[] threshs,
			int[] colors,
			int sqSide,
			int det_thresh) {
		
		this.visualize=visualize;
		this.serverActive=serverActive;
		if (sqSide != this.sqSide) {
			changeSqSize(sqSide);
		}
		if (!simplified) {
			
			System.out.println((colors == null) + " " + (this.colors == null));
			System.arraycopy(colors, 0, this.colors, 0, colors.length);
			System.arraycopy(threshs, 0, this.threshs, 0, colors.length);
			this.det_thresh = det_thresh;
		}
		
		updateRequested=true;
	}
	
	public boolean isVisual() {
		return visualize;
	}
	
	/**
	 * Returns the live arrays, so changes by the caller reach the effect.
	 */
	public int[] getThreshholds() {
		return threshs;
	}
  
	public boolean isServerActive() {
		return serverActive;
	}
	
	public int[] getColors() {
		return colors;
	}
  
	public int getSqSide() {
		return sqSide;
	}
  
	/**
	 * Prepares a video offline by feeding its extracted frames through processImage. For a new
	 * video it finds where to start, extracts frames if needed, processes the range and writes a
	 * completion marker; an already marked video is skipped with the progress bar at 100. For an
	 * existing video it positions the counter and, if asked, replays every frame. clientGui
	 * supplies the ffmpeg path and progress widgets.
	 */
	public void processVideo(boolean newVideo, String videoId, boolean processVideoAutomaticallyWhenNotNewVideo, boolean startFromManuallySetImage, boolean fastNewVideoProcessing, int desiredStartFrame, int desiredEndFrame) {
  		long startTimeMillis = System.currentTimeMillis();
		//a user-selected start frame means processing does not resume from the highest completed frame
		if (desiredStartFrame != -1) {
			startFromManuallySetImage = true;
		}
    	String ffmpegFilePath = clientGui.getDownloadedFFMPEGFilePath();
    	if (newVideo) {
     		// Only the "Center" position is prepared, so the loop runs once.
     		String[] uniqueFacePositionIds = {"Center"};
			int positionIteration = 0; //counts the face positions processed so far. Used to estimate overall completion percentage
			int startFrame = -1;
			int endFrame = -1;
			boolean createNewVideoProcessedFile = false;
			int resumeProcessingFromThisFrame = -1;
			int previousProcessingCompletionPercentage = -1;
    		for (String position : uniqueFacePositionIds)  {
    			bgMovieUpperBodyColor = position;
    			// These static writes do not change processingVideoFrameSize, which was computed
    			// when the class loaded.
    			webCamVideoFrameWidth = 352;
    			webCamVideoFrameHeight = 288;
    			
    			// assign start frames
    			startFrame = (desiredStartFrame == -1) ? 1 : desiredStartFrame;
    			int minBgMovieUpperBodyPixelPercentageMeetingColorThreshold = 10;
    			this.prepareToProcessVideo(newVideo, bgMovieUpperBodyColor, minBgMovieUpperBodyPixelPercentageMeetingColorThreshold, startFrame, uniqueFacePositionIds, fastNewVideoProcessing);
    			
    			// Order matters: prepareToProcessVideo has set the static face id that setVideoId
    			// builds paths from, and loadRectangleMaps then reads those files.
    			this.setVideoId(videoId);
    			this.loadRectangleMaps();
    			long highestFrameCompleted = this.getHeighestFrameCompleted(this.getBgNameBgMovieFaceRectangleMap());
    			// Steps back one frame so the last cached frame is processed again: 500 becomes
    			// 499. For an empty map Long.MIN_VALUE stays, and its int cast is 0.
    			if (highestFrameCompleted > 1) {
    				highestFrameCompleted--;
    			}
    			startFrame = (startFromManuallySetImage) ? startFrame : (int)highestFrameCompleted;

    			//confirm video extracted to images
    			String videoFilePath = ClientGui.SHOWS_PATH + File.separatorChar + this.getVideoId() + ".mp4";
    			String imagesDirectory = this.confirmVideoImagesAreExtracted(ffmpegFilePath, this.getVideoId(), videoFilePath);
    			File imagesDirectoryFile = new File(imagesDirectory);

    			// The folder also holds the extraction marker, so one less than its entry count is
    			// taken as the last frame.
    			endFrame = (desiredEndFrame == -1) ? imagesDirectoryFile.list().length-1 : desiredEndFrame;
    			
    			boolean isVideoProcessedAlready = this.isVideoProcessed(videoId, desiredStartFrame, desiredEndFrame);
    			if (!isVideoProcessedAlready) {
    				createNewVideoProcessedFile = true;
	    			System.out.println("Processing " + position + " face on " + (endFrame-startFrame+1) + " images from: " + startFrame + " to " + endFrame);
	    			
	    			// A range of a single frame processes nothing, yet the marker is still written
	    			// afterward.
	    			if (startFrame != endFrame) {
	    				int totalNumOfImagesToProcess = (endFrame - startFrame) + 1;
		    			resumeProcessingFromThisFrame = -1;
		    			
		    			// check to see which frames have already been processed. No point in starting at beginning
		    				for (int i = startFrame; i <= endFrame; i++) {
		    					String faceRectangleValue = bgNameBgMovieFaceRectangleMap.get(i + "");
		    					if (faceRectangleValue != null && !faceRectangleValue.trim().isEmpty()) {
	    							resumeProcessingFromThisFrame = i;
		    					}
		    				}
		    				
		    				if (resumeProcessingFromThisFrame != -1) {
		    					startFrame = resumeProcessingFromThisFrame;
		    				}
		    			
	    				// processImage keys every result by this counter and advances it once per
	    				// call, keeping it equal to i through the loop.
	    				this.setNumberOfFramesCurrentBgVideoWasOn(new AtomicInteger(startFrame));

					for (int i = startFrame; i <= endFrame; i++) {
						  try {
							  //percentage completion
							  int totalProcessedFramesFromVideo = (positionIteration*totalNumOfImagesToProcess) + (i - desiredStartFrame + 1);
							  double processingCompletionPercentage = ((double)totalProcessedFramesFromVideo / (uniqueFacePositionIds.length * totalNumOfImagesToProcess)) * 100;
							  if (processingCompletionPercentage == 100) {
								  processingCompletionPercentage = 100; //edge case
							  }
							  int processingCompletionPercentageInt = (int)Math.floor(processingCompletionPercentage);
							  
							  // The GUI is touched only when the whole percentage changes, about a
							  // hundred times per run at most.
							  if (previousProcessingCompletionPercentage != processingCompletionPercentageInt) {
								  String processingCompletionPercentageMessage = "Prepared " + processingCompletionPercentageInt + "% of video for you to parodize. Please wait...";
								  clientGui.getProgressBarStep().setText("Preparing Video Step 3 of 3:");
						          clientGui.getProgressBarStep().setVisible(true);
								  clientGui.getProgressBar().setStringPainted(true);
								  clientGui.getProgressBar().setValue(processingCompletionPercentageInt);
								  clientGui.getProgressBar().setVisible(true);
								  previousProcessingCompletionPercentage = processingCompletionPercentageInt;
								  clientGui.notifyUser(processingCompletionPercentageMessage);
								  System.out.println(processingCompletionPercentageMessage);
							  }
							  
						      // A frame that fails to read is reported and skipped.
						      BufferedImage image = ImageIO.read(new File(imagesDirectory + File.separatorChar + i + ".jpg"));
						      this.processImage(image);
						      System.out.println("image " + i);
					      } catch (IOException e) {
					          e.printStackTrace();
					      }
					}
	    			}
	    			positionIteration++;
    			} else {
    // An existing marker skips processing entirely and shows the bar as complete.
    System.out.println("Video processed already from start frame: " + startFrame + " to end frame: " + endFrame);
    clientGui.getProgressBar().setStringPainted(true);
	clientGui.getProgressBar().setValue(100);
	clientGui.getProgressBar().setVisible(true);  
    break; //video is already processed, remaining positions are skipped
    			}
    		}

    		//create new video processing file
    		if (createNewVideoProcessedFile) {
    	        String videoProcessingFilePath = this.getVideoProcessingFilePath(videoId, desiredStartFrame, desiredEndFrame);
    	        File videoProcessingFile = new File(videoProcessingFilePath);
    	        try {
    				videoProcessingFile.createNewFile();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}

    	} else {
			// Existing videos use the face ids in uniqueFaceIds and the fast-processing flag. Unlike
			// the new-video branch, the resume frame is not stepped back.
			webCamVideoFrameWidth = 352;
			webCamVideoFrameHeight = 288;
			int startingImageFrameNum = 1;
			
			int minBgMovieUpperBodyPixelPercentageMeetingColorThreshold = 10;
	    	// Replay uses the static face ids and fast mode, so only the edited frames are saved.
	    	this.prepareToProcessVideo(newVideo, bgMovieUpperBodyColor, minBgMovieUpperBodyPixelPercentageMeetingColorThreshold, startingImageFrameNum, uniqueFaceIds, true);
	    	this.setVideoId(videoId);
	    	this.loadRectangleMaps();
	    	long highestFrameCompleted = this.getHeighestFrameCompleted(this.getBgNameBgMovieFaceRectangleMap());
	    	startingImageFrameNum = (startFromManuallySetImage) ? startingImageFrameNum : (int)highestFrameCompleted;

	    	//confirm video extracted to images
	    	String videoFilePath = ClientGui.SHOWS_PATH + File.separatorChar + this.getVideoId() + ".mp4";
	    	String imagesDirectory = this.confirmVideoImagesAreExtracted(ffmpegFilePath, this.getVideoId(), videoFilePath);
	    	File imagesDirectoryFile = new File(imagesDirectory);
	    	int numOfImages = imagesDirectoryFile.list().length -1;
	    	// processImage's frame counter wraps after the last frame
	    	setEndFrameNum(numOfImages);

	    	// Positions the counter; processImage then advances and wraps it during playback.
	    	this.setNumberOfFramesCurrentBgVideoWasOn(new AtomicInteger(startingImageFrameNum));
	    	
			  // Without automatic processing the counter is only positioned for live playback.
			  if (processVideoAutomaticallyWhenNotNewVideo) {  
				for (int i = startingImageFrameNum; i <= numOfImages; i++) {
				  try {
				      BufferedImage image = ImageIO.read(new File(imagesDirectory + File.separatorChar + i + ".jpg"));
				      this.processImage(image);
				      System.out.println("image " + i);
			      } catch (IOException e) {
			          e.printStackTrace();
			      }
				}
			  }

    	}  
    		long endTimeMillis = System.currentTimeMillis();
    		// Rounded to whole seconds.
    		long processingDuration = Math.round((endTimeMillis - startTimeMillis)/1000.0); //convert from milliseconds to seconds
    		System.out.println("Video processing duration: " + processingDuration);
	}

	public static void main(String[] args){
		  	// The GUI must be attached before setFlagsForFastProcessingOfBgMovie, which stops its
		  	// web cam reader. The arguments, all optional, are the video id, start frame and end
		  	// frame.
		  	ImageFunEffect ife = new ImageFunEffect();
		  	boolean newVideo = true;
		  	ife.setClientGui(new ClientGui());
		    boolean startFromManuallySetImage = false;
		  	ife.setFlagsForFastProcessingOfBgMovie();
		  	boolean fastNewVideoProcessing = true;
			
			// Processes frames 2219 to 2879 inclusive, 661 frames, unless the arguments give the
			// video id, start frame and end frame.
			int startFrame = args.length > 1 ? Integer.parseInt(args[1]) : 2219;
			int endFrame = args.length > 2 ? Integer.parseInt(args[2]) : 2879;

			// A new video with a given range starts at the given frame rather than at the highest
			// cached one.
			ife.processVideo(newVideo, args.length > 0 ? args[0] : "8U3bNoN-eVg_AmyPoehler-Improvisationi", true, startFromManuallySetImage, fastNewVideoProcessing, startFrame, endFrame);
	}	

}
