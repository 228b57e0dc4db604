package com.quaviro.media.effects;
import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.media.processing.ColorUtils;
import com.quaviro.media.processing.DetectFaceDemo;
import com.quaviro.ui.ClientGui;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.media.Effect;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.swing.ImageIcon;

import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;

public class ImageFunEffect implements  Effect {

	private int StartFrameNum = 1;
	private int endFrameNum = Integer.MAX_VALUE;
	private Map<String, Set<String>> leftPrimaryFaceColors = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> rightPrimaryFaceColors = new HashMap<String, Set<String>>();

	private boolean minimizeVideoProcessing = false;

	private String currentEditedImageFilePath = null;
	private boolean startProcessing = false;

	private MatOfRect webCamFaceMatrixOfRectangles = null;
	private Rect[] webCamFaceRects = null;

	private boolean detectWebCamFace = false;
	private boolean detectWebCamFacialFeatures = false;
	private boolean detectWebCamFaceProfile = false;
	private boolean detectWebCamHand = false;
	boolean stopConvertingWebCamImageToJavaImageAfterFirstHit = false;
	// currrently selected background movie upperbody color, left, center, right
	static String bgMovieUpperBodyColor = "Left";



	boolean prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = false;
	/**
	 * Field initializers run in textual order, so this reads minimizeVideoProcessing after it was
	 * set on line 34 and starts out true; moving this line above it would change nothing today but
	 * would silently ignore a changed default there.
	 */
	private boolean markWebCamMotion = !minimizeVideoProcessing;;
	private boolean detectWebCamMotion = false;
	private boolean detectSmile = false;
	private boolean detectWebCamEyeBros = false;


	private boolean diagnoseFaceRecognitionAlgorithm = false;
	private boolean drawBorderAroundAllFaceRectanglesFromCache = true;

	private boolean detectBgMovieFace = false;
	private boolean colorEdgeDiffToHighlightJustFacialFeatures = false;
	private boolean detectBgMovieFacialFeatures = false;
	private boolean drawBorderAroundDetectedRectangles = false;

	/**
	 * These six copy the value of drawBorderAroundDetectedRectangles once, at construction.
	 * Setting that flag later does not change them, so each must be set on its own.
	 */
	private boolean drawBorderAroundFace = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundUpperBody = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundRightEye = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundLeftEye = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundNose = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundMouth = drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundEyeBros = false;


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
	private boolean resizeDetectedWebCamFace = false;

	private boolean enlargeLeftEye = true;
	private boolean enlargeRightEye = true;
	private boolean drawWebCamFaceOnTopOfBgMovie = false;

	private boolean processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap = false;
	/**
	 * Each skip flag is the negation of processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap,
	 * taken once at construction, so all seven start true. Changing the source flag afterwards
	 * leaves them as they are.
	 */
	boolean skipBgMovieFaceAndFaceFeaturesDetectionIfRespectiveRectMapIsNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgFaceRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgRightEyeRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgLeftEyeRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgNoseRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgMouthRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
	boolean skipDetectingBgMouthOpeningRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;



	private boolean detectIfBgMovieFaceMouthIsOpened = false;
	private boolean showOpenStatsMessage = false;
	private float ratioOfMaxOpenMouthHeightToFaceNoseHeight=0.6f;
	private float currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace = 0f;
	private int imageWithBiggestMouthOpening = -1;

	private int minMouthWidthInPixels = 2;

	private int minEyeBrowWidthInPixels = 5;
	private int minEyePupilWidthInPixels = 1;

	private int minEyeWidthInPixels = 5;

	private boolean detectBgMovieMotion = false;

	private boolean wiggleBgMovieFaceEyeBrows = false;
	private boolean useBgMovieFaceJustFeaturesBICustomForEyeBros = false;
	private boolean useBgMovieFaceJustFeaturesBICustomForEyePupils = true;
	private boolean useBgMovieFaceJustFeaturesBICustomForMouth = false;

	private boolean paintFaceDevilishRed = true;



	private boolean detectPupils = false;

	private boolean detectEyeBros = false;

