package com.quaviro.media.effects;

import com.quaviro.media.processing.ColorUtils;
import com.quaviro.ui.ClientGui;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Effect;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;
import javax.media.util.ImageToBuffer;
import org.opencv.core.Rect;

/**
 * JMF Effect that passes each video frame through a JPEG round trip and processImage, then hands
 * the result on as the output buffer.
 */
public class ImageFunEffect implements Effect {
	private int StartFrameNum=1;
	private Map<String,Set<String>> leftPrimaryFaceColors=new HashMap<String,Set<String>>();
	private Map<String,Set<String>> rightPrimaryFaceColors=new HashMap<String,Set<String>>();

	private boolean saveEditedImage=true;

	boolean stopConvertingWebCamImageToJavaImageAfterFirstHit=false;


	private String currentEditedImageFilePath=null;

	private boolean detectWebCamFace=false;
	private boolean detectWebCamFacialFeatures=false;
	private boolean detectWebCamFaceProfile=false;
	private boolean detectEyeBros=false;
	private boolean detectWebCamSmile=false;
	private boolean detectBgMovieFace=false;
	private boolean detectBgMovieFaceProfile=false;
	private boolean colorEdgeDiffToHighlightJustFacialFeatures=false;
	private boolean detectBgMovieFacialFeatures=false;
	private boolean detectWebCamMotion=false;
	private boolean detectBgMovieMotion=false;
	private boolean drawBorderAroundFace=drawBorderAroundDetectedRectangles;
	private boolean drawBorderAroundEyeBros=false;
	private boolean saveWebCamFace=false;
	private boolean saveBgMovieFace=false;
	private  boolean drawWebCamFaceOnTopOfBgMovie=false;
	private  ColorUtils colorUtils=new ColorUtils();

	private  int colorChangeThreshold=3000;

	// keeping gui handy

	private ClientGui clientGui=null;

	// just keep a count 
	AtomicInteger numberOfFramesCurrentBgVideoWasOn=new AtomicInteger(1);


	// youtube video id of the background video
	private String videoId="kNZenoPC3Hs";

	// default background video image path built from the video id and frame size
	private  String bgVideoImagePath="http://www.media-host.example/resumematcher/images/"+videoId+"/"+processingVideoFrameSize;

	private int pixelSpace=0;

	private boolean processingNewVideo=false;

	/**
	 * Volatile, so a value set from another thread is seen on the next frame without locking.
	 */
	private  volatile boolean turnOnFunImageEffect=false;
	private volatile String imageFunEffectFilePath=null;
	private volatile String imageFunEffectText=null;
	private BufferedImage previousWebCamFaceJustFeaturesBI=null;

