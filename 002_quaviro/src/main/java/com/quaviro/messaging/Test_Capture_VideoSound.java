package com.quaviro.messaging;

import java.io.IOException;
import java.util.Vector;

import javax.media.CannotRealizeException;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.IncompatibleSourceException;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSinkException;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;

/**
 * Standalone capture run that records about ten seconds from the first video and first audio
 * capture device into a QuickTime file.
 */
public class Test_Capture_VideoSound {

	static CaptureDeviceInfo videoDevice = null;
	static VideoFormat videoFormat = null;
	static CaptureDeviceInfo audioDevice = null;
	static AudioFormat audioFormat = null;

	public static void main(String args[]) throws NoDataSourceException, IOException, IncompatibleSourceException, NoProcessorException,
			CannotRealizeException, NoDataSinkException {
		// Choose The Default Camera And Audio Device And Set It Accordingly
		Vector v = CaptureDeviceManager.getDeviceList(null);
		for (int x = 0; x < v.size(); x++) {
			CaptureDeviceInfo cap = (CaptureDeviceInfo) v.elementAt(x);
			cap.getName();
			Format f[] = cap.getFormats();
			for (int y = 0; y < f.length; y++) {
				// The first device offering any video format wins, together with that format. One
				// device may supply both video and audio.
				if (videoDevice == null) {
					if (f[y] instanceof VideoFormat) {
						videoDevice = cap;
						videoFormat = (VideoFormat) f[y];
					}
				}
				if (audioDevice == null) {
					if (f[y] instanceof AudioFormat) {
						audioDevice = cap;
						audioFormat = (AudioFormat) f[y];
					}
				}
			}
		}

		if (videoDevice == null || audioDevice == null)
			throw new NoDataSourceException("No " + (videoDevice == null ? "video" : "audio") + " capture device");

		// Create A DataSource From The Video Device
		DataSource vds = Manager.createDataSource(videoDevice.getLocator());

		// Create A DataSource From The Audio Device
		DataSource ads = Manager.createDataSource(audioDevice.getLocator());

		// Merge The 2 DataSources To One
		DataSource[] dArray = new DataSource[2];
		dArray[0] = vds;
		dArray[1] = ads;
		DataSource fds = Manager.createMergingDataSource(dArray);

		// Create The Processor
		Format[] outputFormat = new Format[2];
		// Output tracks are JPEG video and LINEAR audio, in the same order as the merged sources.
		outputFormat[0] = new VideoFormat("jpeg");
		outputFormat[1] = new AudioFormat("LINEAR");

		// Write Output To File
		FileTypeDescriptor outputType = new FileTypeDescriptor("video.quicktime");
		ProcessorModel processorModel = new ProcessorModel(fds, outputFormat, outputType);

		// Blocks until the processor is realized. It throws CannotRealizeException if the formats
		// cannot be produced.
		Processor p = Manager.createRealizedProcessor(processorModel);

		DataSource source = p.getDataOutput();

		// Output For Test Purposes To A Local File
		MediaLocator dest = new MediaLocator("file:" + (args.length > 0 ? args[0] : "C:\\Users\\sampleuser\\Downloads\\testcam.mov"));
		DataSink dataSink = Manager.createDataSink(source, dest);
		// The sink is opened and started before the processor starts producing data.
		dataSink.open();
		dataSink.start();

		// Start The Processor
		p.start();

		// Print A Small Message To Stdout To Notice That Things Are On
		// The Move
		System.out.println("starting capturing ...");

		// Take A 10 Seconds Nap
		try {
			// 10000 ms sets the recording length. An interrupt ends it early without notice.
			Thread.sleep(10000);
		} catch (InterruptedException ex) {
		}

		// Print A Small Message To Stdout To Notice That Capturing Was Done
		System.out.println("... capturing done");

		// Stop The Processor
		p.stop();
		// The processor is closed before the sink.
		p.close();
		dataSink.close();
	}
}
