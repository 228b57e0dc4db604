package com.quaviro.media.effects;

import com.quaviro.ui.ClientGui;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.media.Effect;

public class ImageFunEffect implements Effect {

  public static final String MEDIA_PATH = System.getProperty("user.home") + File.separatorChar + "Documents" + File.separatorChar + "media";
  int minBgMovieUpperBodyPixelPercentageMeetingColorThreshold = 45;
  static String bgMovieUpperBodyColor = "Left";
  static String[] uniqueFaceIds = {"Left" , "Center" , "Right"};
  private ClientGui clientGui = null; 
  private String videoId = "kNZenoPC3Hs";
  
  /**
   * Static and reset by processVideo, so the value is shared across all instances.
   */
  public static int webCamVideoFrameWidth = 352;
  public static int webCamVideoFrameHeight = 288;
  private static String processingVideoFrameSize = webCamVideoFrameSize;
  private String bgVideoImagePath = "http://media.example/videos/images/" + videoId + "/" + processingVideoFrameSize;
	
	private int[] bwPixels;                 //represents black and white pixels of background image
	private boolean visualize = true;       //black or black/white
	private boolean serverActive = true;
	private boolean updateRequested;
	private int[] threshs = { 20, 30, 40, 50};    //black/white thresholds
	private int det_thresh = threshs[1];   //movement detection threshold
	private int[] colors = {0x0ff0000, 0x0ff9900, 0x0ffff00, 0x0ffffff};  //colors, 0x0ff0000 red, 0x0ff9900 orange, 0x0ffff00 yellow, 0x0ffffff white
	
	private int[] newImageSquares = null;
	private int[] oldImageSquares = null;
	private int[] changedSquares = null;
	private int numberOfSquaresWide ;
	private int numberOfSquaresHigh ;
	private int numberOfSquares ;
// grid square parameters:
	private int sqSide = 5;                 //width and height of the small grid squares in pixels (sqSide x sqSide)
	private int sqArea = 0;              //total area of grid squares (sqArea = sqSide * sqSide)
	private int sqWidthLeftover = 0;        //last square width remainder
	private int sqHeightLeftover = 0;       //last square height remainder
	private int pixelSpace = 0;
	private int imageWidth = 176;
	private int imageHeight = 144;
  
  	private volatile boolean showFaceOnlyEffect = false;  //when true show only face image, when false show everything
	
	/**
	 * Static, so every instance shares and overwrites the same frame-to-rectangle map.
	 */
	private static Map<String, String> bgNameBgMovieFaceRectangleMap = new HashMap<>();  //key is frame number, value is face rectangle
	private String videoStorageFolderPath = MEDIA_PATH + "/storage/" + videoId + "/";
	private String bgNameBgMovieAllFaceRectanglesMapFilePath = videoStorageFolderPath + "allFaceRectangles_" + processingVideoFrameSize +
			  "_" + videoId + ".txt";
	private String bgNameBgMovieFaceRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + processingVideoFrameSize +
			  "_" + videoId + ".txt";
	private String bgNameBgMovieRightEyeRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "rightEye" + 
			  "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieLeftEyeRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "leftEye" +
			  "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieNoseRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "nose" +
			  "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieMouthRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "mouth" +
			  "_" + processingVideoFrameSize + "_" + videoId + ".txt";
	private String bgNameBgMovieMouthOpeningRectangleMapFilePath = videoStorageFolderPath + bgMovieUpperBodyColor + "_" + "mouthopening" +
			  "_" + processingVideoFrameSize + "_" + videoId + ".txt";