	/**
	 * ImageIcon loads these relative to the working directory as well.
	 */
	private Image goldCrown = new ImageIcon("images/goldCrown.png").getImage();
	private Image redCrown = new ImageIcon("images/redcrown.png").getImage();
	private Image whiteFlowerCrown = new ImageIcon("images/whiteflowercrown.png").getImage();
	private Image bigEye = new ImageIcon("images/eye.png").getImage();
	private Image thugMouth = new ImageIcon("images/thugmouth.png").getImage();
	private Image cigar = new ImageIcon("images/cigar.png").getImage();
	private Image sunglasses = new ImageIcon("images/sunglasses.png").getImage();
	/**
	 * The array holds the Image references present when it is built, so it must stay below
	 * goldCrown and redCrown; declared above them it would hold two nulls.
	 */
	private Image parodizeCrownImages[] = { goldCrown, redCrown };
	int randomPicIndex = -1;

	private int maxDiffBetweenXOfThisDetectedEyeBrowAndPreviousOne = 5;
	private int previousRectangleIndex = -1;
	private int previousWebCamRightEyeBrowRectangleX = -1;
	private int previousWebCamRightEyeBrowRectangleY = -1;
	private int previousWebCamLeftEyeBrowRectangleX = -1;
	private int previousWebCamLefttEyeBrowRectangleY = -1;


	private int maxNumOfEyeBrowMovements = 5;
	private int currentNumOfEyeBrowMovement;
	private boolean eyeBrowMovingUp = true;
	private int currentNumOfDetecteWebCamEyeBrowMovements = 0;
	private List<Rect> listOfWebCamEyeBroThatMoved = new ArrayList<Rect>();
	private List<String> positionListOfEyeBrosThatMoved = new ArrayList<String>();
	private int currentNUmOfWebCamEyeBrowMovementsMimicedByBgMovieFace = 0;
	private int minYDiffBetweenWebCamEyeBrowFramesToBeConsidereEyeBrowMovement = 1;
	private int maxYDiffBetweenWebCamEyeBrowFramesToBeConsidereEyeBrowMovement = 10;








	private  ColorUtils colorUtils = new ColorUtils();
	int minBgMovieUpperBodyPixelPercentageMeetingColorThreshold = 45;

	int bgMovieUpperBodyColorThreshold = 3000;


	/**
	 * These match the allowed values of bgMovieUpperBodyColor, which becomes part of the rectangle
	 * map file names.
	 */
	static String[] uniqueFaceIds = { "Left", "Center", "Right" };

	private int previousWebCamImageSquares[] = null;
	private int previousBgMovieImageSqures[] = null;
	private int colorChangeThreshold = 3000;
	private int minRectanglePercentOfColorChangedPixels = 1;

	private boolean confirmSelectedFace = false;
	private int minFingerWiggleFramesToSelectFace = 4;
	private int curFingerWiggleFrames = 0;

	private ClientGui clientGui = null;
	static String bgMovieFaceColor = "Yellow";
	int minBgMovieFacePixelPercentageMeetingColorThreshold = 25;
	int bgMovieFaceColorThreshold = 3000;

	private boolean saveEditedImage = true;

	float ratioOfFaceHeightToDetectAppropriateSmileLocation = .5f;



	private int webCamFaceMSEThresholdDiffToTransparentizeNonBlackPixels = -1;
	private int bgMovieFaceMSEThresholdDiffToTransparentizeNonBlackPixels = -1;

	private static final int INITIAL_SQUARE_SIZE = 5;
	AtomicInteger currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame = new AtomicInteger(0);
	final int NUM_OF_FRAMES_DECORATION_FRAME_MUST_STAY_ON = 1;
	AtomicInteger numberOfFramesCurrentDecorationImageFrameWasOn = new AtomicInteger(0);
	int numOfFramesForCurrentVideo = 0;
	AtomicInteger numberOfFramesCurrentBgVideoWasOn = new AtomicInteger(1);

