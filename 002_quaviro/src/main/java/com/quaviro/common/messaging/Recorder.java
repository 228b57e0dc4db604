package com.quaviro.common.messaging;

import com.quaviro.common.logging.Logger;
import com.quaviro.common.ui.util.ImagePanelJframe;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.CannotRealizeException;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.control.FormatControl;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;

/**
 * Captures a fixed number of frames from a JMF capture device, shows each in a window and saves it
 * as a JPEG.
 */
public class Recorder {
	public void recordCamFrames(MediaLocator ml, String frameSizeWidthXHeight) {
		try {
			Player player = Manager.createRealizedPlayer(ml);

			FormatControl formatControl = (FormatControl) player.getControl("javax.media.control.FormatControl");
			Format[] fmtArray = formatControl.getSupportedFormats();
			for (Format format : fmtArray) {
				// Selects the first RGB format whose description contains the requested size, such
				// as "640x480". If none matches, the device keeps its current format.
				if (format.getEncoding().toLowerCase().equalsIgnoreCase("rgb") &&
						format.toString().indexOf(frameSizeWidthXHeight) != -1) {
					formatControl.setFormat(format);
					break;
				}
			}

			// In JMF, processing is automatically started as soon as a player
			// is started 
			player.start();

			// Give the player time to start up. 
			Thread.sleep(2500);

			// Get the frame grabbing control 
			FrameGrabbingControl frameGrabber = (FrameGrabbingControl) player.getControl("javax.media.control.FrameGrabbingControl");

			try {
				// Intended interval between grabbed frames (currently unused) 
				int grabFrameEveryHowManyMilliseconds = 100;

				// Stop the loop when the frames read reaches stopAtThisFrame. 
				boolean keepGrabbingFrames = true;
				// Frames are numbered from 1, so the files are 1.jpg through 30.jpg in the working
				// directory.
				int frameNum = 1;
				long startTime = System.currentTimeMillis();
				int stopAtThisFrame = 30;

				ImagePanelJframe imagePanel = new ImagePanelJframe();
				while (keepGrabbingFrames) {
					// Grab the current frame and convert it to an image 
					Buffer buf = frameGrabber.grabFrame();
					Image img = new BufferToImage((VideoFormat) buf.getFormat()).createImage(buf);
					// The frame is drawn into a TYPE_INT_RGB image so the jpg writer gets an image
					// without alpha.
					BufferedImage buffImg =
							new BufferedImage(img.getWidth(null), img.getHeight(null),
									BufferedImage.
									TYPE_INT_RGB);

					Graphics2D g = buffImg.createGraphics();
					g.drawImage(img, null, null);

					// Show the frame and save it 
					try {
						// The first frame opens the window, and later frames replace its image.
						if (frameNum == 1) {
							imagePanel.start(buffImg, frameNum + "", 1);
						} else {
							imagePanel.updateImage(buffImg, frameNum + "");
						}

						// Write each frame as a ".jpg" file 
						ImageIO.write(buffImg, "jpg",
								new File(
										"." + File.separator + frameNum +
												".jpg"));
					} catch (Exception exc) {
						exc.printStackTrace();
					}

					// Bail when we get to the last frame. 
					if (frameNum == stopAtThisFrame) {
						keepGrabbingFrames = false;
						// The rate includes conversion, display and file writing, not only
						// capture. For example, 30 frames in 6 s gives 5.0.
						long totalTime =
								System.currentTimeMillis() - startTime;
						float seconds = totalTime / (float) 1000;
						System.out.println("Frames/Second = " +
								(frameNum / seconds));
						// The loop ends after the last frame, and the player is released below.
					}
					frameNum++;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Stop the player and free up resources. 
			player.close();
			player.deallocate();
		} catch (NoPlayerException ae) {
			ae.printStackTrace();
		} catch (IOException ee) {
			ee.printStackTrace();
		} catch (CannotRealizeException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the first device whose locator contains "vfw" in any case, or null if none does.
	 */
	public MediaLocator getCameraMediaLocator() {
		Vector vectorDevices = CaptureDeviceManager.getDeviceList(null);
		MediaLocator camMediaLocator = null;
		CaptureDeviceInfo captureDeviceInfo = null;
		Logger.ISHOW_LOGGER.log(Level.INFO,
				"# of devices found: " + vectorDevices.size());

		boolean audioDeviceInfoAdded = false;
		boolean videoDeviceInfoAdded = false;

		for (int j = 0; j < vectorDevices.size(); j++) {
			captureDeviceInfo = (CaptureDeviceInfo) vectorDevices.elementAt(j);

			MediaLocator ml = captureDeviceInfo.getLocator();

			if (ml.toString().toLowerCase().indexOf("vfw") != -1) {
				camMediaLocator = ml;
				break;
			}
		}
		return camMediaLocator;
	}

	public static void main(String arg[]) {
		// user preference for capturing at a certain size 
		String frameSizeWidthXHeight = "640x480";
		Recorder recorder = new Recorder();

		MediaLocator camMediaLocator = recorder.getCameraMediaLocator();
		
		// camMediaLocator is null when no device matched.
		recorder.recordCamFrames(camMediaLocator, frameSizeWidthXHeight);
	}
}