	 public void printBooleanFlags(ImageFunEffect ife){
	        // Only fields declared on the runtime class itself are listed, not inherited ones.
	        java.lang.reflect.Field[] fields = ife.getClass().getDeclaredFields();
	        if(fields!=null){
	            System.out.println("Start of "+ife.getClass().getName()+" boolean flag printout");
	            for (java.lang.reflect.Field field : fields) {
	                if (field.getType().getSimpleName().equalsIgnoreCase("boolean")) {
	                    try {
	                    	// Needed to read the private flags; without it getBoolean throws
	                    	// IllegalAccessException.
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
		 * Synchronized, so only one frame is processed at a time on this instance. Always returns
		 * 0, which JMF reads as BUFFER_PROCESSED_OK.
		 */
		public synchronized int process(Buffer in, Buffer out) {

		Image stopImage=null;

		VideoFormat videoFormat=(VideoFormat)in.getFormat();
		BufferToImage stopBuffer=new BufferToImage(videoFormat);
		// The cast on the next use assumes BufferToImage gives back a BufferedImage for this
		// format.
		stopImage=stopBuffer.createImage(in);
		// re-encode the frame through a JPEG byte stream before processing it

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Writing and reading back as JPEG gives processImage an image in the type ImageIO
			// decodes JPEG into, whatever pixel layout the input format had. If this throws, the
			// trace is printed and the unconverted frame goes on.
			ImageIO.write((BufferedImage)stopImage,"jpg", baos);
			stopImage= ImageIO.read(new ByteArrayInputStream(baos.toByteArray()));
		} catch (IOException e) {
			e.printStackTrace();
		}


		stopImage=processImage(stopImage);


		ImageToBuffer imageToBuffer=new ImageToBuffer();
		float framRate=30.0F;

		Buffer myOutbuffer = ImageToBuffer.createBuffer(stopImage,framRate);

			// Copies the processed buffer's attributes into in. The data arrays of in and out are
			// then swapped, so out carries the processed frame and in takes out's old array.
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
	 * Walks the last topNumberOfPrimaryColors keys in the map's key order, from the end backwards,
	 * and returns the largest MSE between any listed color and primaryColorName. For example, 5
	 * keys and top 2 gives start=3, so indices 4 and 3 are visited. If top exceeds the size, every
	 * key is visited. If top is 0 or the map is empty, the result is 0. Null sets are skipped.
	 */
	public int getMaxMSEFromPrimaryColorNamesMap(Map<Integer,Set<String>> primaryColorNamesMap,ColorUtils.ColorName primaryColorName,int topNumberOfPrimaryColors){
		Set<String> primaryColorSet=null;
		Iterator primaryColorNameMapIterator=primaryColorNamesMap.entrySet().iterator();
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
			primaryColorSet=(Set<String>)primaryColorNamesMap.get(primKeysArray[i]);
			if(primaryColorSet!=null){
				Iterator primaryColorSetIteraor=primaryColorSet.iterator();
				while(primaryColorSetIteraor.hasNext()){
					String colorStringName=(String)primaryColorSetIteraor.next();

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
	 * Results build up across calls: each side keeps one LinkedHashSet under a fixed key. It holds
	 * names in first-seen order, with repeats dropped. Null or empty rects only print the current
	 * maps.
	 */
	public void analyzeFacesPrimaryColors(BufferedImage bgImage,Rect[] bgMovieFaceRects){
		// split faces by the image's horizontal midpoint and record each face's top primary color
		int xMidPoint=Math.round(bgImage.getWidth(null)/(float)2);
		int faceYStartPoint=0;
		int faceXStartPoint=0;
		Map<Integer,Set<String>> primaryColorNamesMap=null;
		if ((bgMovieFaceRects != null)&&(bgMovieFaceRects.length>0)){
			System.out.println("found bg movie faces of length "+bgMovieFaceRects.length);
			for (Rect r:bgMovieFaceRects){
				faceXStartPoint=r.x;
				faceYStartPoint=r.y;
				// getSubimage throws RasterFormatException if the rect reaches outside bgImage, so
				// the rects must lie within it.
				BufferedImage bgMovieFaceRectBI=bgImage.getSubimage(faceXStartPoint, faceYStartPoint, r.width,r.height);
				primaryColorNamesMap=colorUtils.justGetPrimaryColorMap(bgMovieFaceRectBI, 0, 0, bgMovieFaceRectBI.getWidth(), bgMovieFaceRectBI.getHeight());
				ColorUtils.ColorName colorName=colorUtils.getPrimaryColorByPostionFromTopInPrimaryColorNamesMap(primaryColorNamesMap, 1);
				// Faces are sided by their left edge, not their centre. A face that starts left of
				// the midpoint counts as left even if most of it lies to the right.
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
	 * Only prints each color's MSE to primaryColorName, grouped per set in brackets. Nothing is
	 * stored, and a null primaryColorName prints nothing.
	 */
	public void processPrimaryColorNamesMapMSEToPrimaryColor(Map<Integer,Set<String>> primaryColorNamesMap,ColorUtils.ColorName primaryColorName){
		if(primaryColorName!=null){
			Iterator primaryColorNameMapIterator=primaryColorNamesMap.entrySet().iterator();
			Set<String> primaryColorSet=null;
			while(primaryColorNameMapIterator.hasNext()){
				Map.Entry pairs = (Map.Entry) primaryColorNameMapIterator.next();
				primaryColorSet=(Set<String>)pairs.getValue();
				if(primaryColorSet!=null){
					Iterator primaryColorSetIteraor=primaryColorSet.iterator();
					System.out.print("[");
					while(primaryColorSetIteraor.hasNext()){
						String colorStringName=(String)primaryColorSetIteraor.next();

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
	  * copyData(null) allocates a new raster, so pixel edits to the copy leave bi untouched. The
	  * color model object is shared and image properties are not carried over.
	  */
	 public static BufferedImage deepCopy(BufferedImage bi) {
		 ColorModel cm = bi.getColorModel();
		 boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		 WritableRaster raster = bi.copyData(null);
		 return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	 }


public String getName() {
    return "Motion Detection Codec";
}

public String getBgVideoImagePath() {
	return bgVideoImagePath;
}

/**
 * The frame counter is reset to 0, not the initial 1, only when both the old and the new path are
 * non-null. A new AtomicInteger replaces the old one, so any reference taken earlier from
 * getNumberOfFramesCurrentBgVideoWasOn keeps counting on the old object.
 */
public void setBgVideoFilePath(String bgVideoImagePath) {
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

public void open() {
}

public void close() {
}

public void reset() {
}

public Object getControl(String controlType) {
    System.out.println(controlType);
    return null;
}

public Object[] getControls() {
    return null;
}

/**
 * Returns the first output format the input matches, or null if none does. outs must not be null.
 */
public Format matches(Format in, Format outs[]) {
    for (int i = 0; i < outs.length; i++) {
        if (in.matches(outs[i]))
            return outs[i];
    }
    return null;
}


/**
 * Makes sure the buffer holds a byte array of at least newSize. An array that is already big
 * enough is returned as is, without calling setData. A smaller one is grown with its bytes kept.
 * Non-byte data is replaced by a zero-filled array.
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
    this.pixelSpace=newSpace;
}

public ClientGui getClientGui() {
	return clientGui;
}

public void setClientGui(ClientGui clientGui) {
	this.clientGui = clientGui;
}

public boolean isTurnOnFunImageEffect() {
	return turnOnFunImageEffect;
}

public void setTurnOnFunImageEffect(boolean turnOnFunImageEffect) {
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
	return numberOfFramesCurrentBgVideoWasOn;
}
/**
 * @param numberOfFramesCurrentBgVideoWasOn the numberOfFramesCurrentBgVideoWasOn to set
 */
public void setNumberOfFramesCurrentBgVideoWasOn(AtomicInteger numberOfFramesCurrentBgVideoWasOn) {
	this.numberOfFramesCurrentBgVideoWasOn = numberOfFramesCurrentBgVideoWasOn;
}
/**
 * @return the videoId
 */
public String getVideoId() {
	return videoId;
}

}
