/*
 * Builds a JMF Processor from a DataSource, moves it through configure and realize, chooses a
 * format and codec chain for each track, and keeps the processor's output DataSource.
 * createProcessor does the work in order and hands each state change to waitForState. waitForState
 * starts the transition and polls the processor state while waiting on the shared stateLock. The
 * inner StateListener is registered on the processor; it wakes that lock on every event and sets
 * the shared failed flag on a ControllerErrorEvent. Video track formats come from
 * checkForVideoSizes. dataOutput is filled in only after createProcessor succeeds, so
 * getDataOutput is meaningful only after a call that returned null.
 */
package com.quaviro.messaging.processing;

import com.quaviro.common.logging.Logger;
import com.quaviro.common.messaging.TrackConfig;

import java.awt.Dimension;
import java.io.IOException;
import java.util.logging.Level;

import javax.media.AudioDeviceUnavailableEvent;
import javax.media.CachingControlEvent;
import javax.media.Codec;
import javax.media.ConfigureCompleteEvent;
import javax.media.ConnectionErrorEvent;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataLostErrorEvent;
import javax.media.DataStarvedEvent;
import javax.media.DeallocateEvent;
import javax.media.DurationUpdateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.InternalErrorEvent;
import javax.media.Manager;
import javax.media.MediaTimeSetEvent;
import javax.media.NoProcessorException;
import javax.media.NotConfiguredError;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RateChangeEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.RestartingEvent;
import javax.media.SizeChangeEvent;
import javax.media.StartEvent;
import javax.media.StopAtTimeEvent;
import javax.media.StopByRequestEvent;
import javax.media.StopEvent;
import javax.media.StopTimeChangeEvent;
import javax.media.Time;
import javax.media.TransitionEvent;
import javax.media.UnsupportedPlugInException;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;

/**
 * Represents the details of creating a processor
 *
 */
public class ProcessorCreator {
	/**
	 * Outside listener; StateListener passes EndOfMediaEvent on to it only when the processor type
	 * is TRANSMITTER.
	 */
	private ControllerListener controller = null;
	/**
	 * Shared between waitForState and StateListener. It is cleared at the start of each wait and
	 * set by a ControllerErrorEvent or by an interrupted wait.
	 */
	private boolean failed = false;
	/**
	 * Assigned only once the processor has reached Realized.
	 */
	private DataSource dataOutput = null;
	
	// Output size used for JPEG video
	private static final int JPEG_WIDTH = 640;
	/**
	 * JPEG output is always 640x480, whatever the source size.
	 */
	private static final int JPEG_HEIGHT = 480;

	private Processor processor = null;
	private ProcessorType processorType = null;
	/**
	 * Monitor shared by waitForState, which waits on it, and StateListener, which calls notifyAll
	 * on it after every event.
	 */
	private Integer stateLock = new Integer(0);
	
	public ControllerListener getController() {
		return controller;
	}

	public void setController(ControllerListener controller) {
		this.controller = controller;
	}

	public DataSource getDataOutput() {
		return dataOutput;
	}

	public void setDataOutput(DataSource dataOutput) {
		this.dataOutput = dataOutput;
	}

	public Processor getProcessor() {
		return processor;
	}

	public void setProcessor(Processor processor) {
		this.processor = processor;
	}

	public ProcessorType getProcessorType() {
		return processorType;
	}

	public void setProcessorType(ProcessorType processorType) {
		this.processorType = processorType;
	}

	public String toString() {
		return "Processor Type = " + processorType;
	}

