package com.quaviro.messaging;

import com.quaviro.common.logging.Logger;
import com.quaviro.common.messaging.TrackConfig;
import com.quaviro.media.effects.ImageFunEffect;
import com.quaviro.messaging.processing.ProcessorCreator;
import com.quaviro.messaging.processing.ProcessorType;
import com.quaviro.ui.ClientGui;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.media.Codec;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.rtcp.SourceDescription;

/**
 * Sends the media of the given locators as RTP. One processor (built by ProcessorCreator) turns
 * them into RTP tracks, and each track gets its own RTPManager on an RTPSocketAdapter. The
 * adapters send to the targets in two maps of "name:port" to address: the audio map holds each
 * target's port 0 and the video map its port 1. The first target is the client given to the
 * constructor.
 */
public class Transmitter implements ControllerListener {

	private SessionPortManager sessionPortManager = null;
	private String myIP = null;
	private String clientIP = null;
	private String clientName = null;
	private int audioPort = 0;
	private int videoPort = 0;
	private MediaLocator[] mediaLocators = null;
	private SourceDescription[] sourceDescription = null;
	private ClientGui clientGui = null;

	// The video codec chain starts with the effect that the camera window and sliders drive.
	private TrackConfig trackConfig = new TrackConfig();
	private boolean enableMediaCipherEffect = false;

	private Map<String, InetAddress> audioClientNamePortMap = new ConcurrentHashMap<String, InetAddress>();
	private Map<String, InetAddress> videoClientNamePortMap = new ConcurrentHashMap<String, InetAddress>();

	private Processor processor = null;
	private List<RTPManager> rtpManagers = new ArrayList<RTPManager>();

	public Transmitter(SessionPortManager sessionPortManager, String myIP, String clientIP, String clientName,
			MediaLocator[] mediaLocators, Integer audioPort, Integer videoPort,
			SourceDescription[] sourceDescription, ClientGui clientGui) throws UnknownHostException {
		this.sessionPortManager = sessionPortManager;
		this.myIP = myIP;
		this.clientIP = clientIP;
		this.clientName = clientName;
		this.audioPort = audioPort;
		this.videoPort = videoPort;
		this.mediaLocators = mediaLocators;
		this.sourceDescription = sourceDescription;
		this.clientGui = clientGui;

		ImageFunEffect imageFunEffect = new ImageFunEffect();
		imageFunEffect.setClientGui(clientGui);
		trackConfig.setVideoCodecs(new Codec[] { imageFunEffect });

		InetAddress clientAddress = InetAddress.getByName(clientIP);
		audioClientNamePortMap.put(clientName + ":" + audioPort, clientAddress);
		videoClientNamePortMap.put(clientName + ":" + videoPort, clientAddress);
	}

	/**
	 * Returns null on success, else the error text. The effect chain goes on a video track only
	 * when the effect is enabled; getCodecs returns it either way.
	 */
	public String start() {
		DataSource dataSource = null;
		try {
			DataSource[] dataSources = new DataSource[mediaLocators.length];
			for (int i = 0; i < mediaLocators.length; i++) {
				dataSources[i] = Manager.createDataSource(mediaLocators[i]);
			}
			dataSource = dataSources.length == 1 ? dataSources[0] : Manager.createMergingDataSource(dataSources);
		} catch (Exception e) {
			Logger.logStackTrace(e.getStackTrace());
			return "Transmitter.start() Couldn't create the data source: " + e;
		}

		TrackConfig processorTrackConfig = new TrackConfig();
		processorTrackConfig.setAudioCodecs(trackConfig.getAudioCodecs());
		processorTrackConfig.setUseJPGFormat(trackConfig.isUseJPGFormat());
		if (enableMediaCipherEffect)
			processorTrackConfig.setVideoCodecs(trackConfig.getVideoCodecs());

		ProcessorCreator processorCreator = new ProcessorCreator();
		String error = processorCreator.createProcessor(this, dataSource, processorTrackConfig,
				new ContentDescriptor(ContentDescriptor.RAW_RTP), ProcessorType.TRANSMITTER);
		if (error != null)
			return error;
		processor = processorCreator.getProcessor();

		try {
			PushBufferDataSource dataOutput = (PushBufferDataSource) processorCreator.getDataOutput();
			PushBufferStream[] streams = dataOutput.getStreams();
			InetAddress myAddress = InetAddress.getByName(myIP);
			InetAddress clientAddress = InetAddress.getByName(clientIP);

			for (int i = 0; i < streams.length; i++) {
				boolean video = streams[i].getFormat() instanceof VideoFormat;
				// Any free local pair: receivers on this address hold the session ports.
				RTPSocketAdapter rtpSocketAdapter = createRTPSocketAdapter(myAddress, clientAddress, video ? videoPort : audioPort);
				rtpSocketAdapter.setMediaType(video ? "video" : "audio");
				rtpSocketAdapter.setDestinationClientName(clientName);
				rtpSocketAdapter.setClientNamePortMap(video ? videoClientNamePortMap : audioClientNamePortMap);

				RTPManager rtpManager = RTPManager.newInstance();
				rtpManagers.add(rtpManager);
				rtpManager.initialize(rtpSocketAdapter);

				SendStream sendStream = rtpManager.createSendStream(dataOutput, i);
				sendStream.setSourceDescription(sourceDescription);
				sendStream.start();
				Logger.ISHOW_LOGGER.log(Level.INFO, "Transmitter.start() Sending " + streams[i].getFormat() + " to " + clientName);
			}
		} catch (Exception e) {
			Logger.logStackTrace(e.getStackTrace());
			stop();
			return "Transmitter.start() Couldn't create the RTP sessions: " + e;
		}

		processor.start();
		return null;
	}

