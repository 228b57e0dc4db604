package com.quaviro.media.effects;
import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.media.processing.DetectFaceDemo;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.media.Effect;
import javax.media.Format;
import javax.media.format.RGBFormat;

import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;

public class ImageFunEffect implements Effect {

    private int endFrameNum = Integer.MAX_VALUE;//total Num of imgs to be converted into video

    private String ffmpegFilePath = null;

    /* edit and write the image to the file system whether or not a face is detected */
    private boolean saveEditedImage = true;

    boolean stopConvertingWebCamImageToJavaImageAfterFirstHit = false;

    boolean prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = false;

    private boolean detectWebCamFace = false;

    private boolean detectWebCamFacialFeatures = false;

    private boolean detectWebCamFaceProfile = false;

    private boolean saveRightEye = false; //save the detected right eye in a .jpg file on the file system

    private boolean saveLeftEye = false; //save the detected left eye in a .jpg file on the file system

    private boolean saveNose = false; //save the detected nose in a .jpg file on the file system

    private boolean saveMouth = false; //save the detected mouth in a .jpg file on the file system

    private boolean saveBgMovieSmile = false; //save the detected smile in a .jpg file on the file system

    private boolean detectEyeBros = false;

    private boolean detectPupils = false;
    
    private boolean detectIfBgMovieFaceMouthIsOpened = false;

    private boolean showOpenStatsMessage = false;
    
    private boolean detectWebCamSmile = false;

    private boolean detectBgMovieFace = false;

    private boolean detectBgMovieFaceProfile = false;
    
    private boolean colorEdgeDiffToHighlightJustFacialFeatures = false;

    private boolean detectBgMovieFacialFeatures = false; 

    private boolean detectSmile = false;
    
    private boolean drawBorderAroundDetectedRectangles = false;
    
    /**
     * This copies the value at construction time (false) and is not linked afterwards.
     * prepareToProcessVideo reassigns each border flag by hand.
     */
    private boolean drawBorderAroundFace = drawBorderAroundDetectedRectangles;
    
    private boolean drawBorderAroundUpperBody = drawBorderAroundDetectedRectangles; 
    
    private boolean drawBorderAroundRightEye = drawBorderAroundDetectedRectangles; 
    
    private boolean drawBorderAroundLeftEye = drawBorderAroundDetectedRectangles; 
    
    private boolean drawBorderAroundNose = drawBorderAroundDetectedRectangles; 
    
    private boolean drawBorderAroundMouth = drawBorderAroundDetectedRectangles; 

    private boolean saveWebCamFace = false; //save the detected face in a .jpg file on the file system

    private boolean saveBgMovieFace = false; //save the detected face in a .jpg file on the file system

    private boolean drawWebCamFaceOnTopOfBgMovie = false;

    /* whether video frames are processed when a facial feature rectangle 
     * is not found in the in-memory map 
     */
    private boolean processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap = false;
    
    /**
     * These initializers run in declaration order, once, while
     * processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap is still false, so every skip flag
     * starts true. Changing that flag later does not update them; prepareToProcessVideo sets each
     * one explicitly.
     */
    boolean skipBgMovieFaceAndFaceFeaturesDetectionIfRespectiveRectMapIsNotSavedInMap = 
            !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
    
    boolean skipDetectingBgFaceRectIfNotSavedInMap = 
            !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
    
    boolean skipDetectingBgRightEyeRectIfNotSavedInMap = 
            !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;

    boolean skipDetectingBgLeftEyeRectIfNotSavedInMap = 
            !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;

    boolean skipDetectingBgNoseRectIfNotSavedInMap = 
            !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;

    boolean skipDetectingBgMouthRectIfNotSavedInMap = 
            !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;

    boolean skipDetectingBgMouthOpeningRectIfNotSavedInMap = 
            !processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap;
    
    int minBgMovieUpperBodyPixelPercentageMeetingColorThreshold = 45;
    
