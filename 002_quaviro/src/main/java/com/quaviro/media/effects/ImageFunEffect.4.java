package com.quaviro.media.effects;

import com.quaviro.common.file.FileUtil;
import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.media.processing.ColorUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.media.Effect;
import javax.swing.ImageIcon;

import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Video effect that finds faces and facial features in web cam and background movie frames,
 * draws borders and parody overlays on them, and caches the detected rectangles.
 */
public class ImageFunEffect implements Effect{
    /**
     * First frame used after the counter wraps.
     */
    private int StartFrameNum = 1;
    /**
     * With the default maximum the counter never wraps.
     */
    private int endFrameNum = Integer.MAX_VALUE;
    public static final String MEDIA_PATH = System.getProperty("user.home")+File.separatorChar+"Documents"+File.separatorChar+"media";
    /**
     * Per-frame images are written here, and parent directories are not created.
     */
    private String currentWebStreamImagesFolderPath = MEDIA_PATH+"/images/";
    private boolean minimizeVideoProcessing = false;
    private boolean saveEditedImage = true;
    /**
     * When set, webcam face rectangles from an earlier hit are reused instead of detected again.
     */
    boolean stopConvertingWebCamImageToJavaImageAfterFirstHit = false;
    /**
     * Together with the flag above, a webcam frame with a nose stops all further webcam detection.
     */
    boolean prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = false;
    private String currentEditedImageFilePath = null;
    private boolean startProcessing = false;
    private MatOfRect webCamFaceMatrixOfRectangles = null;
    private Rect[] webCamFaceRects = null;
    private boolean detectWebCamFace = false;
    private boolean detectWebCamFacialFeatures = false;
    private boolean detectWebCamFaceProfile = false;
    private boolean detectWebCamHand = false;
    private boolean resizeDetectedWebCamFace = false;
    private boolean saveRightEye = false;
    private boolean saveLeftEye = false;
    private boolean saveNose = false;
    private boolean saveMouth = false;
    private boolean saveBgMovieSmile = false;
    private boolean detectWebCamEyeBros = false;
    private boolean detectEyeBros = false;
    private boolean detectPupils = false;
    /**
     * Overlay images are loaded by paths relative to the working directory.
     */
    private Image thugMouth = new ImageIcon("images/thugmouth.png").getImage();
    private Image cigar = new ImageIcon("images/cigar.png").getImage();
    private Image sunglasses = new ImageIcon("images/sunglasses.png").getImage();
    /**
     * Chosen by randomPicIndex.
     */
    private Image[] parodizeCrownImages = {goldCrown, redCrown};
    /**
     * -1 means no crown has been picked yet.
     */
    int randomPicIndex = -1;
    private boolean detectIfBgMovieFaceMouthIsOpened = false;
    private boolean showOpenStatsMessage = false;
    /**
     * Frame number of the tallest mouth opening seen; -1 until one is found.
     */
    private int imageWithBiggestMouthOpening = -1;
    private float currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace = 0.0f;
    private int minEyeBrowWidthInPixels = 5;
    private int minEyePupilWidthInPixels = 1;
    private int minMouthWidthInPixels = 2;
    private boolean wiggleBgMovieFaceEyeBrows = false;
    private int maxNumOfEyeBrowMovements = 5;
    /**
     * Current upward offset of the wiggled brows, in pixels.
     */
    private int currentNumOfEyeBrowMovement = 0;
    /**
     * Direction of the brow oscillation.
     */
    private boolean eyeBrowMovingUp = true;
    private int currentNumOfDetecteWebCamEyeBrowMovements = 0;
    private List<Rect> listOfWebCamEyeBroThatMoved = new ArrayList<Rect>();
    private List<String> positionListOfEyeBrosThatMoved = new ArrayList<String>();
    private int currentNUmOfWebCamEyeBrowMovementsMimicedByBgMovieFace = 0;
    /**
     * The brow y difference must exceed this, so 1 means at least 2 pixels.
     */
    private int minYDiffBetweenWebCamEyeBrowFramesToBeConsidereEyeBrowMovement = 1;
    private boolean detectWebCamSmile = false;
    private boolean detectBgMovieFace = false;
    private boolean detectBgMovieFaceProfile = false;
    private boolean colorEdgeDiffToHighlightJustFacialFeatures = false;
    private boolean detectBgMovieFacialFeatures = false;
    private boolean detectWebCamMotion = false;
    /**
     * Field initializers run in order, so this reads the false set above and is fixed at
     * construction; later changes to minimizeVideoProcessing do not update it.
     */
    private boolean markWebCamMotion = !minimizeVideoProcessing;
    private boolean detectBgMovieMotion = false;
    private boolean detectSmile = false;
    private boolean diagnoseFaceRecognitionAlgorithm = false;
    private boolean drawBorderAroundAllFaceRectanglesFromCache = true;
    /**
     * These copies are taken at construction; later changes to drawBorderAroundDetectedRectangles
     * do not affect them.
     */
    private boolean drawBorderAroundFace = drawBorderAroundDetectedRectangles;
    private boolean drawBorderAroundUpperBody = drawBorderAroundDetectedRectangles;
    private boolean drawBorderAroundRightEye = drawBorderAroundDetectedRectangles;
    private boolean drawBorderAroundLeftEye = drawBorderAroundDetectedRectangles;
    private boolean drawBorderAroundNose = drawBorderAroundDetectedRectangles;
    private boolean drawBorderAroundMouth = drawBorderAroundDetectedRectangles;
    private boolean drawBorderAroundEyeBros = false;
    private boolean saveBgMovieFace = false;
    private boolean enlargeLeftEye = true;
    private boolean enlargeRightEye = true;
    private boolean drawWebCamFaceOnTopOfBgMovie = false;
    /**
     * Derived once at construction; the first frame may set the per-feature flags below to true.
     */
    boolean skipBgMovieFaceAndFaceFeaturesDetectionIfRespectiveRectMapIsNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
    boolean skipDetectingBgFaceRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
    boolean skipDetectingBgRightEyeRectIfNotSavedInMap = !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
    boolean firstFrame = true;

