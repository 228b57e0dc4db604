package com.quaviro.messaging;

import com.quaviro.common.file.MediaFileUtil;
import com.quaviro.common.logging.Logger;
import com.quaviro.common.messaging.TrackConfig;
import com.quaviro.common.status.ISHOWStatus;
import com.quaviro.media.effects.ImageFunEffect;
import com.quaviro.messaging.processing.ProcessorCreator;
import com.quaviro.messaging.processing.ProcessorType;
import com.quaviro.ui.ClientGui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.media.AudioDeviceUnavailableEvent;
import javax.media.CachingControlEvent;
import javax.media.Codec;
import javax.media.ConfigureCompleteEvent;
import javax.media.ConnectionErrorEvent;
import javax.media.Control;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataLostErrorEvent;
import javax.media.DataSink;
import javax.media.DataStarvedEvent;
import javax.media.DeallocateEvent;
import javax.media.DurationUpdateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.InternalErrorEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.MediaTimeSetEvent;
import javax.media.NoDataSinkException;
import javax.media.NoPlayerException;
import javax.media.Owned;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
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
import javax.media.control.QualityControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.media.protocol.SourceCloneable;
import javax.media.rtp.Participant;
import javax.media.rtp.RTPControl;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.SessionListener;
import javax.media.rtp.event.ActiveReceiveStreamEvent;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.InactiveReceiveStreamEvent;
import javax.media.rtp.event.LocalCollisionEvent;
import javax.media.rtp.event.NewParticipantEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.media.rtp.event.SessionEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.media.rtp.rtcp.SourceDescription;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Receives RTP sessions from conference partners. Each session address gets its own RTPManager,
 * and each session's streams share one player window keyed by the session id.
 */
public class Receive {
	
	// GUI References
	ClientGui clientGui = null;
	
	List<RTPSocketAdapter> rtpSocketAdapters = new ArrayList<RTPSocketAdapter> ();
	
	/**
	 * Holds only managers whose session delivered a stream within MAX_WAIT.
	 */
	Vector<RTPManager> mgrs = new Vector<RTPManager>();
	Vector<PlayerWindow> playerWindows = new Vector<PlayerWindow>();
	boolean dataReceived = false;
	
	Object dataSync = new Object ();

	InetAddress clientAddr;
	InetAddress myAddr;

	SessionAddress localNode;
	SessionAddress destinationNode;
	
	DataSource ds = null;
	
	/**
	 * Guards playerWindows and the window lookups. Hold it when adding, removing or iterating
	 * windows.
	 */
	Object playerWindowsSync = new Object ();
	
	SessionPortManager sessionPortManager = null;

	/**
	 * Wait limit in milliseconds (30 s) for the first stream and for replacement streams.
	 */
	private final static int MAX_WAIT = 30000;
	
	
	public Receive(ClientGui clientGui,
							SessionPortManager sessionPortManager) {
		
		this.clientGui = clientGui;
		
		this.sessionPortManager = sessionPortManager;
		
	}
	
	public Vector<RTPManager> getMgrs() {
		
		// Vector.clone is a shallow copy. Callers can iterate it while sessions are added, but
		// they get the same manager objects.
		return (Vector<RTPManager>) mgrs.clone();
		
	}
	
	protected 
		boolean addSession(final SessionPortInfo sessionPortInfo, 
							String[] sessions,
							String myIP,
							String clientName) { 

		int myPort = 0;
		int destinationPort = 0;

		try {

			SessionLabel[] sessionLabels = null;
			
			StringBuilder sessionPlayerWindowId = new StringBuilder ();

			// A null or empty session list returns false before any manager is created.
			if (sessions != null && sessions.length > 0) {

				sessionLabels = new SessionLabel[sessions.length];

				// Parse the session addresses.
				for (int i = 0; i < sessions.length; i++) {

					// The first label that fails to parse returns false, and no manager is created
					// for any label.
					try {
						
						sessionLabels[i] = new SessionLabel(sessions[i]);
						// Each parsed session adds "clientName:port" with no separator between
						// entries, so ports 22224 and 22226 for "bob" give the id
						// "bob:22224bob:22226". This id names the player window and is the key
						// used to release the port info later.
						sessionPlayerWindowId.append( clientName + ":" + sessionLabels[i].port) ;

					} catch (IllegalArgumentException e) {
						
						Logger.ISHOW_LOGGER.log(Level.INFO, "Failed to parse the session address given: " + sessions[i]);
						
						return false;
						
					}

				} // END for (i = { 0 .. sesions.length }

				// Shared by all managers of this session and by the thread that waits for their
				// first stream.
				final DataReceived dataReceived = new DataReceived ();

				String sessionPlayerWindowIdString = sessionPlayerWindowId.toString();
				
				sessionPortInfo.setId(sessionPlayerWindowIdString);
				
				List<RTPManagerListenerContainer> rtpMgrListenerContrs = new ArrayList<Receive.RTPManagerListenerContainer> ();
				List<RTPManager> sessionRTPManagers = new ArrayList<RTPManager> ();
				
				RTPManagerListenerContainer rtpManagerListenerContainer = null;

				for (int i = 0; i < sessionLabels.length; i++) {

					RTPManager rtpManager = RTPManager.newInstance();
					
					sessionRTPManagers.add(rtpManager);	
					
					// Every container gets the same sessionRTPManagers list, the same id and the
					// same DataReceived. A new stream on any manager of this session therefore
					// counts as data for the whole session.
					rtpManagerListenerContainer = 
						new RTPManagerListenerContainer (sessionRTPManagers, clientName, sessionPlayerWindowIdString, dataReceived);
			
					rtpMgrListenerContrs.add(rtpManagerListenerContainer);
					
					rtpManager.addSessionListener(rtpManagerListenerContainer);
					rtpManager.addReceiveStreamListener(rtpManagerListenerContainer);
					
					// Names are resolved on each pass. An unknown host ends in the outer catch and
					// returns false.
					myAddr = InetAddress.getByName(myIP);
					clientAddr = InetAddress.getByName(sessionLabels[i].addr);

					// Local and remote port are both the label's port, so sender and receiver use
					// the same port number.
					myPort = sessionLabels[i].port;
					destinationPort = sessionLabels[i].port;
					
				
					Logger.ISHOW_LOGGER.log(Level.INFO, "Receive data on address " + myAddr + File.separatorChar + myPort);

					if (clientAddr.isMulticastAddress()) {
						Logger.ISHOW_LOGGER.log(Level.INFO, "is multicast");
					}else {
						Logger.ISHOW_LOGGER.log(Level.INFO, "is unicast");
					}
					
					RTPSocketAdapter rtpSocketAdapter = new RTPSocketAdapter(myAddr, myPort, clientAddr, destinationPort, clientGui);
					this.rtpSocketAdapters.add(rtpSocketAdapter);
					// The manager is initialized with the adapter, so it uses the adapter's
					// sockets rather than a SessionAddress.
					rtpManager.initialize (rtpSocketAdapter);
					
				} // END for (i = { 0 .. sessionLabels.length }
				
				// Wait for data in a background thread.
				if (clientGui.getIshowStatus() != ISHOWStatus.BROADCASTING) { 
					// When broadcasting, no wait runs and this session's managers are never added
					// to mgrs.
					waitForData (rtpMgrListenerContrs, sessionRTPManagers, dataReceived, sessionPortInfo, clientName);
				}
				
			} else {
				
				return false;
				
			} // END if ( sessions != null && sessions.length() > 0

		} catch (Exception e) {

			Logger.ISHOW_LOGGER.log(Level.INFO, "Cannot create the RTP Session: " + e.getMessage());
			
			(new StringBuilder ()).append (myAddr).append (myPort).append (clientAddr).append (destinationPort).toString ();
			
			Logger.logStackTrace(e.getStackTrace());

			return false;

		} // END try { ... } catch (Exception e) { ... } 

		return true;

	} // END addSession ()
	
	
	private void toggleMediaGuiControls(boolean value) {

		clientGui.getMenuItemStartConference().setEnabled(value);
		clientGui.getButtonStartConference().setEnabled(value);
		
		clientGui.getMenuItemStartClipTransmit().setEnabled(value);
		clientGui.getButtonStartClipTransmit().setEnabled(value);
		
	} // END toggleMediaGuiControls ()
			