    static String bgMovieUpperBodyColor = "Left";
    
    static String []  uniqueFaceIds = new String[]{"Left", "Center", "Right"};

    int numOfFramesForCurrentVideo = 0;

    /**
     * Starts at 1 until prepareToProcessVideo sets the starting frame number.
     */
    AtomicInteger numberOfFramesCurrentBgVideoWasOn = new AtomicInteger(1);
    
    private Format inputFormat;
    private Format outputFormat;

    private Format[] inputFormats; 
    private Format[] outputFormats;
    
    private boolean processingNewVideo = false;
    
    /**
     * volatile so that a write from prepareToProcessVideo is visible to other threads.
     */
    private volatile boolean showFaceOnlyEffect = false;

    CascadeClassifier leftEyeDetector = null;
    
    CascadeClassifier rightEyeDetector = null;
    
    CascadeClassifier noseDetector = null;
    
    CascadeClassifier mouthDetector = null;
    
    private static DetectFaceDemo dfd = null; 

    private static Map<String, String> bgNameBgMovieFaceRectangleMap = new HashMap<>();
    
    public Rect[] getLeftEyeRectangles(String imageFilePath){
        
        Rect[] rects = null;
         
        // Requires dfd and leftEyeDetector to be set, and both start out null here. The result is
        // null when start returns null, and may be an empty array.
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

    public BufferedImage swapOriginalSubImageInRectangleWithImage(BufferedImage origImage, Rect rect, Image image){

        // Draws straight into origImage, so the caller's image is modified. The same object is
        // returned.
        Graphics g = origImage.getGraphics();
        
        //stretch the image to fit the face's size
        BufferedImage resizedImage = MediaFileUtil.resize(image, rect.width, rect.height);
        
        //draw on original image, shifted up by a tenth of the face height
        int moreReasonalbeSwappingImageYToFitOnFaceRight = 
                (int)(rect.y - Math.round(rect.height * 0.10));
         
        // Clamp to the top edge so a face near the top is not drawn above the image. For example,
        // y=5, height=100 gives 5-10=-5, so 0 is used; y=50, height=80 gives 42.
        int theSwappingImageY = 
         (moreReasonalbeSwappingImageYToFitOnFaceRight < 0) ? 
                 0 : moreReasonalbeSwappingImageYToFitOnFaceRight;
         
        // x is not clamped; any part outside the image is clipped by Graphics.
        g.drawImage(resizedImage, rect.x, theSwappingImageY, null);
        
        return origImage;        
    }
 
    public Rect getFaceRect(String imageFilePath, BufferedImage origImage){

        Rect[] faceRects = getFaceRectangles(imageFilePath);      
        
        Rect rect = null;

        // Null when no face rectangles were found.
        if(faceRects != null){
            
            // pick the widest face rectangle
            rect = dfd.getRectangleWithBiggestWidth(
                    Arrays.asList(faceRects)); 
        }
        
        return rect;
    } 
    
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
                    if(rect != null){
                        // Any exception is printed and origImage is returned, possibly already
                        // partly drawn on.
                        origImage = swapOriginalSubImageInRectangleWithImage(
                                origImage, rect, image);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
        return origImage;
    }
    
    public BufferedImage swapFacesWithImage(Rect rect, String filePath, 
            BufferedImage origImage, 
            Image image){
        
        try{
                   if(rect != null){
                        if(rect != null){
                            origImage = swapOriginalSubImageInRectangleWithImage(origImage, rect, image);
                        }
                    }
        }catch(Exception e){
            e.printStackTrace();
        }
        return origImage;
    }
    
    //map used to hold background movie face rectangle data
    public static Map<String, String> getBgNameBgMovieFaceRectangleMap(){
        return bgNameBgMovieFaceRectangleMap;
    }

    /**
     * Replaces the map shared by all instances; the argument is stored by reference.
     */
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
        return inputFormats;
    }