    /**
     * Renders one frame. stopImage is cast to BufferedImage throughout, so any other Image type
     * fails at the cast. Effects are drawn through a Graphics of stopImage, or of its re-decoded
     * copy after hand detection, and that same object is returned. Most failures are printed and
     * swallowed so a bad frame does not stop the stream. A null frame skips all drawing and
     * saving, but it must not be null while detectWebCamMotion is set.
     */
    public Image processImage(Image stopImage )
    {
        // Wraps the background frame counter. Once it passes endFrameNum, playback restarts at
        // StartFrameNum, which keeps every per-frame cache key and file name within that range.
        if(numberOfFramesCurrentBgVideoWasOn.intValue() > endFrameNum){
            setNumberOfFramesCurrentBgVideoWasOn(new AtomicInteger(StartFrameNum));
        }
        Graphics   sg =null;
        boolean detectedFace = false;
        int[] webCamColorChangedPixels = null, bgMovieColorChangedPixels = null;
        System.currentTimeMillis();

        if(showFaceOnlyEffect || turnOnFunImageEffect){
            startProcessing = true;
        }

        // Motion needs two frames. The first call only stores the pixel baseline, so
        // webCamColorChangedPixels stays null until the next frame. The baseline is refreshed
        // after each comparison, so motion is always measured against the previous frame.
        if(detectWebCamMotion){
            if(previousWebCamImageSquares==null){
                previousWebCamImageSquares = ((BufferedImage)stopImage).getRGB(0,  0, stopImage.getWidth(null), stopImage.getHeight(null), null, 0, stopImage.getWidth(null));
            }else{
                webCamColorChangedPixels = colorUtils.getColorChangedPixels((BufferedImage)stopImage, previousWebCamImageSquares);
                previousWebCamImageSquares = ((BufferedImage)stopImage).getRGB(0,  0, stopImage.getWidth(null), stopImage.getHeight(null), null, 0, stopImage.getWidth(null));
            }
        }
        // One-time setup on the first frame. A failed map load is printed, and processing
        // continues with whatever the maps already hold.
        if(firstFrame ){
            try {
                loadRectangleMaps();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When caching is preferred, live detection is switched off only for features whose
            // map already has entries; features with an empty map keep being detected live.
            // Nothing here sets these flags back to false, so a map that gains entries later does
            // not change them.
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
        if(stopImage!=null){
            try {
                if(startProcessing){
                    String valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap=null, valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap=null, valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap=null,
                            valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap=null, valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap=null, valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap=null;
                    MatOfRect webCamMatrixOfHandRectangles = null;
                    Rect webCamHandRects[] = null;
                    boolean convertedStopImageToRGBBI = false;
                    // There is one file name per background frame number.
                    String webCamFaceImagePath =  currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"webcamface.jpg";
                    Map<String, Rect > webCamFacialFeatureRectangleMap = null;

                    if(detectWebCamFace || detectWebCamFaceProfile ){
                        try {
                            convertedStopImageToRGBBI = false;
                            // The previous frame's face rectangles are reused only when reuse is
                            // enabled and at least one rectangle exists. A null or empty array
                            // forces a fresh detection.
                            if(stopConvertingWebCamImageToJavaImageAfterFirstHit && webCamFaceRects!=null && webCamFaceRects.length!= 0){
                                System.out.println("Using previously detected web cam face "+webCamFaceRects);
                            }else{
                                webCamFaceMatrixOfRectangles = dfd.start(faceDetector, (BufferedImage)stopImage, "wella", "webCamFace");
                                webCamFaceRects = webCamFaceMatrixOfRectangles.toArray();
                                // The profile detector is tried only when the frontal detector
                                // found nothing.
                                if(detectWebCamFaceProfile && (webCamFaceRects == null || webCamFaceRects.length == 0)){
                                    webCamFaceMatrixOfRectangles = dfd.start(profileFaceDetector, (BufferedImage)stopImage, "wella", "webCamFaceProfile");
                                    webCamFaceRects = webCamFaceMatrixOfRectangles.toArray();
                                }
                                // Only the detection branch creates this map. On the reuse path it
                                // stays null, which later steps treat as no webcam features this
                                // frame.
                                webCamFacialFeatureRectangleMap = new HashMap<String, Rect>();
                                if(detectWebCamFacialFeatures){
                                    boolean foundFace = false;
                                    BufferedImage curPreviousWebCamFaceBI = null;
                                    if(webCamFaceRects!=null){
                                        for ( Rect curPreviousWebCamFaceRect: webCamFaceRects) {
                                            // The rectangle is clamped vertically before cropping
                                            // because getSubimage throws for any region outside
                                            // the raster. Example: a frame 480 high with y 400 and
                                            // height 100 gives height 80. Only one correction
                                            // applies per rectangle, x and width are not clamped,
                                            // and the change is made in place, so webCamFaceRects
                                            // holds the clamped values afterwards.
                                            if((curPreviousWebCamFaceRect.y + curPreviousWebCamFaceRect.height) > stopImage.getHeight(null)){
                                                curPreviousWebCamFaceRect.height = stopImage.getHeight(null) - curPreviousWebCamFaceRect.y;
                                            }else if(curPreviousWebCamFaceRect.y <0){
                                                curPreviousWebCamFaceRect.y = 0;
                                            }
                                            curPreviousWebCamFaceBI = MediaFileUtil.copyImage( ((BufferedImage)stopImage).getSubimage( curPreviousWebCamFaceRect.x, curPreviousWebCamFaceRect.y, curPreviousWebCamFaceRect.width,  curPreviousWebCamFaceRect.height));
                                            // The crop is written to disk because the Canny and
                                            // smile steps below read it back by path.
                                            ImageIO.write(curPreviousWebCamFaceBI, "jpg", new File(webCamFaceImagePath));
                                            webCamFacialFeatureRectangleMap = dfd.processFacialFeatures(curPreviousWebCamFaceBI, curPreviousWebCamFaceRect, webCamFaceImagePath, rightEyeDetector, leftEyeDetector, noseDetector, mouthDetector, false, false, false, false, saveRightEye, saveLeftEye, saveNose, saveMouth);
                                            // A candidate counts as a face only with a mouth or
                                            // nose plus at least one eye. The first such candidate
                                            // wins and later ones are not examined.
                                            if(((webCamFacialFeatureRectangleMap!=null && (webCamFacialFeatureRectangleMap.get("mouth")!=null || webCamFacialFeatureRectangleMap.get("nose")!=null) && (webCamFacialFeatureRectangleMap.get("leftEye")!=null  || webCamFacialFeatureRectangleMap.get("rightEye")!=null)))){
                                                foundFace = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Without an accepted face, this falls back to the last
                                    // accepted rectangles and crop. The old crop is rewritten
                                    // under this frame's path so the file-based steps below still
                                    // find an image. If no face was ever accepted, webCamFaceRects
                                    // becomes null.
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
                        // convertedStopImageToRGBBI is always false at this point, so the frame is
                        // always round-tripped through JPEG. stopImage is replaced by the decoded
                        // copy. Everything drawn afterwards, and the return value, use that copy
                        // and not the caller's image.
                        if(!convertedStopImageToRGBBI){
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            ImageIO.write((BufferedImage) stopImage, "jpg", baos);
                            stopImage = ImageIO.read(new ByteArrayInputStream(baos.toByteArray()));

                        }
                        // A null result leaves webCamHandRects null, so no hand border is drawn.
                        webCamMatrixOfHandRectangles = dfd.start(handDetector, (BufferedImage)stopImage, "wella", "webCamHand");
                        if(webCamMatrixOfHandRectangles != null){
                            webCamHandRects = webCamMatrixOfHandRectangles.toArray();
                        }
                    }
                    // This must come after the hand step may have replaced stopImage. Taken
                    // earlier, the drawing would go to the discarded image.
                    sg = stopImage.getGraphics();
                    Image bgImage = null;
                    MatOfRect bgMovieObjectMatrixOfRectangles = null;
                    Rect bgMovieFaceRects[] = null, previousBgMovierects[] = null;
                    File bgImageFile = null;

                    if(showFaceOnlyEffect && bgVideoImagePath!=null ){
                        try {
                            // mkdir creates only the last directory, so MEDIA_PATH/images must
                            // already exist. Its result is not checked.
                            File imagesFile = new File( MEDIA_PATH+"/images/"+videoId );
                            if(!imagesFile.exists()){
                                imagesFile.mkdir();
                            }

                            imagesFile = new File( imagesFile.getAbsolutePath() + File.separatorChar + processingVideoFrameSize);
                            if(!imagesFile.exists()){
                                imagesFile.mkdir();
                            }
                            // Background frames are expected to be pre-extracted as <frame
                            // number>.jpg under the videoId and frame-size folders.
                            bgImageFile = new File( imagesFile.getAbsolutePath()+"/"+numberOfFramesCurrentBgVideoWasOn+".jpg");
                            // A missing frame leaves bgImage null. The next use of it throws, and
                            // the catch below restarts the background at StartFrameNum.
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
                                // All rectangle maps are keyed by the frame number as a decimal
                                // string and hold "x:y:width:height".
                                valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieFaceRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                // Live detection runs only when this frame has no selected-face
                                // entry and caching is not preferred.
                                if(valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap==null && !skipBgMovieFaceAndFaceFeaturesDetectionIfRespectiveRectMapIsNotSavedInMap){
                                    String valuesOfAllFaceRectanglesForThisFrame = bgNameBgMovieAllFaceRectanglesMap.get(numberOfFramesCurrentBgVideoWasOn.intValue()+"");
                                    if(valuesOfAllFaceRectanglesForThisFrame == null){
                                        // The frontal detector works on the in-memory frame first;
                                        // the profile fallback uses the frame file path.
                                        bgMovieObjectMatrixOfRectangles = dfd.start(faceDetector, (BufferedImage)bgImage, "facedetect", "bgMovieFace");
                                        bgMovieFaceRects = bgMovieObjectMatrixOfRectangles.toArray();
                                        if(bgMovieFaceRects == null || bgMovieFaceRects.length==0 ){
                                            bgMovieObjectMatrixOfRectangles = dfd.start(profileFaceDetector, bgImageFile.getAbsolutePath(), "facedetect");
                                            bgMovieFaceRects = bgMovieObjectMatrixOfRectangles.toArray();
                                        }
                                        System.out.println("Detected face rectangles for frame: "+ numberOfFramesCurrentBgVideoWasOn.intValue() + " live");
                                    }else{
                                        // A cached all-faces value lists rectangles separated by
                                        // ";", each in the form "x:y:width:height".
                                        bgMovieFaceRects = parseRects(valuesOfAllFaceRectanglesForThisFrame);
                                        System.out.println("Got face rectangles for frame: "+ numberOfFramesCurrentBgVideoWasOn.intValue() + " from map cache");

                                    }
                                    if( bgMovieFaceRects != null){
                                        StringBuilder bgMovieFaceRectsStringValuesBuilder = new StringBuilder();
                                        for (Rect rect : bgMovieFaceRects) {
                                            if(bgMovieFaceRectsStringValuesBuilder.length()>0){
                                                bgMovieFaceRectsStringValuesBuilder.append(";");
                                            }
                                            // Example: two faces serialize as
                                            // "10:20:50:50;200:30:48:48".
                                            bgMovieFaceRectsStringValuesBuilder.append(rect.x+":"+rect.y+":"+rect.width+":"+rect.height);
                                        }
                                        // Only freshly detected rectangles are persisted. A value
                                        // that came from the cache is drawn instead, when that is
                                        // enabled.
                                        if(valuesOfAllFaceRectanglesForThisFrame == null){

                                            bgNameBgMovieAllFaceRectanglesMap.put(numberOfFramesCurrentBgVideoWasOn.intValue()+"", bgMovieFaceRectsStringValuesBuilder.toString());
                                            // Appended entries take the form "frame=value",
                                            // separated by ", ". The size is checked after the
                                            // put, so only the first entry of an empty map is
                                            // written without a leading separator. Example:
                                            // "12=10:20:50:50, 13=11:20:50:50".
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
                                    String valuesOfAllFaceRectanglesForThisFrame = bgNameBgMovieAllFaceRectanglesMap.get(numberOfFramesCurrentBgVideoWasOn.intValue()+"");
                                    if(valuesOfAllFaceRectanglesForThisFrame != null){
                                        bgMovieFaceRects = parseRects(valuesOfAllFaceRectanglesForThisFrame);
                                        if(drawBorderAroundAllFaceRectanglesFromCache){
                                            for (Rect rect : bgMovieFaceRects ) {
                                                // Primary colors are sampled before the border is
                                                // drawn.
                                                Map<Integer, Set<String>> facePrimaryColorsMap = colorUtils.justGetPrimaryColorMap((BufferedImage) bgImage, rect.x,  rect.y,  rect.width,  rect.height);
                                                System.out.println("Is a face");
                                                bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, rect, Color.WHITE );
                                                // This strips spaces, commas, braces, square
                                                // brackets and '|' from the map text, then turns '='
                                                // into '_'. For example, "{1=[Red, White]}" becomes
                                                // "1_RedWhite".
                                                String fileName = facePrimaryColorsMap.toString().replaceAll("[ |,{|}|\\[|\\]]*", "").replace("=", "_");
                                                BufferedImage faceSubImage = ((BufferedImage)bgImage).getSubimage(rect.x,  rect.y,  rect.width,  rect.height);
                                                long timestamp = System.currentTimeMillis();
                                                // One timestamp per face, so the face crop and its
                                                // per-color images share it in their names.
                                                ImageIO.write(faceSubImage, "jpg", new File(currentWebStreamImagesFolderPath+"_"+timestamp+fileName+".jpg"));
                                                //One image for each primary color
                                                for (Map.Entry<Integer,Set<String>> entry : facePrimaryColorsMap.entrySet()) {
                                                    for (String color : entry.getValue()) {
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
                            // Any failure in the background step restarts the background video at
                            // StartFrameNum.
                            e.printStackTrace();
                            numberOfFramesCurrentBgVideoWasOn = new AtomicInteger(StartFrameNum);
                        }
                    }else{
                        // Without the face-only effect, the overlays go onto the webcam frame
                        // itself.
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
                        // Looks for a known background face that contains webcam motion. The maps
                        // are reloaded for each id, and the face is looked up for the previous
                        // frame number. The loop stops at the first face with enough changed
                        // pixels; otherwise faceRect keeps the last parsed value.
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
                        // Face selection by finger wiggle works in two stages. The first frame
                        // with motion inside a face arms the selection and outlines that face in
                        // orange. After that, every frame with motion inside a face counts, and
                        // reaching minFingerWiggleFramesToSelectFace confirms the selection.
                        // Frames without motion do not reset the count.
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
                                // Confirmation turns motion detection off. From the next frame
                                // webCamColorChangedPixels stays null and this block no longer
                                // runs.
                                confirmSelectedFace = false;
                                curFingerWiggleFrames = 0;
                                drawBorderAroundFace= true;
                                detectWebCamMotion = false;
                            }
                        }
                    }
                    // Point selection finds the face under the clicked point. The click and
                    // checkbox are cleared afterwards, so each click is handled once, hit or miss.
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
                        if(webCamFaceRects!=null && webCamFaceRects.length>0){
                            if(detectWebCamFace ){
                                detectedFace = true;
                                if(previousWebCamFaceRect!=null){
                                    BufferedImage backupPreviousWebCamFaceBI = deepCopy(previousWebCamFaceBI);
                                    previousWebCamFaceBI = backupPreviousWebCamFaceBI;
                                }
                                Rect webCamFaceSmileRect = null;
                                BufferedImage webCamFaceSmileBI = null;
                                try {
                                    // Once both flags hold, a frame whose features include a nose
                                    // stops all further webcam detection, and the stored
                                    // rectangles are reused from then on. Without a nose the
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

                                    // With reuse enabled, the edge images are built once, for the
                                    // first frame that has a face. Otherwise they are rebuilt on
                                    // every frame with a face.
                                    if(colorEdgeDiffToHighlightJustFacialFeatures ){
                                        boolean doColorEdgeDiff = false;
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
                                            // Two versions are built. The custom one keeps dark
                                            // pixels and makes the rest transparent, so it is
                                            // saved as PNG to keep the alpha. The Canny one is
                                            // made from the webcam face JPEG on disk and read
                                            // back.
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
                                    // The eyebrow search starts from the left eye, or from the
                                    // right eye if the left one is missing. Coordinates are
                                    // relative to the webcam face crop.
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
                                            // The code below reads rightEyeBro and leftEyeBro from
                                            // the map only after a true result.
                                            boolean rightAndLeftEyeBrowAreWithinANoseOfEachOther
                                            = tryToFindTheSymmetricalRightAndLeftFacialFeaturesRectanglesFromMultipleTargetRectanglePossibilities(webCamEyeBrowRectangles, webCamFacialFeatureRectangleMap, webCamRightEyeRect, webCamLeftEyeRect, "EyeBro");
                                            if(rightAndLeftEyeBrowAreWithinANoseOfEachOther){
                                                // The brow with the smaller y sits higher and is
                                                // taken as the one that moved; equal y picks the
                                                // left brow. Example: right y 40 and left y 44 give
                                                // -4, which becomes 4, and the right brow is
                                                // recorded.
                                                int yDiffBetweenRightAndLeftEyeBrow = webCamFacialFeatureRectangleMap.get("rightEyeBro").y - webCamFacialFeatureRectangleMap.get("leftEyeBro").y;
                                                if(yDiffBetweenRightAndLeftEyeBrow<0){
                                                    yDiffBetweenRightAndLeftEyeBrow *= -1;
                                                    webCamFacialFeatureRectangleMap.put("movedEyeBro", webCamFacialFeatureRectangleMap.get("rightEyeBro"));
                                                }else{
                                                    webCamFacialFeatureRectangleMap.put("movedEyeBro", webCamFacialFeatureRectangleMap.get("leftEyeBro"));
                                                }
                                                if(yDiffBetweenRightAndLeftEyeBrow > 0){
                                                    // The test is strictly greater than the minimum, so
                                                    // with the default of 1 a difference of at least 2
                                                    // pixels counts. The movement count grows on every
                                                    // frame the difference persists, not once per raise.
                                                    if(yDiffBetweenRightAndLeftEyeBrow > minYDiffBetweenWebCamEyeBrowFramesToBeConsidereEyeBrowMovement){
                                                        System.out.println("Valid eye bro movement. yDiffBetweenRightAndLeftEyeBrow : "+yDiffBetweenRightAndLeftEyeBrow+" is within range of min: "+minYDiffBetweenWebCamEyeBrowFramesToBeConsidereEyeBrowMovement);
                                                        wiggleBgMovieFaceEyeBrows = true;
                                                        currentNumOfDetecteWebCamEyeBrowMovements++;
                                                        listOfWebCamEyeBroThatMoved.add(webCamFacialFeatureRectangleMap.get("movedEyeBro"));
                                                        Rect theMovedEyeBroRect = webCamFacialFeatureRectangleMap.get("movedEyeBro");
                                                        // The side is decided by comparing x with the left
                                                        // brow's x.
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
                                        // Reads the webcam face JPEG written for this frame. The
                                        // smile result is used only after a background face has
                                        // been seen, meaning previousBgMovieFaceRect is set.
                                        previousWebCamFaceSmileMatrixOfRectangles = dfd.start(smileDetector, webCamFaceImagePath, "mysmiledetect");
                                        if( previousBgMovieFaceRect!=null && previousWebCamFaceSmileMatrixOfRectangles!=null && previousWebCamFaceSmileMatrixOfRectangles.toList().size() >0){
                                            webCamFaceSmileRect = dfd.getRectangleWithMostSouthernY(previousWebCamFaceSmileMatrixOfRectangles);
                                            if(webCamFaceSmileRect!=null && dfd.isRectangleSouthOfMiddle(previousWebCamFaceBI, previousWebCamFaceRect, webCamFaceSmileRect)){
                                                int webCamFaceHeight = previousWebCamFaceBI.getHeight();
                                                // This rejects smiles whose center lies in the upper
                                                // two thirds of the webcam face crop. Example: a
                                                // face 90 high gives 60. A 20-high rectangle at y 50
                                                // has its center at 60 and is rejected; at y 52 its
                                                // center is 62 and it is kept.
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

                            // Feature rectangles in the webcam map are relative to the face crop.
                            // Adding the face origin converts them to frame coordinates and
                            // rewrites the map's rectangles in place.
                            if(! showFaceOnlyEffect){
                                if(drawBorderAroundFace){
                                    // This uses previousWebCamFaceRect, not this frame's
                                    // rectangles.
                                    bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, previousWebCamFaceRect, Color.WHITE );
                                }
                                if(drawBorderAroundRightEye){
                                    Rect rightEyeRect = webCamFacialFeatureRectangleMap.get("rightEye");
                                    if(rightEyeRect !=null ){
                                        rightEyeRect.x = previousWebCamFaceRect.x + rightEyeRect.x;
                                        rightEyeRect.y = previousWebCamFaceRect.y + rightEyeRect.y;
                                        bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, rightEyeRect, Color.BLUE );
                                    }
                                }
                                if(drawBorderAroundLeftEye){
                                    Rect leftEyeRect = webCamFacialFeatureRectangleMap.get("leftEye");
                                    if(leftEyeRect !=null ){
                                        leftEyeRect.x = previousWebCamFaceRect.x + leftEyeRect.x;
                                        leftEyeRect.y = previousWebCamFaceRect.y + leftEyeRect.y;
                                        bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, leftEyeRect, Color.BLACK );
                                    }
                                }
                                if(drawBorderAroundNose){
                                    Rect noseRect = webCamFacialFeatureRectangleMap.get("nose");
                                    if(noseRect !=null ){
                                        noseRect.x = previousWebCamFaceRect.x + noseRect.x;
                                        noseRect.y = previousWebCamFaceRect.y + noseRect.y;
                                        Rect leftEyeRect = webCamFacialFeatureRectangleMap.get("leftEye");
                                        // The nose border is drawn only if the nose lies strictly
                                        // below the left eye, or below the right eye when there is
                                        // no left eye. A nose at or above the eye is treated as a
                                        // wrong match.
                                        boolean drawNoseBorder = true;
                                        if(leftEyeRect!=null){
                                            if(noseRect.y <= leftEyeRect.y){
                                                drawNoseBorder = false;
                                            }
                                        }else if(drawNoseBorder){
                                            Rect rightEyeRect = webCamFacialFeatureRectangleMap.get("rightEye");
                                            if(rightEyeRect != null){
                                                rightEyeRect.x = previousWebCamFaceRect.x + rightEyeRect.x;
                                                rightEyeRect.y = previousWebCamFaceRect.y + rightEyeRect.y;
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
                                    Rect mouthRect = webCamFacialFeatureRectangleMap.get("mouth");
                                    if(mouthRect !=null ){
                                        mouthRect.x = previousWebCamFaceRect.x + mouthRect.x;
                                        mouthRect.y = previousWebCamFaceRect.y + mouthRect.y;
                                        bgImage = dfd.drawBorderAroundRectangle( (BufferedImage)bgImage, mouthRect, Color.PINK );
                                    }
                                }
                                // All borders are drawn onto bgImage first and reach the output in
                                // this single draw.
                                sg.drawImage(bgImage, 0, 0, null);
                            }
                            if(showFaceOnlyEffect ){
                                // Order matters here. The background frame is drawn onto stopImage
                                // first, so the face crop taken from stopImage below holds
                                // background-movie pixels, not webcam pixels.
                                sg.drawImage(bgImage, 0, 0, null);
                                Rect bgMovieUpperBodyRects[] = null;
                                boolean detectedFaceByColorAndLocation = false;
                                // Needs either candidate rectangles or a cached selected face for
                                // this frame.
                                if( bgMovieFaceRects != null || valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap != null)
                                {
                                    Rect bgMovieFaceClosestToUpperBodyColorOrFaceColor = null;
                                    if(valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap == null){
                                        if(!skipDetectingBgFaceRectIfNotSavedInMap){
                                            // One candidate is picked using bgMovieUpperBodyColor.
                                            bgMovieFaceClosestToUpperBodyColorOrFaceColor = dfd.getFaceRectangleByPosition((BufferedImage) bgImage,  bgMovieFaceRects, bgMovieUpperBodyColor);
                                            int yDiffBetweenThisAndPreviousFrameFaces = 0;
                                            // Together with the check below, the net effect is
                                            // that only a downward jump larger than
                                            // maxBgMovieFaceYDiffFromPreviousBgMovieFaceY marks
                                            // the face as too far. An upward jump of any size does
                                            // not. For example, with a previous y of 100 and a
                                            // limit of 20, y 130 is too far and y 70 is not. If
                                            // either rectangle is missing, the face is not too
                                            // far.
                                            boolean bgMovieFacePostionTooFarFromPreviousBgMovieFace = (bgMovieFaceClosestToUpperBodyColorOrFaceColor!=null && previousBgMovieFaceRect!=null) ? (((yDiffBetweenThisAndPreviousFrameFaces = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - previousBgMovieFaceRect.y) < 0) ? ((yDiffBetweenThisAndPreviousFrameFaces = previousBgMovieFaceRect.y - bgMovieFaceClosestToUpperBodyColorOrFaceColor.y) > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY ? true
                                                                    : (yDiffBetweenThisAndPreviousFrameFaces  =bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - previousBgMovieFaceRect.y) > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY) : false) : false;

                                            if(yDiffBetweenThisAndPreviousFrameFaces > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY){
                                                if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y > previousBgMovieFaceRect.y){
                                                    bgMovieFacePostionTooFarFromPreviousBgMovieFace = true;
                                                }else{
                                                    bgMovieFacePostionTooFarFromPreviousBgMovieFace = false;
                                                }
                                            }
                                            // This is a fallback by color. It compares the
                                            // previous face's stored primary color with the
                                            // primary color now found at the previous face's
                                            // position. The previous rectangle is reused only when
                                            // no face was found at all and the MSE is within a
                                            // threshold derived from this frame's color map. A
                                            // face that is merely too far is kept as it is.
                                            if((bgMovieFaceClosestToUpperBodyColorOrFaceColor  == null || bgMovieFacePostionTooFarFromPreviousBgMovieFace) && previousBgMovieFaceRect != null && previousBgMovieFaceRectPrimaryColor  != null){
                                                Map< Integer, Set<String>> primaryColorNamesMap = colorUtils.justGetPrimaryColorMap((BufferedImage) bgImage, previousBgMovieFaceRect.x,  previousBgMovieFaceRect.y,  previousBgMovieFaceRect.width,  previousBgMovieFaceRect.height);
                                                ColorUtils.ColorName primaryColorName = colorUtils.getPrimaryColorFromPrimaryColorNamesMap(primaryColorNamesMap);
                                                int mse = previousBgMovieFaceRectPrimaryColor.computeMSE( primaryColorName.getR(), primaryColorName.getG(), primaryColorName.getB());
                                                // The threshold is recomputed on every fallback and
                                                // kept in the field.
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
                                            // For example, a height of 100 becomes 135. The color
                                            // fallback skips this growth because that rectangle is
                                            // the previous frame's object and has already grown;
                                            // growing it again would compound every frame.
                                            bgMovieFaceClosestToUpperBodyColorOrFaceColor.height += (int) (0.35f * bgMovieFaceClosestToUpperBodyColorOrFaceColor.height );//make the face rectangle 35% taller
                                        }
                                        Rect bgMovieFaceSmileRect = null;
                                        BufferedImage bgMovieFaceSmileBI = null;
                                        BufferedImage  bgMovieFaceBI = null;
                                        try {
                                            // getSubimage shares pixel data with stopImage, so
                                            // anything later drawn onto stopImage in this region
                                            // also appears in this crop. If the rectangle reaches
                                            // past the frame after the 35% growth, getSubimage
                                            // throws an unchecked exception. The IOException catch
                                            // below does not take it, so the outer catch ends this
                                            // frame's effects instead.
                                            bgMovieFaceBI = ((BufferedImage)stopImage).getSubimage(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height);
                                            String bgMovieFaceImagePath =  currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+"bgmovieface.jpg";
                                            if(saveBgMovieFace){
                                                File bgMovieFaceFile = new File(bgMovieFaceImagePath );
                                                ImageIO.write(bgMovieFaceBI, "jpg", bgMovieFaceFile);
                                            }

                                            // doCanny reads the face JPEG by path, and this method
                                            // writes that file only when saveBgMovieFace is set.
                                            if(colorEdgeDiffToHighlightJustFacialFeatures ){
                                                // The custom image is built only when the eyebrow or
                                                // mouth step will read it.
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
                                            // Live feature detection runs only when none of the
                                            // five cached values exist for this frame. If any one
                                            // is cached, all five are taken from the cache,
                                            // including the missing ones.
                                            if(detectBgMovieFacialFeatures){
                                                valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieRightEyeRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieLeftEyeRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieNoseRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieMouthRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");
                                                valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap = bgNameBgMovieMouthOpeningRectangleMap.get(numberOfFramesCurrentBgVideoWasOn+"");

                                                if(valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap==null ){
                                                    // The returned feature rectangles are relative to
                                                    // the face crop.
                                                    bgMovieFacialFeatureRectangleMap = dfd.processFacialFeatures(bgMovieFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor, bgMovieFaceImagePath, rightEyeDetector, leftEyeDetector, noseDetector, mouthDetector, skipDetectingBgRightEyeRectIfNotSavedInMap, skipDetectingBgLeftEyeRectIfNotSavedInMap, skipDetectingBgNoseRectIfNotSavedInMap, skipDetectingBgMouthRectIfNotSavedInMap, saveRightEye, saveLeftEye, saveNose, saveMouth);
                                                    Rect rightEyeRect = bgMovieFacialFeatureRectangleMap.get("rightEye");
                                                    Rect leftEyeRect = bgMovieFacialFeatureRectangleMap.get("leftEye");
                                                    Rect noseRect = bgMovieFacialFeatureRectangleMap.get("nose");
                                                    Rect mouthRect = bgMovieFacialFeatureRectangleMap.get("mouth");

                                                    // Each feature found is cached in memory and
                                                    // appended to its map file in the same
                                                    // "frame=x:y:width:height" format.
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
                                                    // The face rectangle is cached only when at least
                                                    // one feature was found and the face did not itself
                                                    // come from the cache. A face without features is
                                                    // detected again next time.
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
                                                    // A cached mouth turns smile detection off. Nothing
                                                    // in this method turns it back on, so later frames
                                                    // skip smile detection.
                                                    if(mouthRect != null){
                                                        detectSmile = false;
                                                    }
                                                    bgMovieFacialFeatureRectangleMap.put("mouth", mouthRect );
                                                    bgMovieFacialFeatureRectangleMap.put("mouthOpening", parseRect(valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap));
                                                }
                                                if(detectSmile ){
                                                    // Reads the face JPEG by path.
                                                    MatOfRect bgMovieFaceSmileMatrixOfRectangles = dfd.start(smileDetector, bgMovieFaceImagePath, "bgsmiledetect");
                                                    if(bgMovieFaceSmileMatrixOfRectangles!= null && bgMovieFaceSmileMatrixOfRectangles.toList().size() > 0){
                                                        bgMovieFaceSmileRect = dfd.getRectangleWithMostSouthernY(bgMovieFaceSmileMatrixOfRectangles);
                                                        if(bgMovieFaceSmileRect!=null){
                                                            // A smile is kept only when it lies south of the
                                                            // middle. It goes into the mouth cache only when the
                                                            // frame has no mouth entry, so a detected mouth
                                                            // takes precedence over a smile.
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

                                        // The next frame's too-far and color checks compare
                                        // against this rectangle.
                                        previousBgMovieFaceRect = bgMovieFaceClosestToUpperBodyColorOrFaceColor;
                                        // The primary color is refreshed only when the next frame
                                        // has no cached face, because only live detection reaches
                                        // the color fallback.
                                        if(bgNameBgMovieFaceRectangleMap.get((numberOfFramesCurrentBgVideoWasOn.intValue()+1)+"") == null){
                                            Map< Integer, Set<String>> primaryColorNamesMap = colorUtils.justGetPrimaryColorMap((BufferedImage) bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.y,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.width,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.height);
                                            ColorUtils.ColorName primaryColorName = colorUtils.getPrimaryColorFromPrimaryColorNamesMap(primaryColorNamesMap);
                                            previousBgMovieFaceRectPrimaryColor = primaryColorName;
                                        }
                                        // Sizes the webcam face to the background face; with reuse
                                        // enabled this happens only once.
                                        if(resizeDetectedWebCamFace && previousWebCamFaceBI!=null){
                                            previousWebCamFaceBI =  MediaFileUtil.resizeForOpenCVFrame(previousWebCamFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height);
                                            if(stopConvertingWebCamImageToJavaImageAfterFirstHit){
                                                resizeDetectedWebCamFace = false;
                                            }
                                        }
                                        if(bgMovieFaceSmileRect != null){
                                            System.out.println((bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieFaceSmileRect.y)+">="+(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + ratioOfFaceHeightToDetectAppropriateSmileLocation * bgMovieFaceClosestToUpperBodyColorOrFaceColor.height));
                                            // The face y appears on both sides and cancels, so
                                            // this tests smile y (relative to the face crop) >=
                                            // ratio * face height. Example: with a ratio of 0.5
                                            // and a height of 135, y must be at least 67.5.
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
                                        // Feature rectangles are relative to the face crop; add
                                        // the face x and y to get frame coordinates.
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
                                                    // A nose above the left eye is invalid, while equal
                                                    // y is accepted. The right eye is consulted only
                                                    // when the left eye is missing.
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
                                                // The mask replaces the whole face rectangle region
                                                // of bgImage.
                                                if(clientGui.isMaskWebCamFaces() && clientGui.getSelectedFaceMaskImage()!=null){
                                                    bgImage = swapOriginalSubImageInRectangleWithImage((BufferedImage) bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor, clientGui.getSelectedFaceMaskImage());
                                                }
                                                if(clientGui.getParodizeNose().isSelected() && noseIsValid){
                                                    Graphics g = bgImage.getGraphics();
                                                    // The nose is stretched to double width and copied
                                                    // into an ARGB BufferedImage. getScaledInstance
                                                    // returns a plain Image, and only a BufferedImage
                                                    // can be cropped with getSubimage.
                                                    Image scaledImage = bgMovieNoseBI.getScaledInstance( bgMovieNoseRect.width*2, bgMovieNoseRect.height, Image.SCALE_SMOOTH);
                                                    BufferedImage bimage = new BufferedImage(scaledImage.getWidth(null),scaledImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                                                    Graphics2D bGr = bimage.createGraphics();
                                                    bGr.drawImage(scaledImage, 0, 0, null);
                                                    bGr.dispose();
                                                    // Example: a nose 30 wide is scaled to 60, then
                                                    // cropped from x 12 with width 48, keeping the right
                                                    // 80%. It is drawn round(30*2*0.8/8) = 6 pixels left
                                                    // of the nose, so it hangs 6 pixels past the left
                                                    // edge and 12 past the right. The height is
                                                    // unchanged.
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
                                                    // The sunglasses run from the right eye's left edge
                                                    // to the left eye's right edge plus a quarter of
                                                    // that eye's width. They sit at the left eye's y and
                                                    // take the right eye's height. Example: face x 100,
                                                    // right eye x 20, left eye x 70 width 24 gives x 120
                                                    // and width (100+70+30)-120 = 80. This assumes the
                                                    // right eye lies further left in the image.
                                                    int sunglassesX = bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieRightEyeRect.x;
                                                    int sunglassesY = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + bgMovieLeftEyeRect.y;
                                                    int sunglassesWidth = (bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieLeftEyeRect.x + Math.round(bgMovieLeftEyeRect.width * 1.25f)) - sunglassesX;
                                                    int sunglassesHeight = bgMovieRightEyeRect.height;
                                                    Image scaledSunGlasses = MediaFileUtil.resizeForOpenCVFrame(sunglasses, sunglassesWidth, sunglassesHeight);
                                                    g.drawImage(scaledSunGlasses, sunglassesX, sunglassesY, null );
                                                }
                                            }

                                            bgMovieMouthRect= bgMovieFacialFeatureRectangleMap.get("mouth");
                                            // An accepted smile rectangle overrides the detector's
                                            // mouth.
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
                                                        // The mouth overlay is twice the mouth width,
                                                        // falling back to the original width when doubling
                                                        // would pass the face's right edge. Its height is
                                                        // 1.5 times the mouth height, and it is raised by a
                                                        // tenth of the mouth height. Example: a mouth at x
                                                        // 30, width 40, height 20 in a face 100 wide: 30+80
                                                        // > 100, so the width stays 40, the height is 30,
                                                        // and the overlay is raised 2.
                                                        int bigMouthWidth = bgMovieMouthRect.width*2;
                                                        if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x + bigMouthWidth > bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieFaceClosestToUpperBodyColorOrFaceColor.width){//halve the width if the scaled mouth would reach past the face rectangle
                                                            bigMouthWidth = bigMouthWidth/2;
                                                        }
                                                        Image scaledBigMouthImage = MediaFileUtil.resizeForOpenCVFrame(thugMouth, bigMouthWidth, Math.round(bgMovieMouthRect.height*1.5f));
                                                        g.drawImage(scaledBigMouthImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + (bgMovieMouthRect.y - Math.round(bgMovieMouthRect.height *0.1f)), null );//shifted up by a tenth of the mouth height
                                                        int bigMouthHeight = Math.round(bgMovieMouthRect.height*1.5f);
                                                        // The cigar is the same size as the mouth overlay,
                                                        // offset right by half its width and down by half
                                                        // its height (+20 and +15 in the example above).
                                                        Image scaledBigMouthCigarImage =  MediaFileUtil.resizeForOpenCVFrame(cigar, bigMouthWidth,  bigMouthHeight);
                                                        g.drawImage(scaledBigMouthCigarImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + bgMovieMouthRect.x + bigMouthWidth/2, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + (bgMovieMouthRect.y - Math.round(bgMovieMouthRect.height *0.1f)) + bigMouthHeight/2, null);
                                                    }
                                                } catch (Exception ee) {
                                                    ee.printStackTrace();
                                                    bgMovieFacialFeatureRectangleMap.remove("mouth");
                                                    bgMovieMouthBI = null;
                                                }
                                            }
                                        }
                                        // The last nose crop is kept for frames where none is
                                        // found.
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
                                        // Everything drawn onto bgImage above reaches the output
                                        // only here.
                                        sg.drawImage(bgImage, 0, 0, null);
                                        List<Rect> eyeBrowRectangles = new ArrayList<Rect>();
                                        boolean rightAndLeftEyeBrowAreWithinANoseOfEachOther = false;
                                        // Eyebrows are searched in an edge image. The custom image
                                        // marks features in white and the Canny image in black.
                                        if(detectEyeBros ){
                                            if(bgMovieLeftEyeRect!=null && bgMovieFaceJustFeaturesBI!=null){
                                                eyeBrowRectangles = dfd.detectClosestFacialFeatureRectangles(useBgMovieFaceJustFeaturesBICustomForEyeBros ? bgMovieFaceJustFeaturesBICustom : bgMovieFaceJustFeaturesBI,  bgMovieLeftEyeRect, useBgMovieFaceJustFeaturesBICustomForEyeBros ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), 0, Color.YELLOW, minEyeBrowWidthInPixels, "eyeBro", eyeBroMaxSequentialXWithAnomolyYDiff, true, eyeBroMaxDiffBetweenYsForClosestX);
                                            }else if(bgMovieRightEyeRect!=null && bgMovieFaceJustFeaturesBI!=null){
                                                eyeBrowRectangles = dfd.detectClosestFacialFeatureRectangles(useBgMovieFaceJustFeaturesBICustomForEyeBros ? bgMovieFaceJustFeaturesBICustom : bgMovieFaceJustFeaturesBI,  bgMovieRightEyeRect, useBgMovieFaceJustFeaturesBICustomForEyeBros ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), 0, Color.YELLOW, minEyeBrowWidthInPixels, "eyeBro", eyeBroMaxSequentialXWithAnomolyYDiff, true, eyeBroMaxDiffBetweenYsForClosestX);
                                            }
                                            // Pairing symmetric brows needs both eyes.
                                            if( eyeBrowRectangles!=null && eyeBrowRectangles.size()>0 && bgMovieRightEyeRect!=null && bgMovieLeftEyeRect!=null){
                                                if(drawBorderAroundEyeBros ){
                                                    for (Rect rect : eyeBrowRectangles) {
                                                        bgImage = colorUtils.drawBorderAroundRectangle( (BufferedImage)bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + rect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + rect.y, rect.width, rect.height, Color.YELLOW );
                                                    }
                                                    // These borders were drawn after bgImage was copied
                                                    // to the output, so the face region is copied again.
                                                    BufferedImage borderedBgMovieEyeBroBI = ((BufferedImage)bgImage).getSubimage(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height );
                                                    sg.drawImage(borderedBgMovieEyeBroBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                                }
                                                rightAndLeftEyeBrowAreWithinANoseOfEachOther
                                                = tryToFindTheSymmetricalRightAndLeftFacialFeaturesRectanglesFromMultipleTargetRectanglePossibilities(eyeBrowRectangles, bgMovieFacialFeatureRectangleMap, bgMovieRightEyeRect, bgMovieLeftEyeRect, "EyeBro");
                                            }
                                            List<Rect> pupilRectangles = new ArrayList<Rect>();
                                            // Pupils are searched below the brow, starting at the
                                            // brow's y plus its height. This needs brow entries in
                                            // the map.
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
                                                        // Pupil pixels are always copied from the Canny
                                                        // image, whichever image was searched.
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
                                        if(clientGui.getCrown().isSelected()){
                                            // -1 means no crown has been chosen yet.
                                            if(randomPicIndex ==-1){
                                                randomPicIndex = 0;
                                            }
                                            Image randomParodizeImage = parodizeCrownImages[randomPicIndex];
                                            // The crown height is capped at the space above the
                                            // face so the crown never starts above the frame.
                                            // Example: a face at y 40 and a crown 64 high give a
                                            // crown 40 high drawn at y 0.
                                            int parodizeImageScaledHeight = randomParodizeImage.getHeight(null);
                                            if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y < parodizeImageScaledHeight ){
                                                parodizeImageScaledHeight = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y;//shrink the crown so it fits above the face
                                            }
                                            Image parodizeImageScaledToFitOnTopBgMovieFaceForehead = MediaFileUtil.resizeForOpenCVFrame(randomParodizeImage, Math.round( bgMovieFaceClosestToUpperBodyColorOrFaceColor.width),  parodizeImageScaledHeight);
                                            sg.drawImage(parodizeImageScaledToFitOnTopBgMovieFaceForehead, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - parodizeImageScaledHeight, null );
                                        }else{
                                            // While the crown is off, the index advances every
                                            // frame and wraps. Which crown appears when it is
                                            // switched on therefore depends on the frame count;
                                            // with two images it alternates.
                                            if((randomPicIndex+1) <= (parodizeCrownImages.length - 1)){
                                                randomPicIndex +=1;
                                            }else{
                                                randomPicIndex = 0;
                                            }
                                        }

                                        // A cached opening rectangle is used only when this frame
                                        // has a cached opening value.
                                        if(detectIfBgMovieFaceMouthIsOpened){
                                            Rect mouthOpeningRect = null;
                                            if(valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap !=null){
                                                mouthOpeningRect = bgMovieFacialFeatureRectangleMap.get("mouthOpening");
                                            }
                                            if(mouthOpeningRect !=null){
                                                // Tracks the tallest opening and the frame it was
                                                // seen in.
                                                if(mouthOpeningRect.height > currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace){
                                                    currentMaxHeightOfBlackPixelsRepresentingOpenMouthHeightOfBgMovieFace = mouthOpeningRect.height;
                                                    imageWithBiggestMouthOpening = numberOfFramesCurrentBgVideoWasOn.intValue();
                                                }
                                                if(showOpenStatsMessage){
                                                    sg.drawString("Mouth Opened stats: height="+mouthOpeningRect.height , 0, 20);
                                                }
                                                System.out.println("Image with biggest mouth opening: "+imageWithBiggestMouthOpening+".jpg");
                                                // Face colors are swapped when the opening is at
                                                // least 1.5 times the average; an average of 8 needs
                                                // 12 or more.
                                                if(mouthOpeningRect.height >= (averageMouthOpeningHeight * 1.5)){
                                                    bgMovieFaceBI = colorUtils.swapLightImageColorsWithTargetColor(bgMovieFaceBI, getColorChangeThreshold());
                                                    sg.drawImage(bgMovieFaceBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                                }
                                            }else if(mouthOpeningRect==null && !skipDetectingBgMouthOpeningRectIfNotSavedInMap && bgMovieFacialFeatureRectangleMap.get("nose")!=null){
                                                int yAboveStartYToSearchFrom= bgMovieFacialFeatureRectangleMap.get("nose").y + bgMovieFacialFeatureRectangleMap.get("nose").height;
                                                List<Rect> mouthRectanglePossibilities = dfd.detectClosestFacialFeatureRectangles(useBgMovieFaceJustFeaturesBICustomForMouth ? bgMovieFaceJustFeaturesBICustom : bgMovieFaceJustFeaturesBI,  bgMovieFacialFeatureRectangleMap.get("nose"), useBgMovieFaceJustFeaturesBICustomForMouth ? Color.WHITE : Color.BLACK, 0, numberOfFramesCurrentBgVideoWasOn.get(), yAboveStartYToSearchFrom, Color.YELLOW, minMouthWidthInPixels , "mouth", mouthMaxSequentialXWithAnomolyYDiff, false, mouthMaxDiffBetweenYsForClosestX);
                                                int noseXMidpoint = bgMovieFacialFeatureRectangleMap.get("nose").x + Math.round(bgMovieFacialFeatureRectangleMap.get("nose").width/2f);
                                                int noseYMidpoint = bgMovieFacialFeatureRectangleMap.get("nose").y + Math.round(bgMovieFacialFeatureRectangleMap.get("nose").height/2f);
                                                // The candidate nearest the nose center is taken.
                                                Rect mouthRectangleClosestToNose = dfd.getRectangleClosestToMidpoint(noseXMidpoint, noseYMidpoint, mouthRectanglePossibilities);
                                                if(mouthRectangleClosestToNose != null && bgMovieFaceJustFeaturesBICustom!=null ){
                                                    // A candidate must pass four checks: at least one
                                                    // column within the nose's x span (both edges
                                                    // inclusive), no more than 30% of columns outside
                                                    // that span, at least 10% non-white pixels in the
                                                    // custom image, and a size smaller than the nose
                                                    // area.
                                                    boolean mouthRectangleFoundHasAtLeast1XWithinNoseXRange = false;
                                                    int maxPercentageOfMouthRectanglePixelsOutsideNoseXRange = 30;
                                                    boolean mouthRectanglePixelsOutsideNoseXRangeIsWithinAcceptablePercentageRange = false;
                                                    int mouthRectanglePixelsOutsideNoseXRange = 0;
                                                    int totalNumOfMouthRectanglePixels = mouthRectangleClosestToNose.x + mouthRectangleClosestToNose.width;
                                                    for(int j=mouthRectangleClosestToNose.x;j<totalNumOfMouthRectanglePixels ;j++ ){
                                                        if(j>=bgMovieFacialFeatureRectangleMap.get("nose").x && j <= (bgMovieFacialFeatureRectangleMap.get("nose").x + bgMovieFacialFeatureRectangleMap.get("nose").width)){
                                                            mouthRectangleFoundHasAtLeast1XWithinNoseXRange = true;
                                                        }else{
                                                            mouthRectanglePixelsOutsideNoseXRange += 1;
                                                        }
                                                    }
                                                    int percentageOfMouthRectanglePixelsOutsideNoseXRange = Math.round((((float)mouthRectanglePixelsOutsideNoseXRange)/(float)(totalNumOfMouthRectanglePixels))*100.00f);
                                                    if(percentageOfMouthRectanglePixelsOutsideNoseXRange <= maxPercentageOfMouthRectanglePixelsOutsideNoseXRange){
                                                        mouthRectanglePixelsOutsideNoseXRangeIsWithinAcceptablePercentageRange = true;
                                                    }
                                                    BufferedImage bgMovieCustomMouthBI = null;
                                                    boolean mouthOpeningMeetsMinPercentageOfBlackPixels = false;
                                                    int minBlackPixelPercentageToBeCountedAsMouthOpening = 10;
                                                    bgMovieCustomMouthBI = bgMovieFaceJustFeaturesBICustom.getSubimage(mouthRectangleClosestToNose.x, mouthRectangleClosestToNose.y, mouthRectangleClosestToNose.width, mouthRectangleClosestToNose.height);
                                                    int numOfBlackPixelsInMouthRepresentingOpening = colorUtils.getPixelCountNotThisPixelColor( bgMovieCustomMouthBI, colorUtils.getColorNameFromColorStringName("White"), 0, 0, bgMovieCustomMouthBI.getWidth(), bgMovieCustomMouthBI.getHeight(), true,  bgMovieFacialFeatureRectangleMap.get("nose").x, bgMovieFacialFeatureRectangleMap.get("nose").x +bgMovieFacialFeatureRectangleMap.get("nose").width, mouthRectangleClosestToNose.x);
                                                    int totalNumOfPixelsOfMouthOpening = bgMovieCustomMouthBI.getWidth() * bgMovieCustomMouthBI.getHeight();
                                                    // Example: 12 non-white pixels in a 10x8 region is
                                                    // 15%, which is enough.
                                                    float percentageOfBlackPixelsInMouthRepresentingOpeningComparedToMouthOpeningArea = ((float) numOfBlackPixelsInMouthRepresentingOpening / (float)totalNumOfPixelsOfMouthOpening) * 100.00f;
                                                    if(percentageOfBlackPixelsInMouthRepresentingOpeningComparedToMouthOpeningArea >= minBlackPixelPercentageToBeCountedAsMouthOpening){
                                                        mouthOpeningMeetsMinPercentageOfBlackPixels = true;
                                                    }
                                                    int totalNumOfPixelsOfFaceNoseImage = bgMovieFacialFeatureRectangleMap.get("nose").width * bgMovieFacialFeatureRectangleMap.get("nose").height;
                                                    boolean mouthOpeningAreaIsSmallerThanNoseArea = false;
                                                    if(totalNumOfMouthRectanglePixels < totalNumOfPixelsOfFaceNoseImage ){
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
                                                        // An accepted opening is cached like the other
                                                        // features.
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
                                        if(drawWebCamFaceOnTopOfBgMovie){
                                            BufferedImage bi = null;
                                            if(colorEdgeDiffToHighlightJustFacialFeatures && previousWebCamFaceJustFeaturesBICustom!=null ){
                                                bi = previousWebCamFaceBI;
                                            }else{
                                                bi  = previousWebCamFaceBI;
                                            }
                                            // The webcam face is stretched over the background
                                            // face.
                                            BufferedImage resizedBI = MediaFileUtil.resize(bi, bgMovieFaceClosestToUpperBodyColorOrFaceColor.width, bgMovieFaceClosestToUpperBodyColorOrFaceColor.height );
                                            sg.drawImage(resizedBI, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y, null);
                                        }

                                        // Remembers the last webcam mouth so frames without one
                                        // fall back to it.
                                        if( webCamFacialFeatureRectangleMap!= null || previousWebCamFaceMouthRect!=null){
                                            Rect webCamFaceMouthRect = (webCamFacialFeatureRectangleMap == null ? null : webCamFacialFeatureRectangleMap.get("mouth"));
                                            if(webCamFaceMouthRect==null){
                                                webCamFaceMouthRect = previousWebCamFaceMouthRect;
                                            }else{
                                                previousWebCamFaceMouthRect = webCamFaceMouthRect;
                                            }
                                            if( webCamFacialFeatureRectangleMap!= null){
                                                Rect webCamFacialNoseRect = webCamFacialFeatureRectangleMap.get("nose");
                                                if(bgMovieNoseBI==null && previousBgMovieFaceNoseBI !=null){
                                                    bgMovieNoseBI = previousBgMovieFaceNoseBI;
                                                }
                                            }
                                        }
                                        // Wiggle runs only after a webcam brow movement was seen,
                                        // and only when both background brows were paired this
                                        // frame.
                                        if(wiggleBgMovieFaceEyeBrows ){
                                            if(rightAndLeftEyeBrowAreWithinANoseOfEachOther){
                                                 maxNumOfEyeBrowMovements = ((eyeBrowRectangles!=null && eyeBrowRectangles.size()>0) ? maxNumOfEyeBrowMovements * eyeBrowRectangles.size() :   maxNumOfEyeBrowMovements );
                                                 for (Rect rect : eyeBrowRectangles) {
                                                     if(rect!=null){
                                                         rect = new Rect(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + rect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + rect.y, rect.width, rect.height);
                                                         // Brow pixels are taken from bgImage and drawn
                                                         // raised onto the output; the original brow stays
                                                         // visible beneath.
                                                         BufferedImage eyeBroImage = ((BufferedImage)bgImage).getSubimage(rect.x, rect.y, rect.width, rect.height);
                                                         Color origColor  = sg.getColor();
                                                         int rectMidPointColor = ((BufferedImage)bgImage).getRGB(Math.round(rect.x+(rect.width/2.0f)), rect.y + Math.round(rect.height/2.0f));
                                                         sg.setColor(new Color(rectMidPointColor));
                                                         // The offset rises one pixel per drawn brow until it
                                                         // reaches maxNumOfEyeBrowMovements, then falls back
                                                         // to 0. Each return to 0 counts as one mimicked
                                                         // movement. With a maximum of 5 the offsets run
                                                         // 1,2,3,4,5,4,3,2,1,0. The offset steps once per
                                                         // brow rectangle, not once per frame.
                                                         if(eyeBrowMovingUp && currentNumOfEyeBrowMovement < maxNumOfEyeBrowMovements){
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
                            }else if(showFaceOnlyEffect){
                                // As above, the background is drawn onto stopImage before the face
                                // crop is taken from it.
                                sg.drawImage(bgImage, 0, 0, null);
                                Rect bgMovieUpperBodyRects[] = null;
                                boolean detectedFaceByColorAndLocation = false;
                                if( previousWebCamFaceRect != null && previousWebCamFaceBI!=null && (bgMovieFaceRects != null || valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap != null))
                                {
                                    Rect bgMovieFaceClosestToUpperBodyColorOrFaceColor = null;
                                    if(valuesOfRectfaceClosestToUpperBodyColorOrFaceColorFromMap == null){
                                        if(!skipDetectingBgFaceRectIfNotSavedInMap){
                                            bgMovieFaceClosestToUpperBodyColorOrFaceColor = dfd.getFaceRectangleByPosition((BufferedImage) bgImage,  bgMovieFaceRects, bgMovieUpperBodyColor);
                                            int yDiffBetweenThisAndPreviousFrameFaces = 0;
                                            // Same rule as above: only a downward jump beyond the
                                            // limit counts as too far.
                                            boolean bgMovieFacePostionTooFarFromPreviousBgMovieFace = (bgMovieFaceClosestToUpperBodyColorOrFaceColor!=null && previousBgMovieFaceRect!=null) ? (((yDiffBetweenThisAndPreviousFrameFaces = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - previousBgMovieFaceRect.y) < 0) ? ((yDiffBetweenThisAndPreviousFrameFaces = previousBgMovieFaceRect.y - bgMovieFaceClosestToUpperBodyColorOrFaceColor.y) > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY ? true
                                                    : (yDiffBetweenThisAndPreviousFrameFaces  =bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - previousBgMovieFaceRect.y) > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY) : false) : false;

                                            if(yDiffBetweenThisAndPreviousFrameFaces > maxBgMovieFaceYDiffFromPreviousBgMovieFaceY){
                                                if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y > previousBgMovieFaceRect.y){
                                                    bgMovieFacePostionTooFarFromPreviousBgMovieFace = true;
                                                }else{
                                                    bgMovieFacePostionTooFarFromPreviousBgMovieFace = false;
                                                }
                                            }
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
                                            // Same growth rule as above, for the same reason.
                                            bgMovieFaceClosestToUpperBodyColorOrFaceColor.height += (int) (0.35f * bgMovieFaceClosestToUpperBodyColorOrFaceColor.height );//make the face rectangle 35% taller
                                        }
                                        Rect bgMovieFaceSmileRect = null;
                                        BufferedImage bgMovieFaceSmileBI = null;
                                        BufferedImage  bgMovieFaceBI = null;
                                        try {
                                            // Same shared-pixel and out-of-bounds behavior as the
                                            // crop above.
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

                                                // Live detection runs only when none of the five
                                                // cached values exist for this frame.
                                                if(valuesOfRectRightEyeClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectLeftEyeClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectNoseClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectMouthClosestToUpperBodyColorOrFaceColorFromMap ==null && valuesOfRectMouthOpeningClosestToUpperBodyColorOrFaceColorFromMap==null ){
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
                                                    // A cached mouth turns smile detection off for later
                                                    // frames.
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

                                        // The next frame's checks compare against this rectangle.
                                        previousBgMovieFaceRect = bgMovieFaceClosestToUpperBodyColorOrFaceColor;
                                        if(bgNameBgMovieFaceRectangleMap.get((numberOfFramesCurrentBgVideoWasOn.intValue()+1)+"") == null){
                                            Map< Integer, Set<String>> primaryColorNamesMap = colorUtils.justGetPrimaryColorMap((BufferedImage) bgImage, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.y,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.width,  bgMovieFaceClosestToUpperBodyColorOrFaceColor.height);
                                            ColorUtils.ColorName primaryColorName = colorUtils.getPrimaryColorFromPrimaryColorNamesMap(primaryColorNamesMap);
                                            previousBgMovieFaceRectPrimaryColor = primaryColorName;
                                        }
                                        if(resizeDetectedWebCamFace && previousWebCamFaceBI!=null){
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
                                                if(clientGui.getParodizeNose().isSelected() && noseIsValid){
                                                    Graphics g = bgImage.getGraphics();
                                                    Image scaledImage = bgMovieNoseBI.getScaledInstance( bgMovieNoseRect.width*2, bgMovieNoseRect.height, Image.SCALE_SMOOTH);
                                                    BufferedImage bimage = new BufferedImage(scaledImage.getWidth(null),scaledImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                                                    Graphics2D bGr = bimage.createGraphics();
                                                    bGr.drawImage(scaledImage, 0, 0, null);
                                                    bGr.dispose();
                                                    // Same crop and offset as the nose parody above.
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
                                                    // Same span as the sunglasses above.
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
                                                    // A failed crop or overlay drops the mouth from the
                                                    // map.
                                                    ee.printStackTrace();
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
                                        if(clientGui.getCrown().isSelected()){
                                            // -1 means no crown has been chosen yet.
                                            if(randomPicIndex ==-1){
                                                randomPicIndex = 0;
                                            }
                                            Image randomParodizeImage = parodizeCrownImages[randomPicIndex];
                                            int parodizeImageScaledHeight = randomParodizeImage.getHeight(null);
                                            if(bgMovieFaceClosestToUpperBodyColorOrFaceColor.y < parodizeImageScaledHeight ){
                                                parodizeImageScaledHeight = bgMovieFaceClosestToUpperBodyColorOrFaceColor.y;//shrink the crown so it fits above the face
                                            }
                                            Image parodizeImageScaledToFitOnTopBgMovieFaceForehead = MediaFileUtil.resizeForOpenCVFrame(randomParodizeImage, Math.round( bgMovieFaceClosestToUpperBodyColorOrFaceColor.width),  parodizeImageScaledHeight);
                                            sg.drawImage(parodizeImageScaledToFitOnTopBgMovieFaceForehead, bgMovieFaceClosestToUpperBodyColorOrFaceColor.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y - parodizeImageScaledHeight, null );
                                        }else{
                                            if((randomPicIndex+1) <= (parodizeCrownImages.length - 1)){
                                                randomPicIndex +=1;
                                            }else{
                                                randomPicIndex = 0;
                                            }
                                        }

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
                                                    int totalNumOfMouthRectanglePixels = mouthRectangleClosestToNose.x + mouthRectangleClosestToNose.width;
                                                    for(int j=mouthRectangleClosestToNose.x;j<totalNumOfMouthRectanglePixels ;j++ ){
                                                        if(j>=bgMovieFacialFeatureRectangleMap.get("nose").x && j <= (bgMovieFacialFeatureRectangleMap.get("nose").x + bgMovieFacialFeatureRectangleMap.get("nose").width)){
                                                            mouthRectangleFoundHasAtLeast1XWithinNoseXRange = true;
                                                        }else{
                                                            mouthRectanglePixelsOutsideNoseXRange += 1;
                                                        }
                                                    }
                                                    int percentageOfMouthRectanglePixelsOutsideNoseXRange = Math.round((((float)mouthRectanglePixelsOutsideNoseXRange)/(float)(totalNumOfMouthRectanglePixels))*100.00f);
                                                    if(percentageOfMouthRectanglePixelsOutsideNoseXRange <= maxPercentageOfMouthRectanglePixelsOutsideNoseXRange){
                                                        mouthRectanglePixelsOutsideNoseXRangeIsWithinAcceptablePercentageRange = true;
                                                    }
                                                    BufferedImage bgMovieCustomMouthBI = null;
                                                    boolean mouthOpeningMeetsMinPercentageOfBlackPixels = false;
                                                    int minBlackPixelPercentageToBeCountedAsMouthOpening = 10;
                                                    bgMovieCustomMouthBI = bgMovieFaceJustFeaturesBICustom.getSubimage(mouthRectangleClosestToNose.x, mouthRectangleClosestToNose.y, mouthRectangleClosestToNose.width, mouthRectangleClosestToNose.height);
                                                    int numOfBlackPixelsInMouthRepresentingOpening = colorUtils.getPixelCountNotThisPixelColor( bgMovieCustomMouthBI, colorUtils.getColorNameFromColorStringName("White"), 0, 0, bgMovieCustomMouthBI.getWidth(), bgMovieCustomMouthBI.getHeight(), true,  bgMovieFacialFeatureRectangleMap.get("nose").x, bgMovieFacialFeatureRectangleMap.get("nose").x +bgMovieFacialFeatureRectangleMap.get("nose").width, mouthRectangleClosestToNose.x);
                                                    int totalNumOfPixelsOfMouthOpening = bgMovieCustomMouthBI.getWidth() * bgMovieCustomMouthBI.getHeight();
                                                    float percentageOfBlackPixelsInMouthRepresentingOpeningComparedToMouthOpeningArea = ((float) numOfBlackPixelsInMouthRepresentingOpening / (float)totalNumOfPixelsOfMouthOpening) * 100.00f;
                                                    if(percentageOfBlackPixelsInMouthRepresentingOpeningComparedToMouthOpeningArea >= minBlackPixelPercentageToBeCountedAsMouthOpening){
                                                        mouthOpeningMeetsMinPercentageOfBlackPixels = true;
                                                    }
                                                    int totalNumOfPixelsOfFaceNoseImage = bgMovieFacialFeatureRectangleMap.get("nose").width * bgMovieFacialFeatureRectangleMap.get("nose").height;
                                                    boolean mouthOpeningAreaIsSmallerThanNoseArea = false;
                                                    if(totalNumOfMouthRectanglePixels < totalNumOfPixelsOfFaceNoseImage ){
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
                                                Rect webCamFacialNoseRect = webCamFacialFeatureRectangleMap.get("nose");
                                                if(bgMovieNoseBI==null && previousBgMovieFaceNoseBI !=null){
                                                    bgMovieNoseBI = previousBgMovieFaceNoseBI;
                                                }
                                            }
                                        }
                                        if(wiggleBgMovieFaceEyeBrows ){
                                            if(rightAndLeftEyeBrowAreWithinANoseOfEachOther){
                                                 maxNumOfEyeBrowMovements = ((eyeBrowRectangles!=null && eyeBrowRectangles.size()>0) ? maxNumOfEyeBrowMovements * eyeBrowRectangles.size() :   maxNumOfEyeBrowMovements );
                                                 for (Rect rect : eyeBrowRectangles) {
                                                     if(rect!=null){
                                                         rect = new Rect(bgMovieFaceClosestToUpperBodyColorOrFaceColor.x + rect.x, bgMovieFaceClosestToUpperBodyColorOrFaceColor.y + rect.y, rect.width, rect.height);
                                                         BufferedImage eyeBroImage = ((BufferedImage)bgImage).getSubimage(rect.x, rect.y, rect.width, rect.height);
                                                         Color origColor  = sg.getColor();
                                                         int rectMidPointColor = ((BufferedImage)bgImage).getRGB(Math.round(rect.x+(rect.width/2.0f)), rect.y + Math.round(rect.height/2.0f));
                                                         sg.setColor(new Color(rectMidPointColor));
                                                         if(eyeBrowMovingUp && currentNumOfEyeBrowMovement < maxNumOfEyeBrowMovements){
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
                        // In minimal mode the frame is drawn without any face effects.
                        sg.drawImage(bgImage, 0, 0, null);
                    }
                }
                // Decoration images are read as 0.jpg, 1.jpg and so on. The file name is appended
                // directly to imageFunEffectFilePath, so that path must end with a separator.
                if(turnOnFunImageEffect && imageFunEffectFilePath!=null  ){
                    if(currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame.get() == 0){
                        System.out.println(imageFunEffectFilePath);
                        File folderWhereCurrentFunImageEffectImagesAreLocated = new File(imageFunEffectFilePath);
                        // The count is taken at the start of each run and includes every entry in
                        // the folder. File.list returns null when the path is not a readable
                        // directory; the resulting exception ends this frame's effects in the
                        // outer catch.
                        String[] images = folderWhereCurrentFunImageEffectImagesAreLocated.list();
                        currentFunImageEffectImageCount = images.length;
                    }
                    if(currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame.get() < currentFunImageEffectImageCount  ){
                        try {
                            Image decorationImage = ImageIO.read(new File(imageFunEffectFilePath+currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame.get()+".jpg"));
                            // A decoration is drawn only when a face was found this frame or an
                            // earlier face rectangle is kept.
                            if(detectedFace || previousWebCamFaceRect != null){
                                if(imageFunEffectText!=null){
                                    sg.drawString(imageFunEffectText, previousWebCamFaceRect.width+10, 10);
                                }
                                sg.drawImage(decorationImage, 0, 0, null );
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if(numberOfFramesCurrentDecorationImageFrameWasOn.get() < 1){//keep each image on screen for two frames
                            numberOfFramesCurrentDecorationImageFrameWasOn.getAndIncrement();
                        }else{
                            numberOfFramesCurrentDecorationImageFrameWasOn.set(0);
                            currentUniqueIntegerIDNameOfImageEffectSequenceImageDisplayedOnVideoFrame.getAndIncrement();
                        }
                    }else{
                        // The run is finished: counters reset, the effect switches off, the kept
                        // webcam face is cleared, and live background face detection stops.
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
            if(saveEditedImage){
                try {
                    // Saved under the current frame number, overwriting any earlier file with the
                    // same number.
                    currentEditedImageFilePath = currentWebStreamImagesFolderPath+numberOfFramesCurrentBgVideoWasOn+".jpg";
                    ImageIO.write((BufferedImage) stopImage, "jpg", new File(currentEditedImageFilePath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The background frame counter advances only here. Without the face-only effect and a
        // background path, every per-frame file name and cache key stays the same, so files are
        // overwritten each call.
        if(showFaceOnlyEffect && bgVideoImagePath!=null ){
            numberOfFramesCurrentBgVideoWasOn.incrementAndGet();
        }
        // This may be the re-decoded copy from hand detection rather than the caller's image.
        return (BufferedImage)stopImage;
    }
}