	private String videoId = "kNZenoPC3Hs";
	public static int webCamVideoFrameWidth = 352;
	public static int webCamVideoFrameHeight = 288;
	/**
	 * Static initializers run in order, so width and height are already set and this becomes
	 * "352_288". Changing the public width or height later does not rebuild this string or
	 * processingVideoFrameSize.
	 */
	private static String webCamVideoFrameSize = webCamVideoFrameWidth + "_" + webCamVideoFrameHeight;
	private static String processingVideoFrameSize = webCamVideoFrameSize;
	private String bgVideoImagePath = "http://media.example/images/" + videoId + "/" + processingVideoFrameSize;
	boolean firstFrame = true;


	public ImageFunEffect() {
		// JMF RGB with 24 bits per pixel, three bytes per pixel, red in byte 3, green in 2, blue
		// in 1, rows flipped. A null size and -1 values mean those fields match anything. This is
		// the same format as supportedFormat.
		inputFormats = new Format[] { new RGBFormat(null, -1, Format.byteArray, -1.0F, 24, 3, 2, 1, 3, -1, 1, -1) };
		outputFormats = new Format[] { new RGBFormat(null, -1, Format.byteArray, -1.0F, 24, 3, 2, 1, 3, -1, 1, -1) };


		try {
			// On failure the stack trace is printed and tempCamImageFile stays null. The field is
			// static, so each new instance replaces the file set by the previous one.
			tempCamImageFile = File.createTempFile("tempCamImage", "current");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// dfd is static and is replaced by every new instance, so all instances share the latest
		// detector helper.
		dfd = new DetectFaceDemo();
		// The cascade XML paths are resolved against the process working directory, not the media
		// folder.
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
		Rect biggestRect = null;
		biggestRect = dfd.getRectangleWithBiggestWidth(rects);

		return biggestRect;
	}

	// falls back to profile face detection when frontal detection yields nothing
	public Rect[] getFaceRectangles(String imageFilePath) {
		// The profile detector is tried only when the frontal result is null. An empty frontal
		// match gives an empty array and no fallback. The result is null when both attempts return
		// null.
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
 
	public static final Format supportedFormat[] = { new RGBFormat(null, -1, Format.byteArray, -1F, 24, 3, 2, 1, 3, -1,
			1, -1) };
	private Format inputFormat;
	private Format outputFormat;
	private Format inputFormats[];
	private Format outputFormats[];

	private int bwPixels[];
	private byte bwData[];

	private boolean visualize = true;
	private boolean serverActive = true;
	private boolean updateRequested;

	private int avg_ref_intensity;
	private int avg_img_intensity;

	private RGBFormat vfIn = null;

	private int threshs[] = { 20, 30, 40, 50 };
	/**
	 * Indexes the array declared just above, so it must follow it; this starts at 30.
	 */
	private int det_thresh = threshs[1];// threshold
	private int colors[] = { 0xff0000, 0xff9900, 0xffff00, 0xffffff };
	private int newImageSquares[] = null;
	private int oldImageSquares[] = null;
	private int changedSquares[] = null;
	private int numberOfSquaresWide;
	private int numberOfSquaresHigh;
	private int numberOfSquares;
	private int sqSide = 5;
	private int sqArea = 0;
	private int sqWidthLeftover = 0;
	private int sqHeightLeftover = 0;
	private int pixelSpace = 0;
	/**
	 * Defaults at a quarter of the 352 by 288 webcam frame area.
	 */
	private int imageWidth = 176;
	private int imageHeight = 144;
	private int imageArea = 0;

	private boolean processingNewVideo = false;


	private volatile boolean showFaceOnlyEffect = false;
	private volatile boolean turnOnFunImageEffect = false;
	private volatile int currentFunImageEffectImageCount = 0;
	private volatile String imageFunEffectFilePath = null;
	private volatile String imageFunEffectText = null;


	/**
	 * Static, so it is shared across instances.
	 */
	private static File tempCamImageFile = null;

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
	Rect[] previousWebCamFaceRects = null;
	BufferedImage previousWebCamFaceBI = null;

	private Rect previousWebCamFaceMouthBI = null;

	private BufferedImage previousWebCamFaceJustFeaturesBI = null;
	private  BufferedImage previousWebCamFaceJustFeaturesBICustom = null;

	int eyeBroMaxSequentialXWithAnomolyYDiff = 2;
	int eyePupilMaxSequentialXWithAnomolyYDiff = 0;
	int mouthMaxSequentialXWithAnomolyYDiff = 4;

	private BufferedImage bgMovieFaceJustFeaturesBICustom = null;
	private BufferedImage bgMovieFaceJustFeaturesBI = null;



	int maxBgMovieFaceYDiffFromPreviousBgMovieFaceY = 5;
	int eyeBroMaxDiffBetweenYsForClosestX = 5;
	int eyePupilMaxDiffBetweenYsForClosestX = 10;
	int mouthMaxDiffBetweenYsForClosestX = 10;



	int maxMouthOpeningHeight = -1;
	int averageMouthOpeningHeight = -1;

	private Rect previousBgMovieFaceRect = null;

	private BufferedImage previousBgMovieFaceNoseBI = null;

	private ColorUtils.ColorName previousBgMovieFaceRectPrimaryColor = null;

	private int numOfPrimaryColorsToGetMaxMSEFor = 4;

	private int maxPrimaryColorMSEBetweenPreviousAndCurrentVideoFrameThreshold = 3000;

	private static DetectFaceDemo dfd = null;

	private  ConcurrentHashMap<String, Integer> colorInstancesMap = new ConcurrentHashMap<String, Integer>();

	/**
	 * These static maps are shared by every instance of the effect.
	 */
	private static ConcurrentHashMap<String, Image> bgNameImageMap = new ConcurrentHashMap<String, Image>();

	private static Map< String, String> bgNameBgMovieAllFaceRectanglesMap = new HashMap<String, String>();
	private static Map< String, String> bgNameBgMovieFaceRectangleMap = new HashMap<String, String>();
	private static Map< String, String> bgNameBgMovieRightEyeRectangleMap = new HashMap<String, String>();
	private static Map< String, String> bgNameBgMovieLeftEyeRectangleMap = new HashMap<String, String>();
	private static Map< String, String> bgNameBgMovieNoseRectangleMap = new HashMap<String, String>();
	private static Map< String, String> bgNameBgMovieMouthRectangleMap = new HashMap<String, String>();
	private  static Map< String, String> bgNameBgMovieMouthOpeningRectangleMap = new HashMap<String, String>();

	/**
	 * MEDIA_PATH is declared further down but is static, so it is set before any instance field
	 * runs. The folders added here use "/" while MEDIA_PATH itself uses the platform separator.
	 */
	private String videoStorageFolderPath = MEDIA_PATH + "/storage/" + videoId + "/";
	private String bgNameBgMovieAllFaceRectanglesMapFilePath = videoStorageFolderPath + "allFaceRectangles_" + processingVideoFrameSize + "_" + videoId + ".txt";
	/**
	 * bgMovieUpperBodyColor is static but read only here, when an instance is built. With "Left"
	 * the right eye file is named like "Left_rightEye_352_288_" plus videoId plus ".txt". A later
	 * color change affects only instances created after it.
	 */
	private String bgNameBgMovieFaceRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieRightEyeRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "rightEye" + "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieLeftEyeRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "leftEye" + "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieNoseRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "nose" + "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieMouthRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "mouth" + "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieMouthOpeningRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "mouthopening" + "_" + processingVideoFrameSize + "_" + videoId + ".txt";




	public  static final String MEDIA_PATH =  System.getProperty("user.home") + File.separatorChar + "Documents" + File.separatorChar + "media" ;

	private String  currentWebStreamImagesFolderPath = MEDIA_PATH + "/images/";

	private String  ffmpegFilePath = null;

	// create the media folders if missing and load the OpenCV native library
	static {
		// mkdir creates only the last folder of the path, so this relies on the Documents folder
		// already existing. The media folder must be created before images and storage, which sit
		// inside it. Return values are not checked.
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
		// The static block finishes before any constructor runs, so the OpenCV native library is
		// loaded before the CascadeClassifier objects below are made.
		MediaFileUtil.loadOpenCVLib();
	}


}