    /**
     * For each input format, return its corresponding output format.
     */
    @Override
    public Format[] getSupportedOutputFormats(Format input) {

        // A null input asks for every output format.
        if (input == null) {
            return outputFormats;
        }

        // Make sure we can handle the input format.
        if (matches(input, inputFormats) == null) {
            // An empty array means the input is not supported.
            return new Format[0];
        }

        // Assumes outputFormats has at least one entry.
        return new Format[] {outputFormats[0].intersects(input)};
    }

    /**
     * Set the input format.
     */
    public Format setInputFormat(Format input) {
        inputFormat = input;
        return input;
    }

    /**
     * Set the output format.
     */
    public Format setOutputFormat(Format output) {

        if (output == null || matches(output, outputFormats) == null) {
            return null;
        }

        // Throws ClassCastException if the matched format is not an RGBFormat.
        RGBFormat incoming = (RGBFormat) output;

        Dimension size = incoming.getSize();
        int maxDataLength = incoming.getMaxDataLength();
        int lineStride = incoming.getLineStride();
        float frameRate = incoming.getFrameRate();
        int flipped = incoming.getFlipped();
        incoming.getEndian();

        // Returned before the size arithmetic below, which would otherwise dereference null.
        if (size == null) {
            return null;
        }
        // Enforces at least 3 bytes per pixel. For example, 640x480 needs 921600 bytes and a line
        // stride of 1920.
        if (maxDataLength < size.width * size.height * 3) {
            maxDataLength = size.width * size.height * 3;
        }
        if (lineStride < size.width * 3) {
            lineStride = size.width * 3;
        }

        if (flipped != Format.FALSE) {
            flipped = Format.FALSE;
        }

        // intersects fills fields left unspecified (-1, null) from outputFormats[0].
        outputFormat = outputFormats[0].intersects(
                                new RGBFormat(size, maxDataLength, null, frameRate,
                                    -1, -1, -1, -1, -1, lineStride, -1, -1));

        return outputFormat;
    }

    public int getNumOfFramesForCurrentVideo(){
        return numOfFramesForCurrentVideo;
    }

    public void setNumOfFramesForCurrentVideo(int aNumOfFramesForCurrentVideo){
        numOfFramesForCurrentVideo = aNumOfFramesForCurrentVideo;
    }
    
    public int getEndFrameNum() {
        return endFrameNum;
    }

    public void setEndFrameNum(int anEndFrameNum) {
        endFrameNum = anEndFrameNum;
    }
    