	/**
	 * Returns null on success, or a failure message prefixed with the processor type. The steps
	 * run in this order: create, configure, choose track formats and codecs, realize, then fetch
	 * the output. When cd is null, tracks keep their own formats, only audio codec chains are
	 * applied, and the method counts as having a usable track.
	 */
	public String createProcessor(ControllerListener controller, DataSource ds, TrackConfig trackConfig, ContentDescriptor cd, ProcessorType processorType) {
		try {
			System.out.println("Content type of preProcessor = " + ds.getContentType());
			this.controller = controller;
			this.processorType = processorType;	
			
			Logger.ISHOW_LOGGER.log(Level.INFO, this.processorType + "ProcessorCreator.createProcessor() Start creating " + this.processorType + "...");
			// NoProcessorException and IOException are turned into returned messages, so processor
			// stays unset or unchanged on those paths.
			processor = Manager.createProcessor(ds);	
		} catch (NoProcessorException npe) {
			return this.processorType + "ProcessorCreator.createProcessor() Couldn't create processor";
		} catch (IOException ioe) {
			return this.processorType + "ProcessorCreator.createProcessor() IOException creating processor";
		}

		// Wait for it to configure
		processor.addControllerListener(new StateListener());
		Logger.ISHOW_LOGGER.log(Level.INFO, "ProcessorCreator.createProcessor() Waiting for processor to configure...");
		// The listener must already be registered when configure is called. JMF gives track
		// controls only once the processor is Configured.
		boolean result = waitForState(processor, Processor.Configured);
		if (result == false)
			return this.processorType + "ProcessorCreator.createProcessor() Couldn't configure processor";

		// Get the tracks from the processor
		TrackControl[] tracks = processor.getTrackControls();

		// Do we have atleast one track?
		if (tracks == null || tracks.length < 1)
			return this.processorType + "ProcessorCreator.createProcessor() Couldn't find tracks in processor";
		else
			Logger.ISHOW_LOGGER.log(Level.INFO, this.processorType + "ProcessorCreator.createProcessor() Found tracks in processor...");

		// Set the output content descriptor.
		// This will limit the supported formats reported from
		// Track.getSupportedFormats to formats valid for it.
		boolean atLeastOneTrack = false;
		
		if (cd != null) {
			processor.setContentDescriptor(cd);						
			
			// Choose a supported format for each track and set codecs
			for (int i = 0; i < tracks.length; i++) {
				// Tracks that arrive disabled are explicitly disabled again and are not counted as
				// usable.
				if (tracks[i].isEnabled() == true) {				
					Format[] supported = tracks[i].getSupportedFormats();					
					System.out.println(supported.toString());
					System.out.println("Track format " + tracks[i].getFormat());
					
					// A track with an empty supported-format list is disabled rather than left
					// with an unusable format.
					if (supported.length > 0) {									
						// Audio picks the highest sample rate among formats whose text contains
						// "dvi" or "8000", capped at 44100. For example, with matching rates 8000,
						// 22050 and 48000, it sets 8000, then 22050, and rejects 48000, so 22050
						// stays. If nothing matches, the format is left as is and this track does
						// not count as usable.
						if (tracks[i].getFormat() instanceof AudioFormat) {	
							// Highest sample rate accepted
							double maxHighestSampleRate = 44100.0;
							// Keep track of current highest in the for loop
							double currentHighestSampleRate = 0.0;
							
							// Pick the highest-rate dvi or 8000 format up to the maximum
							for (Format supportedFormat : supported) {
								System.out.println(supportedFormat);								
								if (supportedFormat.toString().toLowerCase().contains("dvi")
										|| supportedFormat.toString().toLowerCase().contains("8000")) {									
									// This assumes every supported format offered for an audio
									// track is an AudioFormat.
									double currentSampleRate = ((AudioFormat)supportedFormat).getSampleRate();
									if (currentSampleRate > currentHighestSampleRate
											&& currentSampleRate <= maxHighestSampleRate) {
										currentHighestSampleRate = currentSampleRate;
										tracks[i].setFormat(supportedFormat);
										System.out.println("set audio support format for track to : " + supportedFormat);
										atLeastOneTrack = true;
									}
								}
							}
							
							// Set any codecs in the track configuration...
							Codec codec[] = trackConfig.getAudioCodecs();
							// A rejected codec chain is only logged; the track keeps its chosen
							// format and processing goes on.
							if (codec != null) {
								try {
									tracks[i].setCodecChain(codec);
								} catch (UnsupportedPlugInException upie) {
									Logger.logStackTrace(upie.getStackTrace());
								} catch (NotConfiguredError nce) {
									Logger.logStackTrace(nce.getStackTrace());
								}
							}					
						} else {	
							// Any track that is not audio is treated as video. checkForVideoSizes
							// returns null when neither JPEG/RTP nor H.263/RTP is supported, and
							// that result is passed to setFormat as returned.
							tracks[i].setFormat(checkForVideoSizes(tracks[i].getFormat(), 
									tracks[i].getFormat(), 
									supported, 
									trackConfig));
							// Set for every video track reaching this point, whatever format
							// checkForVideoSizes returned.
							atLeastOneTrack = true;
							
							// Set any codecs in the track configuration...
							Codec codec[] = trackConfig.getVideoCodecs();
							if (codec != null) {
								try {
									tracks[i].setCodecChain(codec);
								} catch (UnsupportedPlugInException upie) {
									Logger.logStackTrace(upie.getStackTrace());
								} catch (NotConfiguredError nce) {
									Logger.logStackTrace(nce.getStackTrace());
								}
							}
						}
					} else {
						// Disable the track if there are no supported formats
						tracks[i].setEnabled(false);
					}
				} else {
					tracks[i].setEnabled(false);
				}
			}
		} else {
			// No content descriptor means no output format has to be negotiated, so success is
			// assumed up front. Video tracks are left untouched.
			atLeastOneTrack = true;
			
			for (int i = 0; i < tracks.length; i++) {
				if (tracks[i].isEnabled() == true) {
					System.out.println("Track is in this format: " + tracks[i].getFormat());
					if (tracks[i].getFormat() instanceof AudioFormat) {
						// Set any codecs in the track configuration...
						Codec codec[] = trackConfig.getAudioCodecs();
						if (codec != null) {
							try {
								tracks[i].setCodecChain(codec);
							} catch (UnsupportedPlugInException upie) {
								Logger.logStackTrace(upie.getStackTrace());
							} catch (NotConfiguredError nce) {
								Logger.logStackTrace(nce.getStackTrace());
							}
						}
					}
				}
			}
		}		

		// Only the content-descriptor path can reach here with false, when every track ended up
		// disabled or was audio with no matching format.
		if (!atLeastOneTrack)
			return this.processorType + "ProcessorCreator.createProcessor() Couldn't set any of the tracks to a valid RTP format...";

		// Realize the processor so that its output data source can be obtained.
		Logger.ISHOW_LOGGER.log(Level.INFO, this.processorType + "ProcessorCreator.createProcessor() Waiting for processor to realize...");
		// realize is needed before getDataOutput can return the processor's output.
		result = waitForState(processor, Processor.Realized);
		if (result == false)
			return this.processorType + "ProcessorCreator.createProcessor() Couldn't realize processor";

		// Get the output data source of the processor
		dataOutput = processor.getDataOutput();
				
		Logger.ISHOW_LOGGER.log(Level.INFO, this.processorType + "ProcessorCreator.createProcessor() Completed creating " + this.processorType);

		// null is the success signal callers test for, and dataOutput is now set.
		return null;
	}

