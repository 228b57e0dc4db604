package com.quaviro.media.codec;

import java.io.File;
import java.io.IOException;

import javax.media.CannotRealizeException;
import javax.media.ConfigureCompleteEvent;
import javax.media.Controller;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.IncompatibleSourceException;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSinkException;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;

/**
 * The following code example combines WAVE data with JPEG or cvideo data in a QuickTime sample source, multiplexes the tracks to a merged stream, and
 * Transcodes the merged streams to a single MOV file using a Sun JMF DataSink object( used to write media data to a destination).
 */
public class MergeVideoAudioQuicktime implements DataSinkListener, ControllerListener
{

	/**
	 * Returns the output path after the sink finishes. Returns null if a checked exception occurs
	 * before the path is built, and the path anyway if one occurs after.
	 */
	public String mergeFiles(MediaLocator mjpegMediaLocator, File wavAudioFile, File outputMovieDirectory, String outputMovieName)
	{

		String movieOutputPath = null;
		synchronized (waitFileSync)
		{
			fileDone = false;
			fileSuccess = true;
		}

		try
		{
			DataSource videoDataSource = Manager.createDataSource(mjpegMediaLocator.getURL()); // mjpegMediaLocator
			DataSource audioDataSource = Manager.createDataSource(wavAudioFile.toURI().toURL());
			DataSource mixedDataSource = null;
			// Video stays at index 0 and audio at index 1 in both this array and outputFormat.
			DataSource[] arrayDataSource = new DataSource[2]; // video, audio
			DataSource outputDataSource = null;
			DataSink outputDataSink = null;

			MediaLocator mjpegInput = new MediaLocator(mjpegMediaLocator.getURL()); // -jpeg
			MediaLocator input = new MediaLocator(wavAudioFile.toURI().toURL());

			FileTypeDescriptor outputType = new FileTypeDescriptor(FileTypeDescriptor.QUICKTIME);

			Format outputFormat[] = new Format[2];

			VideoFormat videoFormat = new VideoFormat(VideoFormat.JPEG);

			// construct an audio format
			AudioFormat audioMediaFormat = new AudioFormat(AudioFormat.LINEAR, 44100.0, 16, 1);

			outputFormat[0] = videoFormat; // video
			outputFormat[1] = audioMediaFormat; // audio

			Processor videoProcessor = Manager.createProcessor(videoDataSource);
			Processor audioProcessor = Manager.createProcessor(audioDataSource);

			Processor p = null;

			// Realizing the audio and video processors will cause them to actually read in the
			// data sources and determine what formats exist in the streams...
			videoProcessor.realize();
			audioProcessor.realize();

			// Synchronous function calls, stop thread until the video and audio realize. A failed
			// realize sets the target state back, and the state then never reaches Realized.
			while (videoProcessor.getState() != Controller.Realized || audioProcessor.getState() != Controller.Realized)
			{
				if (videoProcessor.getTargetState() != Controller.Realized || audioProcessor.getTargetState() != Controller.Realized)
				{
					// The other processor's event threads would otherwise keep the JVM running.
					videoProcessor.close();
					audioProcessor.close();
					throw new CannotRealizeException();
				}
				Thread.sleep(100);
			}

			// now get the data output from each of them
			arrayDataSource[0] = videoProcessor.getDataOutput(); // 0 = video
			arrayDataSource[1] = audioProcessor.getDataOutput(); // 1 = audio

			// Start the media audioSource and video source
			videoProcessor.start();
			audioProcessor.start();

			// Now take the outputs of both of those processors and merge them into a single
			// DataSource
			mixedDataSource = Manager.createMergingDataSource(arrayDataSource);
			mixedDataSource.connect();
			mixedDataSource.start();

			// The mixedDataSource is now the audio-video stream we need to re-encode it
			// to a quicktime movie.
			ProcessorModel pm = new ProcessorModel(mixedDataSource, outputFormat, outputType);

			// Now, once again, just like before realize the streams we are merging.
			p = Manager.createRealizedProcessor(pm);

			p.addControllerListener(this);
			// Procedure for the configure processor to accept
			p.configure();
			// JMF state constants increase through the lifecycle, so "<" also passes a processor
			// already beyond Configured.
			while (p.getState() < Processor.Configured)
			{
				Thread.sleep(20);
			}

			p.setContentDescriptor(new ContentDescriptor(FileTypeDescriptor.QUICKTIME));
			TrackControl tcs[] = p.getTrackControls();

			Format f[] = tcs[0].getSupportedFormats();

			// Only track 0 is set, to its first supported format; other tracks keep what the
			// ProcessorModel chose. An empty array throws out of mergeFiles uncaught.
			tcs[0].setFormat(f[0]);

			p.realize();

			while (p.getState() < Processor.Realized)
			{
				Thread.sleep(20);
			}

			/// Now we have the Processor we need, the original video part and the original audio
			// part combined into a single movie. If you wanted to do more with this (for example
			// RTP stream it) now is the time.
			outputDataSource = p.getDataOutput();

			// The following is for the case where we want
			// to write the output to a file instead as opposed to playing as the movie merges.
			movieOutputPath = outputMovieDirectory.getAbsolutePath() + File.separatorChar + outputMovieName;

			MediaLocator outputLocator = new MediaLocator("file:/" + movieOutputPath);

			outputDataSink = Manager.createDataSink(outputDataSource, outputLocator);

			outputDataSink.open();
			// Added before start so the end-of-stream or error event that waitForFileDone waits
			// for cannot be missed.
			outputDataSink.addDataSinkListener(this);
			outputDataSink.start();

			p.start();

			while (p.getState() < Processor.Prefetched)
			{
				Thread.sleep(100);
			}
			/**
			 * Block here until done. Otherwise the music will just get cut off.
			 */
			waitForFileDone();

			// Reached only after the sink reports end of stream or an error. The success flag from
			// waitForFileDone is ignored.
			outputDataSink.stop();
			outputDataSink.removeDataSinkListener(this);
			outputDataSink.close();

			// controllerUpdate may already have stopped and closed p on EndOfMediaEvent.
			p.stop();
			p.removeControllerListener(this);

			// Shutdown everything; the source processors too, whose event threads otherwise keep
			// the JVM running after the movie is written
			p.close();
			videoProcessor.close();
			audioProcessor.close();

			// Lastly print out the final file location.
			System.out.println("Wrote movie to " + movieOutputPath);
			return movieOutputPath;

		} catch (NoDataSourceException nodsoure)
		{
			nodsoure.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (IncompatibleSourceException e)
		{
			e.printStackTrace();
		} catch (NoDataSinkException e)
		{
			e.printStackTrace();
		} catch (NoProcessorException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		} catch (CannotRealizeException e)
		{
			e.printStackTrace();
		}

		return movieOutputPath;
	} // end merge

	/**
	 * Guarded by waitFileSync and reset at the start of each merge.
	 */
	Object waitFileSync = new Object();
	boolean fileDone = false;
	boolean fileSuccess = true;

	/**
	 * Block until file writing is done.
	 */
	boolean waitForFileDone()
	{
		synchronized (waitFileSync)
		{
			try
			{
				// Rechecks fileDone after each wakeup. An interrupt ends the wait silently and
				// returns the current fileSuccess.
				while (!fileDone)
				{
					waitFileSync.wait();
				}
			} catch (Exception e)
			{
			}
		}

		return fileSuccess;
	} // waitForFileDone

	Object waitSync = new Object();
	boolean stateTransitionOK = true;

	/**
	 * Event handler for the file writer.
	 */
	public void dataSinkUpdate(DataSinkEvent evt)
	{
		// End of stream marks the file complete. A sink error also releases the waiter but records
		// failure.
		if (evt instanceof EndOfStreamEvent)
		{
			synchronized (waitFileSync)
			{
				fileDone = true;
				waitFileSync.notifyAll();
			}
		} else if (evt instanceof DataSinkErrorEvent)
		{
			synchronized (waitFileSync)
			{
				fileDone = true;
				fileSuccess = false;
				waitFileSync.notifyAll();
			}
		}
	} // dataSinkUpdate

	// Records state transitions and shuts the controller down at the end of media.
	public void controllerUpdate(ControllerEvent evt)
	{
		if (evt instanceof ConfigureCompleteEvent ||
		evt instanceof RealizeCompleteEvent ||
		evt instanceof PrefetchCompleteEvent)
		{
			synchronized (waitSync)
			{
				stateTransitionOK = true;
				waitSync.notifyAll();
			}
		} else if (evt instanceof ResourceUnavailableEvent)
		{
			synchronized (waitSync)
			{
				stateTransitionOK = false;
				waitSync.notifyAll();
			}
		} else if (evt instanceof EndOfMediaEvent)
		{
			// The controller that reached end of media is stopped and closed here, on the event
			// thread.
			evt.getSourceController().stop();
			evt.getSourceController().close();
		}
	} // controllerUpdate

	/**
	 * Currently can only write to quictime (mjpeg and PCM). Optional arguments: the directory, then
	 * the names of the video and the wav file in it.
	 */
	public static void main(String[] args)
	{

		MergeVideoAudioQuicktime mvaq = new MergeVideoAudioQuicktime();

		/**
		 * The following are the variables needed to run the merge program
		 */
		File outputMovieDirectory = new File(args.length > 0 ? args[0] : "C:\\Users\\user\\Documents\\media\\shows\\");

		String outputMovieName = "theMovie.mov";

		MediaLocator videoMediaLocator = new MediaLocator("file:/" + outputMovieDirectory.getAbsolutePath() + File.separatorChar + (args.length > 1 ? args[1] : "kNZenoPC3Hs640_480.mov"));

		File realAudioFile = new File(outputMovieDirectory.getAbsolutePath() + File.separatorChar + (args.length > 2 ? args[2] : "IJBnK2wNQSo.wav"));

		mvaq.mergeFiles(videoMediaLocator, realAudioFile, outputMovieDirectory, outputMovieName);

		mvaq = null;

	} // end main

}