    public void prepareToProcessVideo(boolean newVideo, String bgMovieUpperBodyColor, 
            int minBgMovieUpperBodyPixelPercentageMeetingColorThreshold, 
            int startingFrameImageNum, 
            String [] uniqueFaceIds, boolean fastNewVideoProcessing){
        //if fastNewVideoProcessing then don't create extra images like eye-brows, mouth etc.
        
        numberOfFramesCurrentBgVideoWasOn = new AtomicInteger(startingFrameImageNum);

        showFaceOnlyEffect = true;
        
        this.minBgMovieUpperBodyPixelPercentageMeetingColorThreshold = 
                minBgMovieUpperBodyPixelPercentageMeetingColorThreshold;
        
        detectWebCamFace = true;
        detectWebCamFaceProfile = true;
        detectWebCamFacialFeatures = true;
        
        detectWebCamSmile = false;
        
        detectSmile = true;
        
        detectBgMovieFace = true;
        detectBgMovieFaceProfile = true;
        detectBgMovieFacialFeatures = true;
        
        detectIfBgMovieFaceMouthIsOpened = false;
        
        detectEyeBros = false;
        detectPupils = false;

        drawWebCamFaceOnTopOfBgMovie = false;

        // These are static, so this call changes the values seen by every ImageFunEffect instance.
        // The array is stored by reference.
        ImageFunEffect.bgMovieUpperBodyColor = bgMovieUpperBodyColor;
        ImageFunEffect.uniqueFaceIds = uniqueFaceIds;
        
        // For a new video, the skip flags are cleared so the face and features are detected on
        // each frame. Otherwise a frame whose rectangle is not in the map is skipped.
        if(newVideo){
            processingNewVideo = true;
            showOpenStatsMessage = true;
            
            prerequisitesMetToStopConvertingWebCamImageToJavaImageAfterFirstHit = true;
            stopConvertingWebCamImageToJavaImageAfterFirstHit = true;

            this.colorEdgeDiffToHighlightJustFacialFeatures = true;    
                        
            saveWebCamFace = true;
            
            saveBgMovieFace = true;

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

            // Border drawing is only ever switched on by this method. A later call with
            // fastNewVideoProcessing or newVideo=false leaves earlier true values in place.
            if(!fastNewVideoProcessing){
               this.drawBorderAroundDetectedRectangles = true;
               
               this.drawBorderAroundFace = drawBorderAroundDetectedRectangles;

               this.drawBorderAroundUpperBody = drawBorderAroundDetectedRectangles; 

               this.drawBorderAroundRightEye = drawBorderAroundDetectedRectangles; 
               this.drawBorderAroundLeftEye = drawBorderAroundDetectedRectangles; 
               this.drawBorderAroundNose = drawBorderAroundDetectedRectangles; 
               this.drawBorderAroundMouth = drawBorderAroundDetectedRectangles; 
                            
                // Set true only for a new, non-fast video. The skip flags above were already set
                // directly and are not recomputed from this.
                processEachVideoFrameIfFaceFeatureRectIsNotSavedInmap = true;
            }
        }else{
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
     * Expects "x:y:width:height", for example "10:20:30:40". Null or empty input gives null. Fewer
     * than four parts throws ArrayIndexOutOfBoundsException, a non-integer part throws
     * NumberFormatException, and extra parts are ignored.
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
     * Rectangles are separated by ';', for example "1:2:3:4;5:6:7:8" gives two. Null or empty
     * input gives an empty array, never null. An empty segment such as ";;" throws
     * NumberFormatException.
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

        boolean rightAndLeftSymmetricFeatureAreWithinANoseOfEachOther = false;
        
        Rect rightEyeFeatureRectangle = null;
                
        Rect leftEyeFeatureRectangle = null;
        
        if(rightEyeRect != null){
            //candidate closest to the right eye's midpoint
            int rightEyeXMidPoint = Math.round(
                    rightEyeRect.x + rightEyeRect.width / 2F);
            
            int rightEyeYMidPoint = Math.round(
                    rightEyeRect.y + rightEyeRect.height / 2F);
            
            // The same candidate can be the closest to both midpoints. The nose-side checks below
            // reject that, because one rectangle cannot be both before and after the nose
            // midpoint.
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

        // Without a "nose" entry in the map, nothing is stored and the result is false. Feature
        // names other than eyeBro and pupil also always give false.
        if(rightEyeFeatureRectangle != null && leftEyeFeatureRectangle != null && 
                facialFeatureRectangleMap != null){
        
            if(facialFeatureRectangleMap.get("nose") != null){     
                int noseXMidPoint =
                        Math.round(facialFeatureRectangleMap.get("nose").x + 
                        facialFeatureRectangleMap.get("nose").width / 2F);
    
                // eyeBro needs the right-side candidate to end before the nose midpoint and the
                // left-side candidate to start after it, within two right-candidate widths. For
                // example, right x=100, width=40 gives an edge at 140 and a limit of 180; with the
                // nose midpoint at 160, left x must lie in (160, 180). pupil also needs both tops
                // above the nose top, where a smaller y is higher.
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
                    
                    // Keys are "right"/"left" plus the feature string as passed, for example
                    // "righteyeBro". A later match overwrites an earlier entry.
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
                
}