	/**
	 * find and return the best matching format for application
	 */
	private Format checkForVideoSizes(Format original, Format currentTrackFormat, Format[] supportedFormatsArray, TrackConfig trackConfig) {
		int width = -1;
		int height = -1;
		// The original width decides the H.263 size below; the cast assumes a video track.
		Dimension size = ((VideoFormat) original).getSize();		
		
		Format jpegFmt = new Format(VideoFormat.JPEG_RTP);
		Format h263Fmt = new VideoFormat(VideoFormat.H263_RTP);
		boolean foundH263Format = false;
		boolean foundjpegFormat = false;
		int preferredFormatArrayPosition = 0;
		int maxWidth = 0;

		Format supported = null;
		// With the JPG option on, a JPEG match anywhere in the list wins. H.263 is taken only
		// while no JPEG has been seen, so an H.263 entry after a JPEG one is ignored. With the
		// option off, only H.263 is considered. supported holds the generic template, not the
		// array entry.
		for (int i = 0; i < supportedFormatsArray.length; i++) {

			Logger.ISHOW_LOGGER.log(Level.INFO, this.processorType + "ProcessorCreator.checkForVideoSizes() Supported Format = " + supportedFormatsArray[i]);

			if (trackConfig.isUseJPGFormat()) {
				if (supportedFormatsArray[i].matches(jpegFmt)) {
					foundjpegFormat = true;
					preferredFormatArrayPosition = i;
					supported = jpegFmt;
				} else if (foundjpegFormat == false && supportedFormatsArray[i].matches(h263Fmt)) {
					foundH263Format = true;
					preferredFormatArrayPosition = i;
					supported = h263Fmt;					
				}
			} else {
				if (supportedFormatsArray[i].matches(h263Fmt)) {
					foundH263Format = true;
					preferredFormatArrayPosition = i;
					supported = h263Fmt;
				}
			}
		}

		// JPEG uses a fixed output size. H.263 has a fixed set of sizes,
		// chosen here from the width of the original video track.

		Format winningSupportedFormat = null;
		if (foundjpegFormat == true) {
			width = JPEG_WIDTH;
			height = JPEG_HEIGHT;
		} else if (foundH263Format) {
			// For example, a 100-wide source gives 128x96, a 160-wide source gives 176x144, and
			// anything 176 or wider gives 352x288.
			if (size.width < 128) {
				width = 128;
				height = 96;
			} else if (size.width < 176) {
				width = 176;
				height = 144;
			} else {
				width = 352;
				height = 288;
			}
		}
		else
			return winningSupportedFormat;

		
		Logger.ISHOW_LOGGER.log(Level.INFO, this.processorType + "ProcessorCreator.checkForVideoSizes() Winning Supported Format = " + supported);		

		// Combines the chosen size with the encoding of the selected template. For example, for
		// JPEG this yields a JPEG/RTP format of 640x480.
		winningSupportedFormat = new VideoFormat(null, new Dimension(width, height),
				-1, null, -1).intersects(supported);
		
		return winningSupportedFormat;
	}

