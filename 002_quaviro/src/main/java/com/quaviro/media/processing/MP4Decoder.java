/*
 * Saves frames of an MP4 video as resized JPEG files in a folder named after the video path
 * without its extension. grabFrames opens the video with JCodec, seeks to each frame in an
 * inclusive range, resizes it and writes it, skipping frames whose file already exists so a rerun
 * resumes. extractImages splits the range into 100-frame chunks run on a fixed thread pool,
 * pausing submission while free memory is low, or decodes the whole range in one call when the
 * pool has one thread. main estimates the last frame from the audio duration at 30 frames per
 * second.
 */
package com.quaviro.media.processing;

import com.quaviro.common.file.MediaFileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.jcodec.api.JCodecException;
import org.jcodec.api.awt.FrameGrab;
import org.jcodec.common.FileChannelWrapper;
import org.jcodec.common.NIOUtils;

public class MP4Decoder
{
	public void grabFrames(int startFrameNum, int endFrameNum, int newImageWidth, int newImageHeight, String videoFilePath)
	{
		FileChannelWrapper ch = null;
		FrameGrab grab = null;
		try 
		{
			ch = NIOUtils.readableFileChannel(new File(videoFilePath));
		} 
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			// Without a readable channel nothing can be decoded, so the method returns before
			// creating the output folder.
			return;
		}
		
		try
		{
			grab = new FrameGrab(ch);
		}
		catch (IOException e1) 
		{
			e1.printStackTrace();
			NIOUtils.closeQuietly(ch);
			return;
		} 
		catch (JCodecException e1) 
		{
			e1.printStackTrace();
			NIOUtils.closeQuietly(ch);
			return;
		}
		// create folder that will contain frames.  Skip this if the folder already exists
		String fileDirectoryString = videoFilePath.replaceFirst("\\.[^./\\\\]*$", "");
		
		// The regex drops the last extension only, e.g. /v/show.mp4 becomes /v/show; the character
		// class keeps a dot in a folder name from matching.
		File fileDirectory = new File(fileDirectoryString);
		if(!fileDirectory.exists())
		{
			fileDirectory.mkdir();
		}
		// Both ends of the range are inclusive, so frames 0 to 99 produce 100 files.
		for(int i = startFrameNum; i <= endFrameNum; i++)
		{
			try 
			{
				File currentFrameFile = new File(fileDirectoryString + "/" + i + ".jpg");
				if(!currentFrameFile.exists())
				{
					// Each frame is reached by a precise seek to its number before it is read and
					// resized.
					grab.seekToFramePrecise(i);
					BufferedImage bi = MediaFileUtil.resize(grab.getFrame(), newImageWidth, newImageHeight);
					ImageIO.write(bi, "jpg", currentFrameFile);
					System.out.println(i);
				}
				else
				{
					System.out.println("Skipping existing video frame: " + currentFrameFile.getAbsolutePath());
				}
			} 
			catch (IOException e) 
			{
				// Errors are caught per frame, so one failed frame does not stop the rest of the
				// range.
				e.printStackTrace();
			} 
			catch (JCodecException e1) 
			{
				e1.printStackTrace();
			}
		}
		NIOUtils.closeQuietly(ch);
	}
	public void extractImages(final String mp4FilePath, int threadPoolCount, int startFrameNum, final int endFrameNum, 
									final int newImageWidth, final int newImageHeight)
	{
		long startTimeMillis = System.currentTimeMillis();
		ExecutorService executorService = Executors.newFixedThreadPool(threadPoolCount);
		// start with frame 0 until reach the last frame
		int i = startFrameNum;
		final AtomicInteger done = new AtomicInteger(0);
		// Each chunk spans firstFrame to firstFrame+99, i.e. 100 frames, and the next starts 100
		// later; start 0 and end 250 give chunks 0-99, 100-199 and 200-250.
		int processNumOfFramesPerThread = 99;
		while(done.get() == 0)
		{
			final int firstFrame = i;
			if(threadPoolCount > 1)
			{
				final int endFrame = firstFrame + processNumOfFramesPerThread > endFrameNum ? endFrameNum : firstFrame + processNumOfFramesPerThread;
				// The anonymous Thread is used only as a Runnable; the executor calls its run
				// method on a pool thread.
				Runnable runnable = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							grabFrames(firstFrame, endFrame, newImageWidth, newImageHeight, mp4FilePath);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// An exception escaping grabFrames stops further chunk submission.
							done.set(1);
						}
					}
				};
				executorService.submit(runnable);
				// Submission pauses in one-second waits while the JVM's free heap is at most
				// 100,000,000 bytes.
				while(Runtime.getRuntime().freeMemory() <= 100000000)
				{
					synchronized(done)
					{
						try
						{
							System.out.println("waiting 1 sec until memory frees up more than 100MB");
							// wait needs the monitor of done, held by the synchronized block; the
							// timed wait returns after one second.
							done.wait(1 * 1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				// With one thread the whole range is decoded on the calling thread, and the check
				// below ends the loop after one pass.
				grabFrames(firstFrame, endFrameNum, newImageWidth, newImageHeight, mp4FilePath);
			}
			// The loop ends once a chunk reaches the end frame, e.g. firstFrame 200 gives 299 >=
			// 250.
			if(threadPoolCount == 1 || firstFrame + processNumOfFramesPerThread >= endFrameNum)
			{
				done.set(1);
			}
			i = i + processNumOfFramesPerThread + 1;
		}
		executorService.shutdown();
		try
		{
			// shutdown lets already submitted chunks finish, and this call blocks until they are
			// done or an hour passes.
			executorService.awaitTermination(1, TimeUnit.HOURS);	// wait up to one hour
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		System.out.println((System.currentTimeMillis() - startTimeMillis) / 1000.0 + " seconds");
	}
	public static void main(String[] args)
	{
		final MP4Decoder mp4Decoder = new MP4Decoder();
		final String mp4FilePath = args.length > 0 ? args[0] : "C:\\Users\\demo\\Documents\\media\\shows\\m3alem.mp4";
		final int threadPoolCount = 1;
		
		double duration = MediaFileUtil.getAudioFileDuration(mp4FilePath);
		System.out.println(mp4FilePath + " duration is " + duration);
		int framesPerSecond = 30;
		if(duration > 0)
		{
			final int startFrameNum = 0;
			// Example: a 10.0 second video gives ceil(300) - 1 = 299 as the last frame index.
			final int endFrameNum = (int) Math.ceil(duration * framesPerSecond) - 1;	// gets the last frame (frames count from 0)
			final int newImageWidth = 640;
			final int newImageHeight = 480;
			// Extraction runs on its own thread, so main returns right after starting it.
			Thread thread = new Thread()
			{
				public void run()
				{
					mp4Decoder.extractImages(mp4FilePath, threadPoolCount, startFrameNum, endFrameNum, 
											newImageWidth, newImageHeight);
				};
			};
			thread.start();
			
		}
		else
		{
			System.out.println("failed to get frame count for " + mp4FilePath);
		}
	}
}