	public void waitForData (final List<RTPManagerListenerContainer> rtpMgrListenerContrs,
			final List<RTPManager> sessionRTPManagers,
			final DataReceived dataReceived,
			final SessionPortInfo sessionPortInfo,
			final String clientName) {
		
		final Receive receive = this;
		
		Thread wait = new Thread () {
			
			public void run () {
				
				long startWaitTime = System.currentTimeMillis();
				
				// The waiting thread holds this monitor for its whole run. dataReceived.wait(1000)
				// releases it, which lets the NewReceiveStreamEvent handler set the flag and call
				// notifyAll.
				synchronized (dataReceived) {
					
					if (clientName != null &&
						!clientName.equalsIgnoreCase(clientGui.getLocalClientName()) &&
						clientGui.isWaitForMediaFromConferencePartner()) {
							
						clientGui.notifyUser("Waiting for media from " + clientName + "...\n");
						
						// The loop polls once a second and measures wall-clock time, so it gives
						// up after about 30000 ms. Spurious or interrupted wakeups do not extend
						// the limit.
						while (!dataReceived.dataReceived 
								&& (System.currentTimeMillis() - startWaitTime < MAX_WAIT)) {
							try {
								
								receive.toggleMediaGuiControls(false);
								dataReceived.wait(1000);
								
								Logger.ISHOW_LOGGER.log(Level.INFO, "WAITED FOR MEDIA....\n");
								clientGui.notifyUser("WAITED FOR MEDIA...\n");
								
							} catch (InterruptedException e) {

								Logger.logStackTrace(e.getStackTrace());
							} // END try { ... } catch (InterruptedException e) { ... }
							
						} // END while (!dataReceived)
						
						// The media controls disabled while waiting are enabled again, as after
						// waitForNewMedia's wait.
						receive.toggleMediaGuiControls(true);
							
						// Only sessions that produced data in time have their managers exposed
						// through getMgrs.
						if (dataReceived.dataReceived) {
								
								Logger.ISHOW_LOGGER.log(Level.INFO,
										"RECEIVED FIRST STREAM.................\n");
	
								for (RTPManager rtpManager : sessionRTPManagers) {							
									
									mgrs.add(rtpManager);
									
								} // END for (RTPManager rtpManager :  sessionRTPManagers)
								
							} else { // IF No Data was received 
								
								// The conference and this session's managers are torn down only if
								// no session opened a window. The partner target and port info are
								// released either way.
								if (playerWindows.size() == 0) {
								
									clientGui.conference("stop", null);	 
									
									// Remove Listeners
									rtpMgrListenerContrs.clear ();
								
									// And close the managers
									closeRTPManagers (sessionRTPManagers);
								
								} // END if (playerWindows.size() == 0)
									
								clientGui.notifyUser("Did not receive media from " + clientName + ". " +
										"Closed connection...\n");
								
								Logger.ISHOW_LOGGER.log(Level.INFO, 
										"START REMOVING TARGET..........................\n");
								
								clientGui.getMultimediaManager().removeTargetConferencePartner(clientName);
								
								Logger.ISHOW_LOGGER.log(Level.INFO, 
								"END REMOVING TARGET........................\n");
								
								Logger.ISHOW_LOGGER.log(Level.INFO,
								"START RELEASE RECEIVE SESSION PORT INFO........................\n");
								
								// The port info is released by the composite id built from every
								// session label.
								sessionPortManager.releaseReceiveSessionPortInfoById(sessionPortInfo.getId());
								
								Logger.ISHOW_LOGGER.log(Level.INFO,
								"END RELEASE RECEIVE SESSION PORT INFO..........................\n");
								
							} // END if (!dataReceived) 
					
					} else { // IF !clientGui.isWaitForMediaFromConferencePartner()
						
						Logger.ISHOW_LOGGER.log(Level.INFO, "Broadcasting to myself... \n");
						
					} // END if (clientGui.isWaitForMediaFromConferencePartner())

					// Refresh the audio/video GUI for the selected client
					clientGui.updateAVGUI(clientGui.getSelectedClientName());
					
				} // END synchronized (dataReceived)
				
			} // END public void run ()
			
		}; // END Thread wait = new Thread ()
	        
        wait.start (); 
			
	} // END waitForData ()
			
	
	class RTPManagerListenerContainer 
									  implements 
									  		ReceiveStreamListener,
									  		SessionListener, 
									  		ControllerListener {
		
		String clientName = null;
		String id = null;
		DataReceived dataReceived = null;
		List<RTPManager> sessionRTPManagers = null;
		PlayerWindow currentPlayerWindow = null; 
		PlayerWindow previousPlayerWindow = null;
		
		public RTPManagerListenerContainer (List<RTPManager> sessionRTPManagers,
				String clientName,
				String id,
				DataReceived dataReceived) {
			
			this.clientName = clientName;
			this.id = id;
			this.dataReceived = dataReceived;
			this.sessionRTPManagers = sessionRTPManagers;
		} // END public RTPManagerListenerContainer ()
		
		public synchronized void update(SessionEvent evt) {
			
			if (evt instanceof NewParticipantEvent) {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.update.Session NewParticipantEvent occured: " + evt.toString() + "\n");
				
				Participant p = ((NewParticipantEvent)evt).getParticipant();
				
				Vector streams = p.getStreams();
				
				if (streams != null && streams.size() > 0) {
					
					synchronized (playerWindowsSync) {
						
						// The participant's window is found by the identity of its first stream.
						// Nothing is updated if no window holds that stream yet.
						PlayerWindow pw = find((ReceiveStream) streams.get(0));
					
						StringBuilder playerWindowInfo = new StringBuilder ();
						String sourceDescriptionText = null;
						
						if (pw != null && p != null) {
							playerWindowInfo.append( p.getCNAME());
							
							// Get source Description Info
							Vector<SourceDescription> sourceDescriptions = p.getSourceDescription();
							
							for (int i = 0; i < sourceDescriptions.size(); i++){
								SourceDescription sourceDescription = sourceDescriptions.get(i);
								// Only the first NOTE entry is used. The loop stops there even
								// when that note is empty.
								if (sourceDescription.getType() ==  SourceDescription.SOURCE_DESC_NOTE){
									if (sourceDescription.getDescription() != null &&
											sourceDescription.getDescription().trim ().length () > 0) {
										
										playerWindowInfo.append (" - ");
										sourceDescriptionText = sourceDescription.getDescription();
										playerWindowInfo.append(sourceDescriptionText);
										
									} // END if (sourceDescription.getDescription() != null &&
									
									break;
								} // END if (sourceDescription.getType() ==  SourceDescription.SOURCE_DESC_NOTE)																
							} // END for (int i = 0; i < sourceDescriptions.size(); i++)
							
							// This runs once per window with an info bar (the local client's video):
							// receivedMediaInfo blocks later updates. Only the part of the note
							// before its first comma (all of a note without one) is added to the
							// label.
							if (sourceDescriptionText != null && !pw.receivedMediaInfo && pw.infoLabel != null) {
								
								pw.infoLabel.setText (pw.infoLabel.getText () + " - " + 
										sourceDescriptionText.split(",", -1)[0]);
								
								// The link candidate is the trimmed text after the last '=' of
								// "CNAME - note". It is linked only if it contains "http".
								String url = 
									playerWindowInfo.toString().substring(playerWindowInfo.toString().lastIndexOf("=") + 1).trim();

								if (url != null && url.indexOf ("http") > -1) {
									pw.linkURL(url);
								}
								
								pw.infoLabel.setToolTipText("Media from " + playerWindowInfo.toString());
								
								pw.receivedMediaInfo = true;
								
							} // END if (!pw.receivedMediaInfo)
							
						} // END if (pw != null)

					} // END synchronized (playerWindowsSync)
					
				} // END if (streams != null && streams.size() > 0)

				Logger.ISHOW_LOGGER.log(Level.INFO,
					"  - A new participant had just joined: " + p.getCNAME());
				
			} else if (evt instanceof LocalCollisionEvent) {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.update.Session LocalCollisionEvent occured: " + evt.toString() + "\n");
				
				// The container has no close method, so this calls Receive.close. That closes all
				// player windows and every socket adapter of every session, not just this one.
				close();
				
			} else {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.update.Session Unknown SessionEvent occured: " + evt.toString() + "\n");
				
			} // END if (evt instanceof NewParticipantEvent) ... 
			
		} // END public synchronized void update(SessionEvent evt) 
		
		public void printParticipant(Participant p) {
			
			if (p != null) {
				System.out.println("p.getCNAME()" + p.getCNAME());
				Vector sourceDescriptionVector = p.getSourceDescription();
				for (Object ob: sourceDescriptionVector) {
					SourceDescription sd = (SourceDescription) ob;
					System.out.println("desc: " + sd.getDescription());
					System.out.println("type: " + sd.getType());
					System.out.println("freq: " + sd.getFrequency());
				} // END for (Object ob: sourceDescriptionVector)

				Vector streamsVector = p.getStreams();
				if (streamsVector != null) {
					System.out.println("# of Streams = " + streamsVector.size());
				} // END if (streamsVector != null)
				
			} // END if (p != null)
			
		} // END printParticipant ()
		
		/**
		 * Handles the stream events of the RTP session: creates players
		 * for new streams and waits for new media when a stream ends.
		 */
		public synchronized void update(ReceiveStreamEvent evt) {

			// The source is the RTPManager that raised the event. It is used only in log messages.
			RTPManager mgr = (RTPManager)evt.getSource();
			Participant participant = null;
			ReceiveStream stream = null;

			// stream is assigned before getParticipant is called, so it keeps its value if that
			// call throws. The exception is only logged so the event is still handled below.
			try {
				
				participant = evt.getParticipant();      
				System.out.println("participant in event receive stream = " + participant);
				
				printParticipant (participant);
				
				stream = evt.getReceiveStream();
				Participant streamParticipant = stream.getParticipant();
				System.out.println("participant3 in receive stream = " + streamParticipant);
				
				printParticipant (streamParticipant);

			} catch (Exception e) {
				
				Logger.logStackTrace(e.getStackTrace());
				
			} // END try {

			if (evt instanceof RemotePayloadChangeEvent) {

				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.update.ReceiveStream RemotePayloadChangeEvent occured: " + evt.toString() + "\n");
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"  - Received an RTP PayloadChangeEvent.");
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Sorry, cannot handle payload change.");
				return;

			} else if (evt instanceof NewReceiveStreamEvent) {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"RECEIVED NEW STREAM>>>>>>>>>>>>>>>>");
				
				// The flag is set and the waiting thread woken before any player is built. The
				// wait ends even if player creation below fails or returns early.
				synchronized (dataReceived) {

					Logger.ISHOW_LOGGER.log(Level.INFO,
							"DATA RECEIVED WAS " + dataReceived.dataReceived);
					
					dataReceived.dataReceived = true;
					
					Logger.ISHOW_LOGGER.log(Level.INFO,
							"DATA RECEIVED is now " + dataReceived.dataReceived);
					
					dataReceived.notifyAll();
					
				} // END synchronized (dataReceived)
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.update.ReceiveStream NewReceiveStreamEvent occured: " + evt.toString() + "\n");
				
				try {
					
					Map<String, Player> playerMap = new HashMap<String, Player> ();
					
					MediaFileUtil.playAudioClip(MediaFileUtil.getCurrentDirectoryFilePath("sounds/enter.wav"),
							false, playerMap);
					
					stream = ((NewReceiveStreamEvent)evt).getReceiveStream();
					// This assigns the Receive-wide field, so ds always refers to the data source
					// of the most recent new stream from any session.
					ds = stream.getDataSource();
					
					// Find out the formats.
					Format mediaFormat = null;
					RTPControl ctl = (RTPControl) ds.getControl("javax.media.rtp.RTPControl");
					
					Logger.ISHOW_LOGGER.log(Level.INFO,
							"Datasource content type = " + ds.getContentType());
					
					if (ctl != null){

						mediaFormat = ctl.getFormat();
						
						if (mediaFormat instanceof VideoFormat ) {
							
							Logger.ISHOW_LOGGER.log(Level.INFO,
									"Media format " + mediaFormat + "RTPManager = " + mgr);
							
							if (clientGui.getMultimediaManager().isEnableMotionDetectionEffect()) {
								
								// With motion detection on, video is first routed through a
								// receiver processor. Its output replaces ds, and it is connected
								// and the processor started before the player is created from it.
								ProcessorCreator processorCreator = new ProcessorCreator ();
								
								TrackConfig trackConfig = new TrackConfig ();
								
								trackConfig.setUseJPGFormat(clientGui.getMultimediaManager().isUseJPG_FORMAT());

								processorCreator.createProcessor(this, ds, trackConfig, null, ProcessorType.RECEIVER);
								
								ds = processorCreator.getDataOutput();
								
								ds.connect();
								processorCreator.getProcessor().start();
								
							} // END if (clientGui.getMultimediaManager().isEnableMotionDetectionEffect()) 
							
						} else {
							
							Logger.ISHOW_LOGGER.log(Level.INFO,
								"Media format " + mediaFormat + "RTPManager = " + mgr);
							
						} // END if (mediaFormat instanceof VideoFormat)
						
						Player p = null;
						
						try {
							
							p = Manager.createPlayer(ds);
							
						} catch (NoPlayerException e) { 
							
							Logger.logStackTrace(e.getStackTrace());
							
						} catch (IOException e) { 
							
							Logger.logStackTrace(e.getStackTrace());
							
						} // END try { 
						
						// Without a player no window is created or updated for this stream.
						if (p == null) {
							
							return;
							
						} // if (p == null)
						
						// The listener is added before realize, which in JMF runs asynchronously.
						// RealizeCompleteEvent then arrives in controllerUpdate, where the player
						// is initialized and started.
						p.addControllerListener(this);
						p.realize();

						synchronized (playerWindowsSync) {
							
							// Windows are looked up by the session id. One window per session
							// holds both its audio and its video player.
							currentPlayerWindow = find(id);							
							
							// The received flags are set only by initializeVideoPlayer and
							// initializeAudioPlayer, so this sees a type as taken only after that
							// player realized. A window already holding that type is closed and
							// replaced rather than given a second stream.
							if (currentPlayerWindow != null && 
									((mediaFormat instanceof VideoFormat && currentPlayerWindow.receivedVideo) ||
									 (mediaFormat instanceof AudioFormat && currentPlayerWindow.receivedAudio))) {
								
								/*
								 * The window already has a stream of this media type,
								 * so it is closed and replaced by a new window.
								 */

								currentPlayerWindow.close();
								playerWindows.remove (currentPlayerWindow);
								Logger.ISHOW_LOGGER.log(Level.INFO,
									"Removed previous player window from playerwindows vector, so it's null.............\n");
								currentPlayerWindow = null;
								
							} // END if (currentPlayerWindow != null)...
							
							if (currentPlayerWindow == null) {
								
								// The window count before adding becomes the new window's index.
								currentPlayerWindow = new PlayerWindow (this, sessionRTPManagers, clientName, id, playerWindows.size());
								
								currentPlayerWindow.addPlayer(p, mediaFormat);
								currentPlayerWindow.addStream(stream, mediaFormat);
								
								playerWindows.addElement(currentPlayerWindow);
								
							}  else {
								
								currentPlayerWindow.addPlayer(p, mediaFormat);
								currentPlayerWindow.addStream(stream, mediaFormat);
								
							} // END if (currentPlayerWindow != null)
							
						} // END synchronized (playerWindowsSync)
						
						clientGui.getConferenceStatus().setText("Receiving from " + clientGui.getConferencePartnerName());
						
						Logger.ISHOW_LOGGER.log(Level.INFO,
								"  - Recevied new RTP stream: " + mediaFormat);
						
					} else {
						
						Logger.ISHOW_LOGGER.log(Level.INFO,
								"  - Recevied new RTP stream");
						
					} // END IF (ctl != null)

					if (participant == null)	{
						
						Logger.ISHOW_LOGGER.log(Level.INFO,
							"      The sender of this stream had yet to be identified.");
						return;
						
					}

					Logger.ISHOW_LOGGER.log(Level.INFO,
							"      The stream comes from: " + participant.getCNAME());

				} catch (Exception e){
					
					Logger.ISHOW_LOGGER.log(Level.INFO,
							"NewReceiveStreamEvent exception " + e.getMessage());
					
					return;
					
				}
				
			} else if (evt instanceof StreamMappedEvent) {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.update.ReceiveStream StreamMappedEvent occured: " + evt.toString() + "\n");

				if (stream != null && stream.getDataSource() != null) {
					
					DataSource ds = stream.getDataSource();
					
					// Find out the formats.
					RTPControl ctl = (RTPControl) ds.getControl("javax.media.rtp.RTPControl");
					Format format = ctl != null ? ctl.getFormat() : null;

					Logger.ISHOW_LOGGER.log(Level.INFO,
							"  - The previously unidentified stream ");

					if (ctl != null){

						Logger.ISHOW_LOGGER.log(Level.INFO,
								"      " + format);
						
						// The record status is updated only for the local client's own session.
						if (clientGui.getLocalClientName().equals(clientName)) {
							
							updateClientRecordStatus (format);

						} // END if (clientGui.getLocalClientName().equals(clientName))
						
					} // END if (ctl != null)

					Logger.ISHOW_LOGGER.log(Level.INFO,
						"Data source = " + stream.getDataSource());
					
					String participantName = participant.getCNAME();

					Logger.ISHOW_LOGGER.log(Level.INFO,
						"      had now been identified as sent by: " + participantName);
					
				} // END if (stream != null && stream.getDataSource() != null)

			} else if (evt instanceof ByeEvent) {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.update.ReceiveStream ByeEvent occured: " + evt.toString() + "\n");
				
				if (clientGui.getRtpExport().isExporting()) {
					
					clientGui.setReceivedAudio(false);
					clientGui.setReceivedVideo(false);
					
				} // END if (rtpExport.isExporting()) {

				synchronized (playerWindowsSync) {
					
					previousPlayerWindow = find(id);
					
					Logger.ISHOW_LOGGER.log(Level.INFO,
							"Searched for PREVIOUS PLAYER WINDOW and FOUND it's value = " + previousPlayerWindow + ".");
					
				}  // END synchronized (playerWindowsSync)
				
				// A Bye of a stream its window no longer holds ends nothing: the stream that
				// replaced it (a clip for the microphone, or the microphone again) came first.
				// A missing window, or one already marked by waitForNewMedia, means the session is
				// over. In that case the managers, the partner target and the port info are
				// released instead of waiting again.
				if (previousPlayerWindow != null && stream != null && stream != previousPlayerWindow.audioStream
						&& stream != previousPlayerWindow.videoStream) {

					Logger.ISHOW_LOGGER.log(Level.INFO, "Bye of a replaced stream from " + clientName);

				} else if (previousPlayerWindow == null || previousPlayerWindow.isReceivedByeEvent()) {

					Logger.ISHOW_LOGGER.log(Level.INFO, 
							"Skip waiting for new media... from " + clientName);
					
					releaseResources (sessionRTPManagers, clientName, id);
					
				} else if (!previousPlayerWindow.isManuallyClosedWindow()) {
					
					DataSource ds = null;
					
					if (stream != null) {
						
						ds = stream.getDataSource();
						
					} // END if
					
					RTPControl ctl = null;
					
					if (ds != null) {
						
						ctl = (RTPControl) ds.getControl("javax.media.rtp.RTPControl");
						
					} // END if
					
					// A window the user closed by hand gets no wait. The media type in the message
					// comes from the stream's RTPControl and falls back to "Media" when the
					// stream, its data source or the control is null.
					waitForNewMedia( ctl != null ?
							(ctl.getFormat() instanceof VideoFormat?"Video":"Audio"):
							"Media" );
						
					
				} // END if (previousPlayerWindow != null && previousPlayerWindow.isReceivedByeEvent()) {
				
			} else if (evt instanceof InactiveReceiveStreamEvent) {

				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.update.ReceiveStream InactiveReceiveStreamEvent occured: " + evt.toString() + "\n");
				
			} else  if (evt instanceof ActiveReceiveStreamEvent) {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.update.ReceiveStream ActiveReceiveStreamEvent occured: " + evt.toString() + "\n");
				
			} else {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.update.ReceiveStream Unknown ReceiveStreamEvent occured: " + evt.toString() + "\n");
				
			} // END if (evt instanceof RemotePayloadChangeEvent) ... 

		}  // END public synchronized void update(ReceiveStreamEvent evt)

		public synchronized void controllerUpdate(ControllerEvent ce) {

			// Every controller registered with this listener is treated as a Player.
			Player p = (Player) ce.getSourceController();
			
			if (p == null)	{
				
				return;
				
			}
			// The visual component of a JMF player is only available once it is realized, so the
			// window is set up here.
			if (ce instanceof RealizeCompleteEvent)	{

				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.controllerUpdate.Controller RealizeCompleteEvent occured: " + ce.toString() + "\n");
				
				synchronized (playerWindowsSync) {
					
					PlayerWindow pw = find(p);
					
					if (pw == null) {
						
						Logger.ISHOW_LOGGER.log(Level.INFO,
							"Internal error!");
						
					} else {
						
						if (pw.videoPlayer == p) {
							pw.initializeVideoPlayer();
							pw.autoPosition ();

						} else if (pw.audioPlayer == p) {
							pw.initializeAudioPlayer();
						} // END if

					} // END if
					
					// The player is started even when no window holds it.
					p.start();
					
				} // END synchronized (playerWindowsSync)

			} else if (ce instanceof DurationUpdateEvent) {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.controllerUpdate.Controller DurationUpdateEvent occured: " + ce.toString() + "\n");
				
				Time t = ((DurationUpdateEvent) ce).getDuration();
				
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Time = " + t.getSeconds());
				
			} else if (ce instanceof EndOfMediaEvent) {

				// EndOfMediaEvent is a StopEvent. Because it is matched first, the end of media is
				// only logged and never reaches the isDone check in the StopEvent branch.
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller EndOfMediaEvent occured: " + ce.toString() + "\n");

			} else if (ce instanceof PrefetchCompleteEvent) {

				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller PrefetchCompleteEvent occured: " + ce.toString() + "\n");
				
				synchronized (playerWindowsSync) {
					PlayerWindow pw = find (p);
					
					if (pw == null) {
						
						Logger.ISHOW_LOGGER.log(Level.INFO,
							"Internal error!");
						
					} else {
						if (pw.audioPlayer == p) {
							GainControl gainControl = 
								(GainControl) p.getControl("javax.media.GainControl");
							pw.gain = gainControl;
							
							// A level of 10 maps to a gain of 10 / 10 = 1.0, the slider's maximum,
							// not its initial 5. setGain does nothing if the player had no
							// GainControl.
							pw.setGain(PlayerWindow.VL_MAX);
							
							if (gainControl == null) {
								Logger.ISHOW_LOGGER.log(Level.INFO,
									"players GainControl was null");
							} // END if (gainControl == null) 
							pw.speakersVolumeLevel.setVisible(true);
						} // END if
					} // END if

				} // END synchronized (playerWindowsSync)

			} else if (ce instanceof  ControllerErrorEvent) {
				// ControllerErrorEvent and its subclasses extend ControllerClosedEvent. Matching
				// them here means a close caused by an error is only logged and never starts the
				// wait for new media below.
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.controllerUpdate.Controller ControllerErrorEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof StopEvent) {
				
				// Every StopEvent subclass not matched above lands here, such as a stop by request
				// or a deallocation. The conference stops only when no player windows remain.
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.controllerUpdate.Contoller StopEvent occured: " + ce.toString() + "\n");
				
				if (isDone()) {					
					clientGui.conference("stop", null);
				} // END if
			} else if (ce instanceof StartEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller StartEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof ControllerClosedEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.controllerUpdate.Controller ControllerClosedEvent occured: " + ce.toString() + "\n");
				
				if (clientGui.getRtpExport().isExporting()) {
					
					clientGui.setReceivedAudio(false);
					clientGui.setReceivedVideo(false);
				
				} // END if (rtpExport.isExporting()) {
				
				synchronized (playerWindowsSync) {
					
					previousPlayerWindow = find(id);
					
				} // END synchronized (playerWindowsSync)
					
				// This mirrors the ByeEvent path: only an open window that got no Bye and was not
				// closed by hand waits for new media. The type is read from the player's own
				// RTPControl, or "Media" if it has none.
				if (previousPlayerWindow != null && 
					!previousPlayerWindow.isReceivedByeEvent() && 
					!previousPlayerWindow.isManuallyClosedWindow ()) {
					
					RTPControl ctl = (RTPControl) p.getControl("javax.media.rtp.RTPControl");
					
					waitForNewMedia( ctl != null ?
							(ctl.getFormat() instanceof VideoFormat?"Video":"Audio"):
							"Media" );
					
				} // END if (previousPlayerWindow != null && previousPlayerWindow.isReceivedByeEvent()) {
				
			} else if (ce instanceof AudioDeviceUnavailableEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.controllerUpdate.Controller AudioDeviceUnavailableEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof CachingControlEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.controllerUpdate.Controller CachingControlEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof ConfigureCompleteEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller ConfigureCompleteEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof ConnectionErrorEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.controllerUpdate.Controller ConnectionErrorEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof DataLostErrorEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.controllerUpdate.Controller DataLostErrorEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof DataStarvedEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller DataStarvedEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof DeallocateEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller DeallocateEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof InternalErrorEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller InternalErrorEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof MediaTimeSetEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller MediaTimeSetEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof RateChangeEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller RateChangeEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof ResourceUnavailableEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller ResourceUnavailableEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof RestartingEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller RestartingEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof SizeChangeEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller SizeChangeEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof StopAtTimeEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller StopAtTimeEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof StopByRequestEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller StopByRequestEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof StopTimeChangeEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller StopTimeChangeEvent occured: " + ce.toString() + "\n");
			} else if (ce instanceof TransitionEvent) {
				Logger.ISHOW_LOGGER.log(Level.INFO,
						"Receive.controllerUpdate.Controller TransitionEvent occured: " + ce.toString() + "\n");
			} else {
				Logger.ISHOW_LOGGER.log(Level.INFO,
					"Receive.controllerUpdate.Controller Unknown ControllerEvent ocurred " + ce.toString() + "\n");
			} // END if
		} // END controllerUpdate ()
		
		/**
		 * Callers invoke this only after finding a non-null previousPlayerWindow. Setting its bye
		 * flag makes a later ByeEvent or ControllerClosedEvent for the same window release
		 * resources instead of starting a second wait.
		 */
		private void waitForNewMedia (final String mediaType) {
			
			synchronized (playerWindowsSync) {
				
				previousPlayerWindow.setReceivedByeEvent(true);}
				
				// The flag is reset for the whole session so that the next NewReceiveStreamEvent
				// on any of its managers ends the wait. It is reset even when no waiting thread is
				// started below.
				synchronized (dataReceived) {
					
					// Reset data received for this client
					dataReceived.dataReceived = false;
					
				}
				
				// The timed wait runs only for a remote partner while the GUI asks to wait for
				// partner media. Otherwise nothing closes the window on timeout.
				if (clientName != null &&
					!clientName.equalsIgnoreCase(clientGui.getLocalClientName()) &&
					clientGui.isWaitForMediaFromConferencePartner()) {
					
				Thread wait = new Thread () {
										
					public void run () {
						
						long startWaitTime = System.currentTimeMillis();
						
						synchronized (dataReceived) {
							
							clientGui.notifyUser(clientName + " stopped sending " + mediaType + "." +
									 " Waiting for new " + mediaType + " from " + clientName + "...\n");
							
							while (!dataReceived.dataReceived 
									&& (System.currentTimeMillis() - startWaitTime < MAX_WAIT)) {
								try {
									
									toggleMediaGuiControls(false);
									dataReceived.wait(1000);
									
									Logger.ISHOW_LOGGER.log(Level.INFO, "WAITING FOR NEW MEDIA from " + clientName + "...\n");
									
								} catch (InterruptedException e) {

									Logger.logStackTrace(e.getStackTrace());
								} // END try { ... } catch (InterruptedException e) { ... }
								
							} // END while (!dataReceived)
								
							// After 30 seconds without a new stream, only the window recorded by
							// the last Bye or close lookup is closed. The whole conference stops
							// only if that left no windows.
							if (!dataReceived.dataReceived) {
								
								clientGui.notifyUser("Did not receive new " + mediaType + 
										" from " + clientName + ". Closed connection...\n");
								
								// Just close this stream
								finalClosePlayerWindow ();
								
								// And destroy the entire conference
								if (playerWindows.size() == 0) {
									
									clientGui.conference("stop", null);
									
								} // END if	
								
							} else { // IF Received Data															
									
									Logger.ISHOW_LOGGER.log(Level.INFO, 
											"RECEIVED NEW MEDIA........\n");
							
							} // END if (!dataReceived) 
									
							// GUI media controls are re-enabled after the wait whatever its
							// outcome.
							toggleMediaGuiControls(true);
									
						} // END synchronized (dataReceived)
						
					} // END public void run ()
					
				}; // END Thread wait = new Thread ()
				
				wait.start ();
				
			} // END if (clientName != null ...
			
		} // END waitForNewMedia ()
			
		/**
		 * Closes the window found by the last Bye or close lookup, if any.
		 */
		private void finalClosePlayerWindow () {
			
			synchronized (playerWindowsSync) {		
				
				if (previousPlayerWindow != null) {
					// Make sure the Player Window gets closed
					previousPlayerWindow.finalClose ();
				}
			} // END synchronized (playerWindowsSync)
			
		} // END private void finalClosePlayerWindow ()
		
	} // END class RTPManagerListenerContainer
	
	
	public List<RTPSocketAdapter> getRtpSocketAdapters() {
		return rtpSocketAdapters;
	}

	public void setRtpSocketAdapters(List<RTPSocketAdapter> rtpSocketAdapters) {
		this.rtpSocketAdapters = rtpSocketAdapters;
	}

	/**
	 * True once no player windows remain. This is what decides whether the conference is stopped.
	 */
	public boolean isDone() {
		boolean value = false;
		synchronized (playerWindowsSync) {
			value = playerWindows.size() == 0;
		} // END synchronized (playerWindowsSync)
		return value;
	}// END isDone
	
	/**
	 * Closes every player window and every socket adapter of all sessions. The RTP managers are
	 * left to closeRTPManagers.
	 */
	public void close() {
		closePlayers();
		closePlayers();
		if (rtpSocketAdapters != null) {
			for (RTPSocketAdapter rtpSocketAdapter : rtpSocketAdapters) {
				if (rtpSocketAdapter != null) {
					rtpSocketAdapter.close (); 
				} // END if
			} // END for
		} // END if
	}// END close

	public void closeRTPManagers (List<RTPManager> mgrs) {
		for (int i = 0; i < mgrs.size(); i++) {
			RTPManager rtpManager = mgrs.get(i);
			closeRTPManager (rtpManager);
		} // END for
	} // END closeRTPManagers ()
	
	/**
	 * Targets are removed before the manager is disposed.
	 */
	public void closeRTPManager (RTPManager rtpManager) {
		if (rtpManager != null) {
			rtpManager.removeTargets("Closing session from Receive");
			if (rtpManager != null) {
				rtpManager.dispose();
				rtpManager = null;
			} // END if
		}// END if
	} // END closeRTPManager ()
	
	public void closePlayers() {
		
		Logger.ISHOW_LOGGER.log(Level.INFO, "Closing All "+ playerWindows.size() +" player windows...\n");
		synchronized (playerWindowsSync){
			for (int i = 0; i < playerWindows.size(); i++) {
				System.out.println("Player window: " + playerWindows.elementAt(i).getClientName());
			} // END for
			for (int i = 0; i < playerWindows.size(); i++) {
				try {
					System.out.println("Closing playerwindow for: " + playerWindows.get(i).getClientName());
					
					playerWindows.elementAt(i).finalClose();
					
				} catch (Exception e) {
					
					Logger.logStackTrace(e.getStackTrace());
				} // END try { ... } catch (Exception e) { ... }
				
			} // END for
		} // END synchronized (playerWindowsSync)
		Logger.ISHOW_LOGGER.log(Level.INFO, "Closed all player windows...\n");
	}// END closePlayers ()
	
	public void finalClosePlayerWindowByConferencePartnerName (String conferencePartnerName) {
		
		PlayerWindow pw = findByUsername (conferencePartnerName);
		if (pw != null) {
			pw.finalClose ();
		} // END if (pw != null)
		
	} // END finalClosePlayerWindowByConferencePartnerName ()
	
	/**
	 * Closes and removes the window of the given stream without releasing its managers or port
	 * info.
	 */
	public void closeStreamAndPrintClosingMessage (ReceiveStream strm, String closingMessage) {
		
		Logger.ISHOW_LOGGER.log(Level.INFO, "Closing player window");
		
		synchronized (playerWindowsSync){
			PlayerWindow pw = find(strm);
			if (pw != null) {
				clientGui.notifyUser(closingMessage + "...\n");
				pw.close();
				playerWindows.removeElement(pw);
			} // END if
		} // END synchronized (playerWindowsSync)
	}// END closeStreamAndPrintClosingMessage ()
	
	/**
	 * The user is notified before the window is closed and removed, all under the window lock.
	 */
	public void closePlayerWindowAndPrintClosingMessage (PlayerWindow pw, String closingMessage) {
		
		if (pw != null) {
			
			synchronized (playerWindowsSync) {
				
				sendTransmissionStopMessageToClient (pw, closingMessage);
				pw.close();
				playerWindows.removeElement(pw);
				
			} // END synchronized (playerWindowsSync)
			
		} // END if (pw != null)
		
	}// END closePlayerWindowAndPrintClosingMessage ()
	
	public void sendTransmissionStopMessageToClient (PlayerWindow pw, String closingMessage) {
		
		if (clientGui != null){
			clientGui.notifyUser(closingMessage + "...\n");
		} // END if
		else { // else
			Logger.ISHOW_LOGGER.log(Level.INFO, "ClientGui has a null value at this point");
		}// END if (clientGui != null)
		
	}// END sendTransmissionStopMessageToClient ()
	
	/**
	 * Matches the client name ignoring case and returns the first match.
	 */
	public PlayerWindow findByUsername (String username){
		synchronized (playerWindowsSync){
			for (int i = 0; i < playerWindows.size(); i++) {
				
				PlayerWindow pw = playerWindows.elementAt(i);
				if (pw.clientName.equalsIgnoreCase(username))
					return pw;

			} // END for
			
		} // END synchronized (playerWindows)
		
		return null; // Did not find it
		
	} // END findByUsername ()
	
	/**
	 * Matches the video or audio player by identity.
	 */
	PlayerWindow find(Player p) {
		synchronized (playerWindowsSync){
			for (int i = 0; i < playerWindows.size(); i++) {
				PlayerWindow pw = playerWindows.elementAt(i);
				if (pw.videoPlayer == p || pw.audioPlayer == p)
					return pw;
			} // END for
		} // END synchronized (playerWindowsSync)
		return null;
	}// END find

	PlayerWindow find(String id) {
		Logger.ISHOW_LOGGER.log(Level.INFO, "Searching for player window with id " + id);
		synchronized (playerWindowsSync){
			for (int i = 0; i < playerWindows.size(); i++) {
				
				PlayerWindow pw = playerWindows.elementAt(i);
				Logger.ISHOW_LOGGER.log(Level.INFO, "Comparing player window id " + pw.id);
				if (pw.id.equals(id)) {
					Logger.ISHOW_LOGGER.log(Level.INFO, "Found player window with id " + pw.id);
					return pw;
				} // END if

			} // END for
			
		} // END synchronized (playerWindows)
		Logger.ISHOW_LOGGER.log(Level.INFO, "Did not find player window with id " + id);
		return null; // Did not find it
	}// END find

	/**
	 * Matches the video or audio stream by identity.
	 */
	PlayerWindow find(ReceiveStream strm) {
		synchronized (playerWindowsSync){
			for (int i = 0; i < playerWindows.size(); i++) {
				PlayerWindow pw = playerWindows.elementAt(i);
				if (pw.videoStream == strm || pw.audioStream == strm) {
					return pw;
				}// END if

			} // END for
		} // END synchronized (playerWindows)
		return null;
	}// END find
	
	/**
	 * Stops the players but keeps them and their windows, so resume can start them again.
	 */
	public void pause() {
		synchronized (playerWindowsSync){		
			for (int i = 0; i < playerWindows.size(); i++) {
				PlayerWindow pw = playerWindows.elementAt(i);
				if (pw.videoPlayer != null) {
					pw.videoPlayer.stop();
				}
				if (pw.audioPlayer != null) {
					pw.audioPlayer.stop();
				}
			} // END for
		} // END synchronized (playerWindowsSync)
	}// END pause
	
	public void resume() {
		synchronized (playerWindowsSync){				
			for (int i = 0; i < playerWindows.size(); i++) {
				PlayerWindow pw = playerWindows.elementAt(i);
				if (pw.videoPlayer != null) {
					pw.videoPlayer.start();
				}
				if (pw.audioPlayer != null) {
					pw.audioPlayer.start();
				}
			} // END for
		} // END synchronized (playerWindowsSync)
	}// END resume
	
	/**
	 * Must hold clientGui.recordSync. A media type counts only while the GUI is waiting for it.
	 */
	public void updateClientRecordStatus (Format mediaFormat) {
		
		// Record the received media type and notify the thread waiting on recordSync
		Logger.ISHOW_LOGGER.log(Level.INFO, "Receive Getting the lock to recordSync...\n");
		
		synchronized (clientGui.recordSync) {
			
			Logger.ISHOW_LOGGER.log(Level.INFO, "Receive Got the lock to recordSync...\n");
			
			if (clientGui.waitForAudio && mediaFormat instanceof AudioFormat) {
				clientGui.setReceivedAudio(true);			
			} else if (clientGui.waitForVideo && mediaFormat instanceof VideoFormat) {
				clientGui.setReceivedVideo(true);			
			} // END if	
			
			// Ready means every received flag equals its wait flag. For example, with waitForAudio
			// true and waitForVideo false, recording is ready once audio arrives. A single waiter
			// is notified on every call, ready or not.
			if (clientGui.waitForAudio == clientGui.isReceivedAudio() &&
					clientGui.waitForVideo == clientGui.isReceivedVideo()) {
				clientGui.readyToRecord = true;
				
			} // END if
			
			// Notify the lock
			clientGui.recordSync.notify();
			
		} // END synchronized (recordSync)
		
	} // END updateClientRecordStatus ()
	
	
	/**
	 * A mutable flag shared by one session's waiting thread and its listeners. It is always read
	 * and written under its own monitor.
	 */
	class DataReceived  {
		public boolean dataReceived = false;
	}
	
	class SessionLabel {
		public String addr = null;
		public int port;
		public int ttl = 1;

		/**
		 * Parses "addr/port/ttl" using File.separatorChar as separator, so the separator is "/" on
		 * Unix and "\" on Windows. For example "host/22224/3" gives addr "host", port 22224 and
		 * ttl 3. Anything after a third separator is ignored.
		 */
		SessionLabel(String session) throws IllegalArgumentException {

			int off;
			String portStr = null;
			String ttlStr = null;

			if (session != null && session.length() > 0) {
				// Leading separators are stripped, but at least one character is always kept.
				while (session.length() > 1 && session.charAt(0) == File.separatorChar) {
					session = session.substring(1);
				} // END while

				// Now see if there's a addr specified.
				off = session.indexOf(File.separatorChar);
				if (off == -1) {
					if (!session.equals("")) {
						addr = session;
					} // END if
				}// END if (off == -1)
				else {
					addr = session.substring(0, off);
					session = session.substring(off + 1);
					// Now see if there's a port specified
					off = session.indexOf(File.separatorChar);
					if (off == -1) {
						if (!session.equals("")) {
							portStr = session;
						} // END if
					}// END if (off == -1)
					else {
						portStr = session.substring(0, off);
						session = session.substring(off + 1);
						// Now see if there's a ttl specified
						off = session.indexOf(File.separatorChar);
						if (off == -1) {
							if (!session.equals("")) {
								ttlStr = session;
							} // END if
						}// END if (off == -1)
						else {
							ttlStr = session.substring(0, off);
						} // END if 
					}// END
				}// END

			}// END if (session != null && session.length() > 0)

			// An address is required. Empty or null input throws.
			if (addr == null) {
				throw new IllegalArgumentException();
			}

			// A port is required. A missing, empty or non-numeric port throws
			// IllegalArgumentException, but the port's range is not checked.
			if (portStr != null) {
				try {
					Integer integer = Integer.valueOf(portStr);
					if (integer != null) {
						port = integer.intValue();
					} // END if
				} catch (Throwable t) {
					throw new IllegalArgumentException();
				} // END try { ... } catch (Throwable t) { ... }
			}// END if (portStr != null)
			else {
				throw new IllegalArgumentException();
			}// END if (portStr != null) ... else

			// The ttl is optional and stays 1 when absent. A non-numeric ttl throws.
			if (ttlStr != null) {
				try {
					Integer integer = Integer.valueOf(ttlStr);
					if (integer != null) {
						ttl = integer.intValue();
					} // END if
				} catch (Throwable t) {
					throw new IllegalArgumentException();
				} // END try { ... } catch (Throwable t) { ... }
			}// END if (ttlStr != null) 
		}// END SessionLabel()

		/**
		 * For example, addr "host" and port 22224 give "host:22224".
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder ();
			sb.append(addr).append(":").append(port);
			return sb.toString();
		}// END toString ()
	} // END SessionLabel()
	
	/**
	 * Records a session's video and audio through JMF data sources. It reacts to no controller
	 * events.
	 */
	class Recorder implements ControllerListener {
		
		private DataSource videoDataSource = null;
		private DataSource audioDataSource = null;

		@Override
		public void controllerUpdate(ControllerEvent ce) {
			boolean endOfMedia = ce instanceof EndOfMediaEvent;

		} // END controllerUpdate ()
		
		/**
		 * With both sources, clones of each are merged and written to test1.mpeg under SHOWS_PATH
		 * for 10 seconds, and the merge of the two originals is returned. With only one source,
		 * that source is returned unmerged; with none, null.
		 */
		private DataSource mergeDataSourcesAndRecordToDataSink () {
			
			DataSource mergedDataSource = null;
			
			if (videoDataSource != null && audioDataSource != null) {
					
				    // Create cloneable data-sources out of the two input data-sources.
				    try {
				    	
				    DataSource cloneableVDts = Manager.createCloneableDataSource(videoDataSource);
				    DataSource cloneableADts = Manager.createCloneableDataSource(audioDataSource);
				    DataSource vdts = ((SourceCloneable)cloneableVDts).createClone();
				    DataSource adts = ((SourceCloneable)cloneableADts).createClone();

				    // Create a merging data-source out of the two data-sources
				    DataSource mergedDts = 
				    	Manager.createMergingDataSource(new DataSource[]{vdts, adts}); 

				    mergedDts.connect();
				    mergedDts.start(); 

			        // Create a datasink for the merged data-source and
			        // connect it to a file data-sink. 
			        DataSink dataSink = Manager.createDataSink(mergedDts, new MediaLocator (
			        		"file:" + ClientGui.SHOWS_PATH + File.separatorChar +  "test1.mpeg"));
			        dataSink.open();
			        dataSink.start(); 
			
			        // Record for 10 seconds.
			        try {
			            System.out.println("Start recording for 10 seconds");
			            
			            // This blocks the calling thread for 10 seconds, which is why record runs
			            // it on its own thread.
			            Thread.sleep(10000);
			            System.out.println("Stop recording");
			        } catch (InterruptedException e) {
		                e.printStackTrace();
			        }  
			        // The file is complete only once the sink closes.
			        dataSink.stop();
			        dataSink.close();
			        mergedDts.stop();
						 
				    // Create a merging data-source out of the two data-sources
				    mergedDataSource = 
				    	Manager.createMergingDataSource(new DataSource[]{ videoDataSource, audioDataSource }); 


			        
					} catch (IncompatibleSourceException e) {
						e.printStackTrace();
					} catch (NoDataSinkException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				
			} else if (videoDataSource != null) {
				mergedDataSource = videoDataSource;				
			} else if (audioDataSource != null) {
				mergedDataSource = audioDataSource;				
			} // END if
			
			return mergedDataSource;
			
		}// END mergeDataSourcesAndRecordToDataSink
		
		/**
		 * The merged data source returned by the worker thread is discarded.
		 */
		public void record () {
			// Start recording in a new thread
			Thread recordThread = new Thread () {
				
				public void run () {
					mergeDataSourcesAndRecordToDataSink ();
					
				} // END run ()
				
			}; // END Thread recordThread = new Thread ()
			
			recordThread.start ();
			
		} // END record ()	
		
		public DataSource getVideoDataSource() {
			return videoDataSource;
		}

		public void setVideoDataSource(DataSource videoDataSource) {
			this.videoDataSource = videoDataSource;
		}

		public DataSource getAudioDataSource() {
			return audioDataSource;
		}

		public void setAudioDataSource(DataSource audioDataSource) {
			this.audioDataSource = audioDataSource;
		}
		
	} // END class Recorder ()

	/**
	 * Holds at most one video and one audio player and stream for one session id. The recorder is
	 * handed each stream's data source as it arrives.
	 */
	public class PlayerWindow implements ChangeListener {

		Player videoPlayer;
		Player audioPlayer;

		ReceiveStream videoStream;
		ReceiveStream audioStream;

		String id;

		Dimension videoDimension;
		Dimension audioDimension;

		Component vc;				// The video component
		Component vcc;				// The video component "control panel"
		GainControl gain = null;	// The GainControl for the Audio Player

		/**
		 * The slider runs from 0 to 10 and setGain divides by 10. The initial 5 matches gainLevel
		 * 0.5.
		 */
		static final int VL_MIN = 0;				// Min level for the volume control
		static final int VL_MAX = 10;				// Max level for the volume control
		static final int VL_INIT = 5;				// Initial level for the volume control
		int relativespeakersVolumeLevel = VL_INIT;
		float gainLevel = 0.5f;
		
		JSlider speakersVolumeLevel = new JSlider(JSlider.HORIZONTAL, VL_MIN, VL_MAX, VL_INIT);
					
		int previousPlayerWindowsCount = 0;
		
		JLabel infoLabel = null;
		
		String url = null;
		
		boolean receivedMediaInfo = false;
		
		String clientName = null;
		
		String windowClosingClient = null;
		
		List<RTPManager> sessionRTPManagers = null;
		
		RTPManagerListenerContainer rtpManagerListenerContainer = null;
		
		boolean receivedAudio = false;
		
		boolean receivedVideo = false;
		
		/**
		 * Set when the window starts waiting for new media. A later Bye or close then releases
		 * resources instead of waiting again.
		 */
		boolean receivedByeEvent = false;
		
		JLabel linkLabel = new JLabel ("Click Here!");
		
		/**
		 * Manually closed windows do not wait for new media and skip close unless they are the
		 * local user's only window.
		 */
		private boolean manuallyClosedWindow = false;
		
		private Recorder recorder = new Recorder ();
		
		boolean autoPositioned = false;
		
		PlayerWindow (RTPManagerListenerContainer rtpManagerListenerContainer, 
				List<RTPManager> sessionRTPManagers,
				String clientName,
				String id, int previousPlayerWindowsCount) {

			Logger.ISHOW_LOGGER.log(Level.INFO, "Created new player window...\n");
			
			this.rtpManagerListenerContainer = rtpManagerListenerContainer;
			this.sessionRTPManagers = sessionRTPManagers;
			this.clientName = clientName;
			this.id = id;
			this.previousPlayerWindowsCount = previousPlayerWindowsCount;

		} // END PlayerWindow ()
		
		public boolean isReceivedByeEvent() {
			return receivedByeEvent;
		}

		public void setReceivedByeEvent(boolean receivedByeEvent) {
			this.receivedByeEvent = receivedByeEvent;
		}

		public void addInfoBar () {
			
			// Create the info bar
			infoLabel = new JLabel ();
			// A 352 x 5 bar at the origin. The threshold slider is placed just below it, at y = 5.
			infoLabel.setSize(352, 5);
			infoLabel.setBackground(Color.BLUE);
			infoLabel.setVisible(true);
			infoLabel.setText("Start Live Parodize Slider - '0=Off' '1-100=On' '100=Accurate'");
			infoLabel.setLocation(0,0);			
			
		} // END addInfoBar ()
		
		public void addColorChangePixelThresholdSlider () {
			
			// Create the color change threshold slider
			
			final JSlider slider = new JSlider (JSlider.HORIZONTAL, 0, 100, 0);
			
			
			// The slider runs 0..100, starts at 0 (off), and has labels every 5.
			slider.setMinorTickSpacing(1);
			slider.setMajorTickSpacing(5);
			
			slider.setPaintTicks(true);
			slider.setPaintLabels(true);
			
			slider.setLabelTable(slider.createStandardLabels(5));
			
			slider.addChangeListener( new ChangeListener() {
				
				public void stateChanged (ChangeEvent e) {
					
					MultimediaManager multimediaManager = 
						clientGui.getMultimediaManager();
					
					if (multimediaManager != null && multimediaManager.getTrv() != null) {
						
						ImageFunEffect ife = (ImageFunEffect) multimediaManager.getTrv().getCodecs()[0];
						
						// The slider runs 0..100 and the threshold is that value times 100, so 37
						// gives 3700 and the range is 0..10000.
						System.out.println("Color Changed Pixel Threshold Slider: " + slider.getValue()*100);
						
						ife.setColorChangeThreshold (slider. getValue()*100);
						
						// Zero switches every detection, drawing and face-saving feature off. Any
						// other value switches on only web cam motion detection.
						if (slider.getValue() == 0) {
							
							// Set the Web Cam Browser Radio Buttons
							ife.setDetectWebCamMotion (false);
							ife.setDrawBorderAroundFace(false);
							ife.setDrawWebCamFaceOnTopOfBgMovie(false);
							ife.setDetectWebCamFace (false);
							ife.setDetectWebCamFaceProfile (false);
							ife.setDetectWebCamFacialFeatures (false);
							
							// Set the Live Parodize Sliders
							ife.setDetectBgMovieFace (false);
							ife.setDetectBgMovieFaceProfile (false);
							ife.setColorEdgeDiffToHighlightJustFacialFeatures (false);
							
							ife.setDetectBgMovieFacialFeatures (false);
							
							// Set the Save Face Check boxes
							ife.setSaveBgMovieFace (false);
							ife.setSaveWebCamFace (false);							
							
						} else {
							
							ife.setDetectWebCamMotion(true);
							
						} // END if (slider.getValue() == 0)						

					} // END if (multimediaManager != null && multimediaManager.getTrv() != null)
					
				} // END public void stateChanged (ChangeEvent e)
				
			} ); // END slider.addChangeListener( ...

			slider.setLocation((int)infoLabel.getLocation().getX(), (int)infoLabel.getSize().getHeight());			
			
		} // END addColorChangePixelThresholdSlider ()

		public void autoPosition (){

			synchronized (playerWindowsSync) {
				
				Point previousWindowPoint = null;
				int previousWindowWidth = 0;
				int previousWindowHeight = 0;
				int averageWindowWidth = 352;
				autoPositioned = true;
				
			} // END synchronized (playerWindowsSync)
				
		} // END autoPosition ()
		
		/**
		 * Formats other than audio or video are ignored. An audio stream also enables the start
		 * show-only-face menu item and disables the stop item.
		 */
		public void addStream(ReceiveStream stream, Format format){
			if (format instanceof VideoFormat) {
				Logger.ISHOW_LOGGER.log(Level.INFO,"Added video stream");
				this.videoStream = stream;
				recorder.setVideoDataSource(videoStream.getDataSource());
			} else if (format instanceof AudioFormat) {
				Logger.ISHOW_LOGGER.log(Level.INFO,"Added audio stream");		
				
				clientGui.getMenuItemStartShowOnlyFace().setEnabled(true);
				clientGui.getMenuItemStopShowOnlyFace().setEnabled(false);
				
				this.audioStream = stream;
				recorder.setAudioDataSource(audioStream.getDataSource());
			}// END if (format instanceof VideoFormat) ... else
		} // END addStream ()
		
		/**
		 * Sets the quality on the first QualityControl owned by a Codec that can output JPEG/RTP,
		 * then stops. JMF quality values run from 0.0 to 1.0.
		 */
		void setJPEGQuality(Player p, float val) {
	
			Control cs[] = p.getControls();
			QualityControl qc = null;
			VideoFormat jpegFmt = new VideoFormat(VideoFormat.JPEG_RTP);
	
			// Loop through the controls to find the Quality control for
			// the JPEG encoder.
			for (int i = 0; i < cs.length; i++) {
	
				if (cs[i] instanceof QualityControl && cs[i] instanceof Owned) {
					Object owner = ((Owned) cs[i]).getOwner();
	
					// Check to see if the owner is a Codec.
					// Then check for the output format.
					if (owner instanceof Codec) {
						Format fmts[] = ((Codec) owner).getSupportedOutputFormats(null);
						for (int j = 0; j < fmts.length; j++) {
							if (fmts[j].matches(jpegFmt)) {
								qc = (QualityControl) cs[i];
								qc.setQuality(val);
								Logger.ISHOW_LOGGER.log(Level.INFO,
										"- Set quality to " + val + " on " + qc);
								break;
							}// END if (fmts[j].matches(jpegFmt))
						}// END (j = { 0... fmts.length })
					}// END if (owner instanceof Codec)
	
					if (qc != null) {
						break;
					}// if (qc != null)
	
				}// END if (cs[i] instanceof QualityControl && cs[i] instanceof Owned)
	
			}// END for (i = { 0... cs.length })
		}// END setJPEGQuality()

		/**
		 * Any format that is not video, including null, is treated as audio. The info bar and
		 * threshold slider are added only for the local client's own video.
		 */
		public void addPlayer(Player player, Format format) {
			
			if (format instanceof VideoFormat) {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,"Added video player");
				
				videoPlayer = player;
								
				if (clientGui.getLocalClientName().
						equalsIgnoreCase(getClientName())) {
	
					addInfoBar();
	
					addColorChangePixelThresholdSlider ();
	
				} // END if
			} else {
				
				Logger.ISHOW_LOGGER.log(Level.INFO,"Added audio player");
				audioPlayer = player;
				
				if (clientGui.getLocalClientName().
						equalsIgnoreCase(getClientName())) {
	
					// Polls once a second for up to 10 seconds until PrefetchCompleteEvent has set
					// the gain control.
					final int maxWaitInSeconds = 10;
					
					Thread waitForControl = new Thread () {
						
						int currentWaitInSeconds = 0;
						
						public void run () {
							
							while (gain == null & currentWaitInSeconds < maxWaitInSeconds) {
								
								// Lets give the audio time to initialize its control level
								try {
									Logger.ISHOW_LOGGER.log(Level.INFO,
										"Receive.controllerUpdate.Controller PrefetchCompleteEvent occured: " + 
										" Waiting 1 sec for audio gain control to initialize" + "\n");
									
									Thread.sleep (1000);
									
								} catch (InterruptedException ie) {
									ie.printStackTrace ();
								} // END try { ... } catch (InterruptedException ie) { ... }
								
								currentWaitInSeconds++;
								
							} // END while (gain == null)
							
						} // END public void run ()
						
					}; // END Thread waitForControl = new Thread ()
					
					waitForControl.start ();
								
				} // END if

			} // END if			
	
		} // END addPlayer ()
		
		/**
		 * receivedVideo is set even when the player has no visual component. This stops a second
		 * video stream from joining this window.
		 */
		public void initializeVideoPlayer () {
			
			receivedVideo = true;
			
			String mediaType = null;

			vc = videoPlayer.getVisualComponent();

			if (vc != null) {
					
				videoDimension = vc.getPreferredSize();
				vc.setSize (videoDimension.width, videoDimension.height);
				
				mediaType = "Video";

				if (vc != null) {
					vc.setVisible (true);
				} // END if
				
				clientGui.notifyUser("Receiving " + mediaType + " successfully from " + clientName + "... \n");
				
				if (clientGui.waitForVideo) {
					clientGui.setReceivedVideo(true);
				} // END if
				
			} // END if (vc != null)

		} // END initializeVideoPlayer ()
		
		/**
		 * A video media time above 0 seconds counts as alive. Otherwise the window is alive only
		 * if audio was received.
		 */
		public boolean isAlive() {
			
			boolean isAlive = false;
			
			if (this.videoPlayer != null) {
				double seconds = videoPlayer.getMediaTime ().getSeconds ();
				Logger.ISHOW_LOGGER.log(Level.INFO, "Video media time = " + seconds);
				isAlive = seconds > 0;
			} // END if
			
			if (!isAlive && receivedAudio) {
				isAlive = receivedAudio;
			} // END if
			
			return isAlive;
			
		} // END isAlive ()
		
		/**
		 * Marks audio as taken, sets up the volume slider at 352 x 35 and reports the audio as
		 * received if the GUI is waiting for it.
		 */
		public void initializeAudioPlayer () {
			
			receivedAudio = true;
			
			String mediaType = "Audio";
			
			// Set the options for the Volume Slider
			speakersVolumeLevel.setName(this.clientName);
			speakersVolumeLevel.setToolTipText("Volume");
			
			speakersVolumeLevel.setMajorTickSpacing(10);
			speakersVolumeLevel.setMinorTickSpacing(1);
			
			speakersVolumeLevel.setPaintTicks(true);
			
			speakersVolumeLevel.addChangeListener(this);
			
			speakersVolumeLevel.setVisible(true);
			
			int audioComponentStartHeight = 0;
				
			if (videoDimension != null) {
				
				// Lower the volume slider so that it is right under the video
				audioComponentStartHeight = videoDimension.height;
				
			} // END if
			
			speakersVolumeLevel.setSize(352, 35);
			
			clientGui.notifyUser("Receiving " + mediaType + " successfully from " + clientName + "... \n");
			
			if (clientGui.waitForAudio) {
				clientGui.setReceivedAudio(true);
			} // END if
			
			autoPosition ();
			
		} // END initializeAudioPlayer ()	
		
		public void linkURL (String url) {
			
		} // END linkURL ()
		
		public String getWindowClosingClient() {
			return windowClosingClient;
		}

		public void setWindowClosingClient(String windowClosingClient) {
			this.windowClosingClient = windowClosingClient;
		}

		public boolean isManuallyClosedWindow() {
			return manuallyClosedWindow;
		}

		public void setManuallyClosedWindow(boolean manuallyClosedWindow) {
			this.manuallyClosedWindow = manuallyClosedWindow;
		}

		public JSlider getSpeakersVolumeLevel() {
			return speakersVolumeLevel;
		}

		public void setSpeakersVolumeLevel(JSlider speakersVolumeLevel) {
			this.speakersVolumeLevel = speakersVolumeLevel;
		}
		

		/**
		 * The order matters here. The session's managers, partner target and port info are
		 * released first. The partner is told about the close only if the close did not come from
		 * the partner and this is not the local client's own window. The window then leaves
		 * playerWindows and its players close, so the size check below sees the remaining windows.
		 */
		public void finalClose () {
			
			Logger.ISHOW_LOGGER.log(Level.INFO,"Closing " + clientName + "'s player window...\n");
			
			rtpManagerListenerContainer = null;
			
			releaseResources (sessionRTPManagers, clientName, id);

			// A non-null windowClosingClient means the other side started the close, so no close
			// message goes back.
			if (this.getWindowClosingClient() == null && !clientGui.getLocalClientName().
					equalsIgnoreCase(this.clientName)) {

				clientGui.sendConferenceCloseMessageToConferencePartner (clientName);

			} // END if
			
			// Update the conference partner listeners
			clientGui.removeConferencePartnerName (clientName);
			
			playerWindows.remove(this);
			
			// The players end with the window, else they hold the speakers open.
			closeVideoPlayer ();
			closeAudioPlayer ();
			
			close ();
			
			// The last window closing stops the whole conference.
			if (playerWindows.size() == 0) {				
				
				clientGui.conference("stop", null);	 
				
				closeRTPManagers (sessionRTPManagers);
				
			} // END if (playerWindows.size() == 0)
			
		} // END finalClose ()
		
		public void close() {
			
			if (this.isManuallyClosedWindow()) {

				// A manually closed window is only closed when it is the local user's last window
				if (!(playerWindows.size() == 1 && 
						clientGui.getLocalClientName().equalsIgnoreCase(playerWindows.get(0).getClientName()))) {
				
					return;
					
				} // END if
				
			} // END if
			
			synchronized (playerWindowsSync) {
	
				// Only this window's players: closePlayers would finalClose every window, whose
				// sessions a replaced window's new stream still arrives on.
				closeVideoPlayer ();
				closeAudioPlayer ();
		
			} // END synchronized (playerWindowsSync)
			
		} // END close ()

		/**
		 * Components are hidden before the player is closed. Errors while closing are only logged.
		 */
		public void closeVideoPlayer () {

			if (videoPlayer != null) {

				if (this.vc != null) {
					this.vc.setVisible (false); 
				} // END if
				
				if (this.vcc != null) {
					this.vcc.setVisible (false);
				} // END if

				try {
					videoPlayer.close ();
				} catch (Exception e) {
					Logger.logStackTrace(e.getStackTrace());
				} // END try { ... } catch (Exception e) { ... }
				
			} // END if

		} // END closeVideoPlayer ()

		/**
		 * The gain is cleared first, so later setGain calls do nothing.
		 */
		public void closeAudioPlayer () {

			if (audioPlayer != null) {

				gain = null;

				try 
				{
					audioPlayer.close ();
				} catch (Exception e) {
					
					Logger.logStackTrace(e.getStackTrace());
					
				}
			}

		}

		public void addNotify() {
		} // END addNotify

		/**
		 * Return the preferred size: a fixed video area plus the control panel, if any.
		 * 
		 * @param vc the video component
		 * @param controlComponent the control panel component
		 */
		public Dimension getPreferredSize(Component vc, Component controlComponent) {

			int w = 0, h = 0;
			
			if (vc != null) {
				vc.getPreferredSize();
				
				// The video area is fixed at 320 x 220 whatever the component prefers. With a
				// 30-pixel control panel the result is 320 x 250, and a 100 x 25 panel alone gives
				// 160 x 25 after the minimum width.
				w = 320;
				h = 220;

			}
			if (controlComponent != null) {
				Dimension controlSize = controlComponent.getPreferredSize();
				if (w == 0)
					w = controlSize.width;
				h += controlSize.height;

			} // END if
			if (w < 160)
				w = 160;

			return new Dimension(w, h);

		}// END getPreferredSize()

		public String getClientName() {
			return clientName;
		}

		public void setClientName(String clientName) {
			this.clientName = clientName;
		}

		public void stateChanged(ChangeEvent e) {
			// Set the gain level of the controls
			
			JSlider source = (JSlider)e.getSource();
			
				// Only the final slider value is applied, not the intermediate values while
				// dragging.
				if (!source.getValueIsAdjusting()) {
				    setGain (source.getValue());
				} // END if
			
		} // END stateChanged ()
		
		/**
		 * For example, level 5 gives a gain of 0.5 and level 10 gives 1.0. Nothing happens before
		 * PrefetchCompleteEvent sets the gain control or after the audio player is closed.
		 */
		public void setGain (int relativespeakersVolumeLevel) {
			
			// Adjust the volume by setting the gain of the players gain control
			
				float gainLevel = ((float)relativespeakersVolumeLevel)/10;
				
				if (gain != null) {
					
					gain.setLevel(gainLevel);
					Logger.ISHOW_LOGGER.log(Level.INFO,"set gainLevel = " + gainLevel);				

				} // END if
			
		} // END setGain ()

	} // END PlayerWindow

	/**
	 * Closes the session's managers, removes the partner target and releases the port info by the
	 * session id, in that order.
	 */
	void releaseResources (List<RTPManager> sessionRTPManagers, 
			String clientName,
			String id) {
		
		// Release resources
		closeRTPManagers (sessionRTPManagers);
		
		Logger.ISHOW_LOGGER.log(Level.INFO, 
				"START REMOVING TARGET..........................\n");
		
		clientGui.getMultimediaManager().removeTargetConferencePartner(clientName);
		
		Logger.ISHOW_LOGGER.log(Level.INFO, 
				"END REMOVING TARGET........................\n");
		
		Logger.ISHOW_LOGGER.log(Level.INFO,
				"START RELEASE RECEIVE SESSION PORT INFO........................\n");
		
		sessionPortManager.releaseReceiveSessionPortInfoById(id);
		
		Logger.ISHOW_LOGGER.log(Level.INFO,
				"END RELEASE RECEIVE SESSION PORT INFO..........................\n");
		
	} // END releaseResources ()
		
} // END class Receive