	/**
	 * Every path derived from the id is rebuilt here. The field initializers used the default id,
	 * and the face-part paths read the static bgMovieUpperBodyColor as it stands at this call.
	 * mkdir creates only the last folder, so MEDIA_PATH/storage must already exist.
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
		bgVideoImagePath = "http://media.example/videos/images/" + videoId + "/" + processingVideoFrameSize;
	}
  
	public boolean isShowFaceOnlyEffect() {
		return showFaceOnlyEffect;
	}
	
	public void setShowFaceOnlyEffect(boolean showFaceOnlyEffect) {
		this.showFaceOnlyEffect = showFaceOnlyEffect;
	}
  
	/**
	 * Recomputes the grid for a new square side and reallocates all three square arrays, so
	 * earlier frame averages are lost. These arrays are allocated only here. With the 176x144
	 * image and side 5: 35 full columns plus 1 leftover pixel gives 36 squares wide, and 28 rows
	 * plus 4 leftover gives 29 high, so there are 1044 squares.
	 */
	private void changeSqSize(int newSide) {
		
		sqSide = newSide;
		sqArea = newSide * newSide;
		int wid = imageWidth / sqSide, hei = imageHeight / sqSide;
		sqWidthLeftover = imageWidth % sqSide;
		sqHeightLeftover = imageHeight % sqSide;
		
		// A partial column still gets its own square, so the count rounds up.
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
	 * Averages a block of bwPixels stored row by row, imageWidth values per row. sqWidth and
	 * sqHeight must be above zero.
	 */
	private int averageInSquare(int startX, int startY, int sqWidth, int sqHeight) {
		
		int average = 0;
		
		for (int i = 0; i < sqHeight; i += (1 + pixelSpace)) {             //actual size of square is sqWidth x sqHeight
			for (int j = 0; j < sqWidth; j += (1 + pixelSpace)) {
				average += bwPixels[ (startY + i) * imageWidth + startX + j ];   //add color values of pixels
			}
		}
		// The divisor is always the full block area, whatever pixelSpace is.
		average /= (sqWidth * sqHeight);
		                              
		return average;
	}
	
//**********************************************************************************
//  process new ( last and most recent ) grid frame image                   
//**********************************************************************************
	private void updateSquares() {
		
		// The current averages are saved first, so oldNewChange compares two consecutive frames.
		System.arraycopy( newImageSquares, 0, oldImageSquares, 0, newImageSquares.length );       //old (previous frame) image grid
		  
		int sqCount = 0;
		
		// Squares are filled row by row, matching the numberOfSquaresWide by numberOfSquaresHigh
		// grid from changeSqSize.
		for (int j = 0; j < imageHeight; j += sqSide) {
			for (int i = 0; i < imageWidth; i += sqSide) {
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
	
	/**
	 * Stores the absolute change of each square between the previous frame and the current one.
	 */
	private void oldNewChange() {
		
		for (int i = 0; i <= numberOfSquares - 1; i++) {
			int difference = Math.abs( newImageSquares[ i ] - oldImageSquares[ i ] ) ;
			changedSquares[ i ] = difference;        // difference between same square in new and old frame (with sqSide x sqSide dimension )
		}	
	}
  
	/**
	 * Synchronized so a settings change is applied as a whole. The grid is rebuilt only when the
	 * side actually changes.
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
			
			System.out.println(String.valueOf(colors == null) + " " + String.valueOf(this.colors == null));
			// Copies into the existing four-entry arrays. colors.length also bounds the threshs
			// copy, so threshs needs at least that many entries and neither array may exceed four.
			System.arraycopy(colors, 0, this.colors, 0, colors.length);
			System.arraycopy(threshs, 0, this.threshs, 0, colors.length);
			this.det_thresh = det_thresh;
		}
		
		updateRequested=true;
	}
	
	public boolean isVisual() {
		return visualize;
	}
	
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
  
	public void processVideo(boolean newVideo, String videoId, boolean processVideoAutomaticallyWhenNotNewVideo, boolean startFromManuallySetImage, boolean fastNewVideoProcessing, int desiredStartFrame, int desiredEndFrame) {
  		long startTimeMillis = System.currentTimeMillis();
		//a user-selected start frame means processing does not resume from the highest completed frame
		if (desiredStartFrame != -1) {
			startFromManuallySetImage = true;
		}
    	String ffmpegFilePath = clientGui.getDownloadedFFMPEGFilePath();
    	if (newVideo) {
     		String[] uniqueFacePositionIds = {"Center"};
			int positionIteration = 0; //counts the face positions processed so far. Used to estimate overall completion percentage
			int startFrame = -1;
			int endFrame = -1;
			boolean createNewVideoProcessedFile = false;
			int resumeProcessingFromThisFrame = -1;
			int previousProcessingCompletionPercentage = -1;
    		for (String position : uniqueFacePositionIds)  {
    			// The position is set before prepareToProcessVideo and setVideoId, because both
    			// use the static color when building names.
    			bgMovieUpperBodyColor = position;
    			webCamVideoFrameWidth = 352;
    			webCamVideoFrameHeight = 288;
    			
    			// assign start frames
    			startFrame = (desiredStartFrame == -1) ? 1 : desiredStartFrame;
    			// This local value of 10 is passed on, not the field value of 45.
    			int minBgMovieUpperBodyPixelPercentageMeetingColorThreshold = 10;
    			this.prepareToProcessVideo(newVideo, bgMovieUpperBodyColor, minBgMovieUpperBodyPixelPercentageMeetingColorThreshold, startFrame, uniqueFacePositionIds, fastNewVideoProcessing);
    			
    			this.setVideoId(videoId);
    			this.loadRectangleMaps();
    			long highestFrameCompleted = this.getHeighestFrameCompleted(this.getBgNameBgMovieFaceRectangleMap());
    			// Steps back one frame, so the last recorded frame is processed again.
    			if (highestFrameCompleted > 1) {
    				highestFrameCompleted--;
    			}
    			startFrame = (startFromManuallySetImage) ? startFrame : (int)highestFrameCompleted;

    			//confirm video extracted to images
    			String videoFilePath =  (String.valueOf(ClientGui.SHOWS_PATH)) + File.separatorChar + this.getVideoId() + ".mp4";
    			String imagesDirectory = this.confirmVideoImagesAreExtracted(ffmpegFilePath, this.getVideoId(), videoFilePath);
    			File imagesDirectoryFile = new File(imagesDirectory);

    			// -1 means the last frame is one less than the number of entries in the images
    			// directory.
    			endFrame = (desiredEndFrame == -1) ? imagesDirectoryFile.list().length-1 : desiredEndFrame;
    			
    			boolean isVideoProcessedAlready = this.isVideoProcessed(videoId, desiredStartFrame, desiredEndFrame);
    			if (!isVideoProcessedAlready) {
    				createNewVideoProcessedFile = true;
	    			System.out.println("Processing " + position + " face on " + (endFrame-startFrame+1) + " images from: " + startFrame + " to " + endFrame);
	    			
	    			// A range of a single frame processes no images.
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
		    			
	    				this.setNumberOfFramesCurrentBgVideoWasOn(new AtomicInteger(startFrame));

					for (int i = startFrame; i <= endFrame; i++) {
						  try {
							  //percentage completion
							  int totalProcessedFramesFromVideo = (positionIteration*totalNumOfImagesToProcess) + (i - desiredStartFrame + 1);
							  double processingCompletionPercentage = ((double)totalProcessedFramesFromVideo / (double)(uniqueFacePositionIds.length * totalNumOfImagesToProcess)) * 100;
							  if (processingCompletionPercentage == 100) {
								  processingCompletionPercentage = 100; //edge case
							  }
							  int processingCompletionPercentageInt = (int)Math.floor(processingCompletionPercentage);
							  
							  // The GUI and log are updated only when the whole percent changes,
							  // not on every frame.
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
    System.out.println("Video processed already from start frame: " + startFrame + " to end frame: " + endFrame);
    clientGui.getProgressBar().setStringPainted(true);
	clientGui.getProgressBar().setValue(100);
	clientGui.getProgressBar().setVisible(true);  
    // Ends the loop over positions. If this happens on the first position,
    // createNewVideoProcessedFile stays false and no file is created.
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
			// Existing videos use all three face ids and the fast-processing flag. Unlike the
			// new-video branch, the resume frame is not stepped back.
			webCamVideoFrameWidth = 352;
			webCamVideoFrameHeight = 288;
			int startingImageFrameNum = 1;
			
			int minBgMovieUpperBodyPixelPercentageMeetingColorThreshold = 10;
	    	this.prepareToProcessVideo(newVideo, bgMovieUpperBodyColor, minBgMovieUpperBodyPixelPercentageMeetingColorThreshold, startingImageFrameNum, uniqueFaceIds, true);
	    	this.setVideoId(videoId);
	    	this.loadRectangleMaps();
	    	long highestFrameCompleted = this.getHeighestFrameCompleted(this.getBgNameBgMovieFaceRectangleMap());
	    	startingImageFrameNum = (startFromManuallySetImage) ? startingImageFrameNum : (int)highestFrameCompleted;

	    	//confirm video extracted to images
	    	String videoFilePath =  (String.valueOf(ClientGui.SHOWS_PATH)) + File.separatorChar + this.getVideoId() + ".mp4";
	    	String imagesDirectory = this.confirmVideoImagesAreExtracted(ffmpegFilePath, this.getVideoId(), videoFilePath);
	    	File imagesDirectoryFile = new File(imagesDirectory);
	    	int numOfImages = imagesDirectoryFile.list().length -1;

	    	this.setNumberOfFramesCurrentBgVideoWasOn(new AtomicInteger(startingImageFrameNum));
	    	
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
    		// Rounds to whole seconds, so 1499 ms gives 1 and 1500 ms gives 2.
    		long processingDuration = Math.round((endTimeMillis - startTimeMillis)/1000.0); //convert from milliseconds to seconds
    		System.out.println("Video processing duration: " + processingDuration);
	}

	public static void main(String[] args){
		  	ImageFunEffect ife = new ImageFunEffect();
		  	boolean newVideo = true;
		  	ife.setClientGui(new ClientGui());
		    boolean startFromManuallySetImage = false;
		  	ife.setFlagsForFastProcessingOfBgMovie();
		  	boolean fastNewVideoProcessing = true;
			
			// Processes frames 2219 to 2879 inclusive, 661 frames.
			int startFrame = 2219;
			int endFrame = 2879;

			ife.processVideo(newVideo, "8U3bNoN-eVg_AmyPoehler-Improvisationi", true, startFromManuallySetImage, fastNewVideoProcessing, startFrame, endFrame);
	}	

}