	/**
	 * An adapter binds port p and p+1, so this takes a free port from the system for p and tries
	 * again when p+1 is taken.
	 */
	private RTPSocketAdapter createRTPSocketAdapter(InetAddress myAddress, InetAddress clientAddress, int clientPort) throws IOException {
		IOException lastException = null;
		for (int tries = 0; tries < 10; tries++) {
			DatagramSocket freePortSocket = new DatagramSocket(0, myAddress);
			int localPort = freePortSocket.getLocalPort();
			freePortSocket.close();
			try {
				return new RTPSocketAdapter(myAddress, localPort, clientAddress, clientPort, clientGui);
			} catch (IOException e) {
				lastException = e;
			}
		}
		throw lastException;
	}

	/**
	 * Ends the sessions (a Bye goes to the targets) and the processor, and clears the session
	 * port manager's target list, which holds this transmitter's targets. Stopping twice does
	 * nothing more.
	 */
	public synchronized void stop() {
		if (processor != null) {
			processor.stop();
			processor.close();
			processor = null;
		}
		for (RTPManager rtpManager : rtpManagers) {
			rtpManager.removeTargets("Transmission stopped");
			rtpManager.dispose();
		}
		rtpManagers.clear();
		sessionPortManager.clearTargetSessionPortInfos();
	}

	public void pause() {
		if (processor != null)
			processor.stop();
	}

	public void resume() {
		if (processor != null)
			processor.start();
	}

	/**
	 * Sends also to the client of sessionPortInfo at ip: its port 0 gets the audio and its port 1
	 * the video.
	 */
	public void addTarget(String ip, SessionPortInfo sessionPortInfo) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			List<Integer> ports = sessionPortInfo.getPorts();
			if (ports.size() > 0)
				audioClientNamePortMap.put(sessionPortInfo.getUsername() + ":" + ports.get(0), address);
			if (ports.size() > 1)
				videoClientNamePortMap.put(sessionPortInfo.getUsername() + ":" + ports.get(1), address);
			Logger.ISHOW_LOGGER.log(Level.INFO, "Transmitter.addTarget " + sessionPortInfo.getUsername() + " " + ports + " at " + ip);
		} catch (UnknownHostException e) {
			Logger.logStackTrace(e.getStackTrace());
		}
	}

	/**
	 * Stops sending to the ports of sessionPortInfo and drops it from the session port manager's
	 * targets.
	 */
	public void removeTarget(String ip, SessionPortInfo sessionPortInfo) {
		List<Integer> ports = sessionPortInfo.getPorts();
		if (ports.size() > 0)
			audioClientNamePortMap.remove(sessionPortInfo.getUsername() + ":" + ports.get(0));
		if (ports.size() > 1)
			videoClientNamePortMap.remove(sessionPortInfo.getUsername() + ":" + ports.get(1));
		sessionPortManager.removeTargetSessionPortInfo(sessionPortInfo);
		Logger.ISHOW_LOGGER.log(Level.INFO, "Transmitter.removeTarget " + sessionPortInfo.getUsername() + " " + ports + " at " + ip);
	}

	/**
	 * Stops sending to the map key clientNameAndPort ("name:port") in both maps.
	 */
	public void removeTarget(String clientName, String clientNameAndPort, SessionPortInfo sessionPortInfo) {
		audioClientNamePortMap.remove(clientNameAndPort);
		videoClientNamePortMap.remove(clientNameAndPort);
		Logger.ISHOW_LOGGER.log(Level.INFO, "Transmitter.removeTarget " + clientNameAndPort + " of " + clientName);
	}

	public void setUseJPGFormat(boolean useJPGFormat) {
		trackConfig.setUseJPGFormat(useJPGFormat);
	}

	public void setEnableMediaCipherEffect(boolean enableMediaCipherEffect) {
		this.enableMediaCipherEffect = enableMediaCipherEffect;
	}

	/**
	 * Replaces the codec chains and JPG flag, effect chain included.
	 */
	public void setTransConfig(TrackConfig transConfig) {
		this.trackConfig = transConfig;
	}

	public Codec[] getCodecs() {
		return trackConfig.getVideoCodecs();
	}

	/**
	 * ProcessorCreator passes on the end of the media (a clip): the transmission stops, and the
	 * client sends its devices again.
	 */
	public void controllerUpdate(ControllerEvent ce) {
		if (ce instanceof EndOfMediaEvent) {
			Logger.ISHOW_LOGGER.log(Level.INFO, "Transmitter.controllerUpdate End of media, stopping the transmission to " + clientName);
			stop();
			clientGui.clipTransmitEnded(clientName);
		}
	}
}