	/***************************************************************************
	 * Convenience methods to handle state transitions.
	 **************************************************************************/
	private Integer getStateLock() {
		return stateLock;
	}

	private void setFailed() {
		failed = true;
	}

	/**
	 * Synchronized on this instance, so only one wait per creator runs at a time. Configured
	 * triggers configure() and Realized triggers realize(); any other state just waits. The loop
	 * wakes on a notify or after 1000 ms, then rechecks both the state and the failure flag. It
	 * returns true once the processor state is at least the target.
	 */
	private synchronized boolean waitForState(Processor p, int state) {
		// Cleared so that a failure from an earlier wait does not end this one at once.
		failed = false;

		if (state == Processor.Configured) {
			p.configure();
		} else if (state == Processor.Realized) {
			p.realize();
		}

		// Wait until we get an event that confirms the
		// success of the method, or a failure event.
		// See StateListener inner class
		while (p.getState() < state && !failed) {
			synchronized (getStateLock()) {
				try {
					Logger.ISHOW_LOGGER.log(Level.INFO, this.processorType + "ProcessorCreator.waitForState() State is " + p.getState() + "...");
					// The one-second timeout also covers a notify that lands between the state
					// check and the wait.
					getStateLock().wait(1000);
				} catch (InterruptedException ie) {
					// An interrupted wait is reported as a failure, not retried.
					failed = true;
					break;
				}
			}
		}

		if (failed)
			return false;
		else
			return true;
	}

	/***************************************************************************
	 * Inner Classes
	 **************************************************************************/

	private class StateListener implements ControllerListener {

		/**
		 * Only the first matching branch runs. An event that subclasses ControllerErrorEvent is
		 * therefore caught by that branch and marks the wait as failed, and an event type's later
		 * branch runs only when no earlier supertype branch matched. Whichever branch runs, the
		 * lock is notified afterwards.
		 */
		public void controllerUpdate(ControllerEvent ce) {

			// If there was an error during configure or
			// realize, the processor will be closed
			if (ce instanceof RealizeCompleteEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller RealizeCompleteEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof PrefetchCompleteEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller PrefetchCompleteEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof ControllerErrorEvent) {
				setFailed();
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller ControllerErrorEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof DurationUpdateEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller DurationUpdateEvent occured: " + ce.toString() + "\n");
				Time t = ((DurationUpdateEvent) ce).getDuration();
				Logger.ISHOW_LOGGER.log(Level.INFO, "Time = " + t.getSeconds() + "");
			} else if (ce instanceof EndOfMediaEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller EndOfMediaEvent occured: " + ce.toString() + "\n");
				if (ProcessorType.TRANSMITTER.equals(getProcessorType())) {
					// getController() returns whatever controller was passed to createProcessor or
					// the setter; no other event type is forwarded.
					getController().controllerUpdate(ce);
				}
			} else if (ce instanceof StopEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Contoller stopped event");
			} else if (ce instanceof StartEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller started event");
			} else if (ce instanceof ControllerClosedEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller closed event");
			} else if (ce instanceof AudioDeviceUnavailableEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller AudioDeviceUnavailableEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof CachingControlEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller CachingControlEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof ConfigureCompleteEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller ConfigureCompleteEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof ConnectionErrorEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller ConnectionErrorEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof DataLostErrorEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller DataLostErrorEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof DataStarvedEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller DataStarvedEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof DeallocateEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller DeallocateEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof InternalErrorEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller InternalErrorEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof MediaTimeSetEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller MediaTimeSetEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof RateChangeEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller RateChangeEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof ResourceUnavailableEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller ResourceUnavailableEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof RestartingEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller RestartingEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof SizeChangeEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller SizeChangeEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof StopAtTimeEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller StopAtTimeEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof StopByRequestEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller StopByRequestEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof StopTimeChangeEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller StopTimeChangeEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof TransitionEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller TransitionEvent occured: " + ce.toString() + "\n");
			} else {
				Logger.ISHOW_LOGGER.log(Level.INFO, processorType + " ProcessorCreator.controllerUpdate.Controller Unknown ControllerEvent ocurred " + ce.toString() + "\n");
			}

			// Wakes any waitForState loop so it rechecks the processor state and failed without
			// waiting out its timeout.
			synchronized (getStateLock()) {
				getStateLock().notifyAll();
			}
		}
	}

}
