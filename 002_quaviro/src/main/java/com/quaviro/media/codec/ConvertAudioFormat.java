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
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.sound.sampled.AudioSystem;

/**
 * Converts audio with JMF. Each instance listens to its own data sink and processor, so convert
 * blocks until the sink reports end of stream or an error.
 */
public class ConvertAudioFormat implements DataSinkListener, ControllerListener
{

	/**
	 * Target format: 44100 Hz, mono, 16-bit samples, so one frame is 1 channel x 2 bytes = 2
	 * bytes.
	 */
	public static final int sampleRate = 44100;
	public static final int channels = 1;
	public static final int sampleBytes = 2;
	public static final int sampleBits = 16;

	/**
	 * Converts an audio file into the given output file type and audio format.
	 * 
	 * @param wavAudioFile
	 *            the input audio File
	 * @param outputMovieDirectory
	 *            the directory where to write the converted file to
	 * @param outputAudioFileName
	 *            the name of the output audio file.
	 * @param outputFileTypeDescriptor
	 *            the content type of the output file
	 * @param outputAudioFormat
	 *            the audio format of the output file
	 * @return the output audio file path.
	 */
	public String convert(File wavAudioFile, File outputMovieDirectory, String outputAudioFileName, String outputFileTypeDescriptor,
			AudioFormat outputAudioFormat)
	{
		// Stays null if a checked exception is thrown before the path is built. Once the path is
		// built, it is returned even if a later step throws.
		String outputAudioFilePath = null;
		synchronized (waitFileSync)
		{
			fileDone = false;
			fileSuccess = true;
		}

		try
		{
			DataSource audioDataSource = null;
			DataSource mixedDataSource = null;
			DataSource[] arrayDataSource = new DataSource[1]; // audio
			DataSource outputDataSource = null;
			DataSink outputDataSink = null;

			audioDataSource = Manager.createDataSource(wavAudioFile.toURI().toURL());

			MediaLocator input = new MediaLocator(wavAudioFile.toURI().toURL());
			FileTypeDescriptor outputType = new FileTypeDescriptor(outputFileTypeDescriptor);
			Format outputFormat[] = new Format[1];
			outputFormat[0] = outputAudioFormat; // audio

			Processor audioProcessor = Manager.createProcessor(audioDataSource);

			Processor processor = null;

			// Realizing the audio processor will cause it to actually read in the
			// data source and determine what formats exist in the stream...
			audioProcessor.realize();

			// getDataOutput is valid only on a Realized processor. This processor has no listener
			// attached, so its state is polled. A failed realize sets the target state back, and
			// the state then never reaches Realized.
			while (audioProcessor.getState() != Controller.Realized)
			{
				if (audioProcessor.getTargetState() != Controller.Realized)
				{
					throw new CannotRealizeException();
				}
				Thread.sleep(100);
			}

			arrayDataSource[0] = audioProcessor.getDataOutput();

			// Start the media audioSource
			audioProcessor.start();

			/**
			 * Now take the output of that processor and wrap it into a merging DataSource
			 */
			mixedDataSource = Manager.createMergingDataSource(arrayDataSource);
			mixedDataSource.connect();
			mixedDataSource.start();

			// The mixedDataSource is now the audio stream, and now we have to re-encode it to the output format.
			ProcessorModel processorModel = new ProcessorModel(mixedDataSource, outputFormat, outputType);

			/**
			 * Now, once again, just like before realize the stream.
			 */
			processor = Manager.createRealizedProcessor(processorModel);
			processor.addControllerListener(this);

			processor.configure();
			// JMF state constants increase through the lifecycle, so "<" also ends the wait when
			// the processor is already past Configured.
			while (processor.getState() < Processor.Configured)
			{
				Thread.sleep(20);
			}

			processor.setContentDescriptor(new ContentDescriptor(outputFileTypeDescriptor));
			TrackControl tcs[] = processor.getTrackControls();

			Format f[] = tcs[0].getSupportedFormats();

			// Only track 0 is set, to its first supported format. An empty format array throws an
			// exception that none of the catches below handle.
			tcs[0].setFormat(f[0]);

			processor.realize();
			while (processor.getState() < Processor.Realized)
			{
				Thread.sleep(20);
			}

			/**
			 * Now we have the Processor we need, producing the audio in the output format.
			 */
			outputDataSource = processor.getDataOutput();

			/**
			 * The following writes the output to a file.
			 */
			outputAudioFilePath = outputMovieDirectory.getAbsolutePath() + File.separatorChar + outputAudioFileName;

			MediaLocator outputLocator = new MediaLocator("file:/" + outputAudioFilePath);

			outputDataSink = Manager.createDataSink(outputDataSource, outputLocator);
			outputDataSink.open();
			// The listener is added before start, so the end-of-stream or error event that
			// waitForFileDone needs cannot be missed.
			outputDataSink.addDataSinkListener(this);
			outputDataSink.start();

			processor.start();
			while (processor.getState() < Processor.Prefetched)
			{
				Thread.sleep(100);
			}

			// Blocks until dataSinkUpdate sets fileDone. The returned success flag is ignored, so
			// a sink error still goes on to the shutdown below.
			waitForFileDone();

			// Shutdown everything

			// Data Sink
			outputDataSink.stop();

			processor.stop();

			audioProcessor.stop();

			// Audio Data Source
			audioDataSource.stop();

			// Merged Data Source
			mixedDataSource.stop();

			// Processor Output Data Source
			outputDataSource.stop();

			// Data Sink
			outputDataSink.removeDataSinkListener(this);
			outputDataSink.close();

			// Processor
			processor.removeControllerListener(this);
			// controllerUpdate may already have stopped and closed this processor at end of media;
			// this close runs regardless.
			processor.close();

			// Audio Processor
			audioProcessor.removeControllerListener(this);
			audioProcessor.close();

			// Disconnect Everything
			audioDataSource.disconnect();
			mixedDataSource.disconnect();
			outputDataSource.disconnect();

			// Null Each Object to Aid in Garbage Collection
			outputDataSink = null;
			processor = null;
			audioProcessor = null;
			audioDataSource = null;
			mixedDataSource = null;
			outputDataSource = null;
			arrayDataSource = null;

			/**
			 * Lastly print out the final file location.
			 */

			System.out.println("Wrote audio file to " + outputAudioFilePath);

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

		return outputAudioFilePath;
	} // end convert

	/**
	 * Both flags are guarded by waitFileSync and reset at the start of each convert.
	 */
	Object waitFileSync = new Object();
	boolean fileDone = false;
	boolean fileSuccess = true;

	/**
	 * Block until file writing is done.
	 */
	boolean waitForFileDone()
	{
		// The loop rechecks fileDone after each wakeup. An interrupt ends the wait silently and
		// returns the current fileSuccess.
		synchronized (waitFileSync)
		{
			try
			{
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
			// At end of media the controller that sent the event is stopped and closed here, on
			// the event thread.
			evt.getSourceController().stop();
			evt.getSourceController().close();
		}
	} // controllerUpdate

	/**
	 * Each entry is replaced in place with the path to use, so the returned array is the argument
	 * itself.
	 */
	public String[] confirmFilesAreInWaveFormat(String[] files)
	{
		int j = 0;
		for (String filePath : files)
		{
			files[j] = confirmFileIsInProperWaveFormat(filePath);
			j++;
		}
		return files;
	}// end method

	/**
	 * Returns filePath unchanged when it is already signed PCM (as Java Sound reports 16-bit WAV,
	 * this class's own output included), mono, with 2-byte frames at 44100 Hz. Otherwise returns
	 * the result of converting it beside the input.
	 */
	public String confirmFileIsInProperWaveFormat(String filePath)
	{
		String outputFilePath = filePath;
		File theFile = null;
		javax.sound.sampled.AudioFormat format = null;
		System.out.println("Start of confirmFileIsInProperWaveFormat");
		try
		{
			theFile = new File(filePath);

			System.out.println("Trying to get file format for: " + theFile.getAbsolutePath());
			format = AudioSystem.getAudioFileFormat(theFile).getFormat();

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		String encoding = null;
		// A file whose format cannot be read leaves format null and goes on to conversion.
		if (format == null)
		{
			// continue
		} else
		{
			encoding = format.getEncoding().toString().toUpperCase();
			if (encoding.contains("PCM_SIGNED") && format.getChannels() == channels && format.getFrameSize() == 2 && format.getSampleRate() == sampleRate)
			{
				// wave file is in correct format and does not need to be converted
				System.out.println("End of confirmFileIsInProperWaveFormat");
				return outputFilePath;
			}
		}

		File outputAudioFileDirectory = theFile.getAbsoluteFile().getParentFile();

		String outputAudioFileName = null;
		// The timestamp prefix gives a new name each call, e.g. time 123 and "a.mov" give
		// "123aMono.wav". Other extensions are kept, e.g. "a.WAV" gives "123a.WAVMono.wav".
		if (theFile.getName().endsWith(".mov"))
		{
			outputAudioFileName = System.currentTimeMillis() + theFile.getName().replace(".mov", "Mono.wav");
		} else if (theFile.getName().endsWith(".wav"))
		{
			outputAudioFileName = System.currentTimeMillis() + theFile.getName().replace(".wav", "Mono.wav");
		} else
		{
			outputAudioFileName = System.currentTimeMillis() + theFile.getName() + "Mono.wav";
		}

		String outputWaveFilePath = theFile.getParent() + File.separatorChar + outputAudioFileName;

		// While this is true, every file not already in the target format is converted again.
		boolean alwaysConvertToAvoidStaleFileOrIssues = true;

		if (alwaysConvertToAvoidStaleFileOrIssues || (new File(outputWaveFilePath).exists() == false))
		{
			/**
			 * Convert the audio file into a mono wave file
			 */
			File realAudioFile = new File(filePath);
			// Same target as the class constants: linear PCM, 44100 Hz, 16 bits, 1 channel.
			AudioFormat waveOutputAudioFormat = new AudioFormat(AudioFormat.LINEAR, sampleRate, sampleBits, channels); // LINEAR
			outputFilePath = convert(realAudioFile, outputAudioFileDirectory, outputAudioFileName, "audio.x_wav", waveOutputAudioFormat);

		} else
		{
			/**
			 * If the file has already been converted, then use the existing audio file.
			 */
			outputFilePath = outputWaveFilePath;
		}
		System.out.println("End of confirmFileIsInProperWaveFormat");
		return outputFilePath;
	}

	/**
	 * Converts a sample file into a mono 16 bit 44100 Hz wave file. Optional arguments: the
	 * directory, then the input file's name in it.
	 */
	public static void main(String[] args)
	{

		ConvertAudioFormat caf = new ConvertAudioFormat();

		/**
		 * The following are the variables needed to run the conversion
		 */
		File outputAudioFileDirectory = new File(args.length > 0 ? args[0] : "C:\\Users\\user\\Documents\\media\\shows\\");

		String outputAudioFileName = "rtpData.wav";

		File realAudioFile = new File(outputAudioFileDirectory.getAbsolutePath() + File.separatorChar + (args.length > 1 ? args[1] : "31_ttttt_audio.mov_Sat_Feb_25_16_29_03_EET_2017_ttttt_audio.mov"));

		AudioFormat waveOutputAudioFormat = new AudioFormat(AudioFormat.LINEAR, sampleRate, sampleBits, channels); // LINEAR

		AudioFormat rtpAudioFormat = new AudioFormat(AudioFormat.GSM);

		caf.convert(realAudioFile, outputAudioFileDirectory, outputAudioFileName, "audio.x_wav", waveOutputAudioFormat);

		caf = null;

	} // end main

}
