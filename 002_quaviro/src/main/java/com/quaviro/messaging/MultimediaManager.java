/*
 * Coordinates a client's conference media. It finds an audio capture device through JMF's
 * CaptureDeviceManager, builds Transmitter objects that stream those devices or given clip
 * locators to a partner's session ports, and keeps one lazily created Receive for incoming
 * sessions. Session port bookkeeping goes through a SessionPortManager held in a static field, so
 * every instance shares the one most recently passed in. Starting a device or clip transmit first
 * stops any running transmission, which clears the collected devices and the GUI's acceptor wait
 * list, and then runs device discovery again. Partners have their name and IP bound to their
 * session port info, and the info is registered with the manager, before it is added as a target
 * on the active transmitters.
 */
package com.quaviro.messaging;

import com.quaviro.common.logging.Logger;
import com.quaviro.common.messaging.TrackConfig;
import com.quaviro.common.messaging.TransmitErrorType;
import com.quaviro.ui.ClientGui;

import java.io.File;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.format.AudioFormat;
import javax.media.protocol.DataSource;
import javax.media.protocol.SourceCloneable;
import javax.media.rtp.rtcp.SourceDescription;

/**
 * Holds at most one device transmitter, one clip transmitter and one Receive at a time; the start
 * and stop methods replace these or set them to null.
 */
public class MultimediaManager {
		
	private Thread audioTransmitThread = null;
	
	//Reference to the manager gui window
	private ClientGui clientGui = null;
	
	//The remote client's IP address
	private String clientIPAddress = null;
	
	//Local IP address
	private String myIPAddress = null;
		
	//Transmits video streams
	private Transmitter trv = null;
	
	//Transmits clip streams
	private Transmitter trc = null;
	
	//Reception of streams
	private Receive rc = null;
	
	private boolean debug = true;
	
	/**
	 * Device list from CaptureDeviceManager, fetched on the first initCaptureDevices call and then
	 * reused by later calls in every instance rather than queried again.
	 */
	private static Vector vectorDevices = null; 
	/**
	 * Devices chosen for transmission. initCaptureDevices fills it, adding at most one audio
	 * device per call, with duplicates judged by locator URL path. Stopping the device transmitter
	 * empties it.
	 */
	private Set<CaptureDeviceInfo> captureDeviceInfos = new HashSet<CaptureDeviceInfo>();
	    
	/**
	 * Ports are kept as strings; the record-target methods parse the export ports with
	 * Integer.valueOf, which throws NumberFormatException on a non-numeric value.
	 */
	public static final String AUDIO_PORT = "20444";
	public static final String VIDEO_PORT = "21444";
	public static final String VIDEO_EXPORT_PORT = "44444";
	public static final String AUDIO_EXPORT_PORT = "54444";
	
	public static final String ENTRANCE_AUDIO_CLIP_NAME = "sounds/enter.wav";
	public static final String PHONE_AUDIO_CLIP_NAME = "sounds/phone.wav";
	
	private boolean turnOffJMFWebCamCapture = true;
	
	//Sets the video streaming to JPG_FORMAT
	private boolean useJPG_FORMAT = true;
	
	/**
	 * When true, each new transmitter built here gets setEnableMediaCipherEffect(true).
	 */
	private boolean enableMotionDetectionEffect = false;
	
	private SourceDescription[] sourceDescription = null;
	
	/**
	 * Static, so the constructor and setSessionPortManager replace it for every instance; volatile
	 * makes a new assignment visible to other threads.
	 */
	private static volatile SessionPortManager sessionPortManager = null;
	
	/**
	 * When true, a successful device transmit to a remote partner also opens a receive session on
	 * this machine and adds it as a target.
	 */
	private boolean monitorConference = false;
	
	/**
	 * Overwrites the shared static session port manager, not just this instance's reference.
	 */
	public MultimediaManager(ClientGui clientGui, SessionPortManager sessionPortManager){
		this.clientGui = clientGui;
		MultimediaManager.sessionPortManager = sessionPortManager;
	}
		
	/**
	 * Returns a clone only when ds implements SourceCloneable; otherwise the cast fails, the
	 * exception is printed and null comes back. Null is also returned if createClone throws.
	 */
	public DataSource cloneDataSource(DataSource ds){
		DataSource clonedDataSource = null;
		try {
			SourceCloneable sc = (SourceCloneable) ds;
			clonedDataSource = sc.createClone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return clonedDataSource;
	}
	
	/**
	 * Compares locator URL paths ignoring case and stops at the first match; for example,
	 * "/dev/dsp" and "/DEV/DSP" count as the same device. An entry whose URL is malformed is
	 * printed and skipped, and if cdi's own URL is malformed every comparison fails and the result
	 * is false.
	 */
	public boolean foundCaptureDevicePreviously(Set<CaptureDeviceInfo> cdis, CaptureDeviceInfo cdi){
		boolean found = false;
		for (CaptureDeviceInfo currentCdi : cdis){
			try {
				String currentCdiPath = currentCdi.getLocator().getURL().getPath();
				String cdiPath = cdi.getLocator().getURL().getPath();
				if (currentCdiPath.equalsIgnoreCase(cdiPath)){
					found = true;
					break;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		return found;
	}

	/**
	 * Adds at most one audio device per call: the first listed device with an AudioFormat that is
	 * not already in captureDeviceInfos. It does so only while the GUI audio checkbox is ticked,
	 * and sets the GUI's waitForAudio flag when it adds one.
	 */
	public void initCaptureDevices() {
		// Find a device that supports an audio format
		if (vectorDevices == null)
			vectorDevices = CaptureDeviceManager.getDeviceList(null);

		Logger.ISHOW_LOGGER.log(Level.INFO, "# of audioAndVideoDevices found: "
				+ vectorDevices.size());
		
		boolean audioDeviceInfoAdded = false;
		boolean videoDeviceInfoAdded = false;
		
		for (int i = 0; i < vectorDevices.size(); i++) {

			CaptureDeviceInfo captureDeviceInfo = (CaptureDeviceInfo) vectorDevices
					.elementAt(i);
			Format[] formats = captureDeviceInfo.getFormats();

			// A device can expose several audio formats; the audioDeviceInfoAdded check stops it,
			// or any later device, from being added again after the first match.
			for (int j = 0; j < formats.length; j++) {

				/** Look for Audio Input device */
				if (formats[j] instanceof AudioFormat) {

					// Check if already found and present in set,
					// to avoid adding duplicates
					if (clientGui.getAudioCheckBox().getState() == true){
						if (audioDeviceInfoAdded == false){
							if (foundCaptureDevicePreviously(captureDeviceInfos, captureDeviceInfo) == false){
								captureDeviceInfos.add(captureDeviceInfo);
								audioDeviceInfoAdded = true;
								clientGui.waitForAudio = true;
								System.out.println("capture device info: " + captureDeviceInfo);
							}
						}
					}	
				}
			} // end for-loop through formats
		} // end for-loop through vectorDevices
		
		// The user is told only when audio was requested and no audio device was added during this
		// call.
		if (audioDeviceInfoAdded == false){
			if (clientGui.getAudioCheckBox().getState() == true){
				clientGui.notifyUser("Could not detect a microphone...\n");
			}
		}
		
		if (videoDeviceInfoAdded == false){
			clientGui.getVideoCheckBox().getState();
		}
	}
	
	public boolean isEnableMotionDetectionEffect() {
		return enableMotionDetectionEffect;
	}

	public void setEnableMotionDetectionEffect(boolean enableMotionDetectionEffect) {
		this.enableMotionDetectionEffect = enableMotionDetectionEffect;
	}
	
	public boolean isUseJPG_FORMAT() {
		return useJPG_FORMAT;
	}

	public void setUseJPG_FORMAT(boolean useJPG_FORMAT) {
		this.useJPG_FORMAT = useJPG_FORMAT;
	}	
	
	public boolean isMonitorConference() {
		return monitorConference;
	}

	public void setMonitorConference(boolean monitorConference) {
		this.monitorConference = monitorConference;
	}
	
	public Transmitter getTrv() {
		return trv;
	}

	public void setTrv(Transmitter trv) {
		this.trv = trv;
	}
	
	public Receive getRc() {
		return rc;
	}

	public void setRc(Receive rc) {
		this.rc = rc;
	}
	
	/**
	 * Returns true in every case; when there is no Receive it does nothing.
	 */
	public boolean cleanUpReceiveForClient(String clientName){
		boolean done = true;
		if (rc != null){
			this.rc.finalClosePlayerWindowByConferencePartnerName(clientName);
		}
		return done;
	}
	
	/**
	 * Returns NOERROR without starting anything when conferencing with a thin client, and
	 * AUDIO_AND_VIDEO when no capture device was collected. Otherwise it builds the device
	 * transmitter from every collected locator and the partner's first two ports. The partner info
	 * must therefore hold at least two ports, or the thrown exception is caught and reported as
	 * VIDEO.
	 */
	public TransmitErrorType conferenceStartDeviceTransmit(String myIP,String clientIP, String clientName, SessionPortInfo clientSessionPortInfo){
		
		if (clientGui.isConferencingWithAThinClient() == true)
			return TransmitErrorType.NOERROR;
		
		boolean reinsertClientName; 
		
		// conferenceStopTransmit clears the acceptor wait list, so the code reads first whether
		// clientName was in it and afterwards puts the entry back as true. A failure here is
		// logged and the start goes on.
		try{
			reinsertClientName = clientGui.getAcceptorWaitList().get(clientName) != null;
			this.conferenceStopTransmit();
			if (reinsertClientName == true)
				clientGui.getAcceptorWaitList().put(clientName, true);
		}catch(Exception e){
			Logger.logStackTrace(e.getStackTrace());
		}
		
		TransmitErrorType transmitErrorType = TransmitErrorType.NOERROR;
		
		boolean hasTransmitError = false;
		boolean hasAudioError = false;
		boolean hasVideoError = false;
		
		// Runs discovery again after the stop above, which empties the device set when a device
		// transmitter was running.
		this.initCaptureDevices();

		// Video capture is started by the GUI's webcam stream thread when the video box is ticked;
		// the transmitter below gets only the locators in captureDeviceInfos.
		if (clientName != null){
			
			if (clientGui.getVideoCheckBox().getState() == true)
				clientGui.startWebCamStreamThread(clientName);
			
		}
				
		clientIPAddress = clientIP;
		myIPAddress = myIP;
		
		System.out.println("TransmitInfo:" + "clientIPAddress" + clientIPAddress + ",myIPAddress" + myIP);
		
		Logger.ISHOW_LOGGER.log(Level.INFO, myIPAddress + " = " + clientIPAddress
						);
		
		if (captureDeviceInfos.size() != 0) {
	
			// Generate the video locators.
			MediaLocator[] mediaLocatorsArray = new MediaLocator[captureDeviceInfos.size()];
			
			// A set has no index, so i fills the array in the set's iteration order, which a
			// HashSet does not fix.
			int i = 0;
			for (CaptureDeviceInfo captureDeviceInfo : captureDeviceInfos){
				mediaLocatorsArray[i] = captureDeviceInfo.getLocator();
				Logger.ISHOW_LOGGER.log(Level.INFO, "found media locator " + mediaLocatorsArray[i]);
				i++;
			}			
				
			// Start the video transmission
			try {
				
				trv = new Transmitter(sessionPortManager,myIPAddress,clientIPAddress, clientName, mediaLocatorsArray,
						clientSessionPortInfo.getPorts().get(0), clientSessionPortInfo.getPorts().get(1),this.getSourceDescription(), clientGui);
				
				// These flags are applied only when true; a false value leaves the Transmitter's
				// own setting in place.
				if (this.useJPG_FORMAT == true)
					trv.setUseJPGFormat(true);
				
				if (this.enableMotionDetectionEffect == true)
					trv.setEnableMediaCipherEffect(true);
								
				// start() reports failure by returning a non-null message instead of throwing;
				// both this and a thrown exception end up as a VIDEO error.
				String startError = trv.start();
				
				if (startError != null) {
					hasVideoError = true;
					Logger.ISHOW_LOGGER.log(Level.INFO, "Error realizing capture devices");
				}else{
					
					// Only after a successful start is the partner's info marked BROADCASTER and
					// registered with the session port manager as a target.
					setSessionPortInfoType(clientIP, clientSessionPortInfo);
					this.bindConferencePartnerToTargetSessionPortInfo(clientName, clientIPAddress, clientSessionPortInfo);
					
					// When monitoring is on and the partner is someone other than the local
					// client, a receive session is opened from this machine's own IP under the
					// local name. That session info is then added as a target, so the local stream
					// is also sent here.
					if (clientGui.getLocalClientName().equals(clientName) == false){
						if (this.isMonitorConference() == true){
							SessionPortInfo myReceiveSessionPortInfo = this.conferenceStartReceive(myIP, myIP,clientGui.getLocalClientName(), true);
							clientGui.addConferencePartnerName(clientGui.getLocalClientName());
							setSessionPortInfoType(myIP, myReceiveSessionPortInfo);
							this.addTargetConferencePartner(clientGui.getLocalClientName(), myIP, myReceiveSessionPortInfo);
						}
					}

				}
			
			}catch (Exception e){
				e.printStackTrace();
				hasVideoError = true;
				Logger.ISHOW_LOGGER.log(Level.INFO, "Transmit error" + e);
				Logger.logStackTrace(e.getStackTrace());
			}
			
			// Maps the error flags to a TransmitErrorType; NOERROR remains when no flag is set.
			if (hasAudioError && hasVideoError)
				transmitErrorType = TransmitErrorType.AUDIO_AND_VIDEO;
			else if (hasAudioError)
				transmitErrorType = TransmitErrorType.AUDIO;
			else if (hasVideoError)
				transmitErrorType = TransmitErrorType.VIDEO;
			
			return transmitErrorType;

		} else {

			// No capture device was collected, so both audio and video count as failed.
			return TransmitErrorType.AUDIO_AND_VIDEO;

		}	
		
	}
	
	public SessionPortManager getSessionPortManager(){
		return sessionPortManager;
	}
	
	public void setSessionPortManager(SessionPortManager sessionPortManager){
		MultimediaManager.sessionPortManager = sessionPortManager;
	}
	
	/**
	 * Returns true when an error occurred, not on success. The info is marked BROADCASTER, bound
	 * and registered with the session port manager before it is added to the transmitters. Any
	 * exception is logged and makes the result true.
	 */
	public boolean addTargetConferencePartner(String conferencePartnerName, String IP, SessionPortInfo sessionPortInfo){
		
		Logger.ISHOW_LOGGER.log(Level.INFO, "ADD TARGET CONFERENCE PARTNER...\n");
		clientGui.notifyUser("ADD TARGET CONFERENCE PARTNER...\n");
		
		boolean errorOccurred = false;
		
		try {
			sessionPortInfo.setSessionPortInfoType(SessionPortInfoType.BROADCASTER);
			this.bindConferencePartnerToTargetSessionPortInfo(conferencePartnerName,IP,sessionPortInfo);
			this.addTarget(IP, sessionPortInfo);
			
		} catch (Exception e) {
			errorOccurred = true;
			Logger.logStackTrace(e.getStackTrace());
		}
		
		return errorOccurred;
	}
	
	/**
	 * Stores the partner's name and IP on the info first, then registers it with the session port
	 * manager as a target session.
	 */
	public void bindConferencePartnerToTargetSessionPortInfo(String conferencePartnerName, String IP, SessionPortInfo sessionPortInfo){
		this.bindConferencePartnerNameToTargetSessionPortInfo(sessionPortInfo, conferencePartnerName);
		this.bindConferencePartnerIPToTargetSessionPortInfo(sessionPortInfo, IP);
		sessionPortManager.addTargetSessionPortInfo(sessionPortInfo);
	}
	
	private void bindConferencePartnerNameToTargetSessionPortInfo(SessionPortInfo sessionPortInfo, String conferencePartnerName){
		sessionPortInfo.setUsername(conferencePartnerName);
	}
	
	private void bindConferencePartnerIPToTargetSessionPortInfo(SessionPortInfo sessionPortInfo, String conferencePartnerIP){
		sessionPortInfo.setIp(conferencePartnerIP);
	}
	
	/**
	 * Removes the session from the manager by username first. Transmitter targets are removed only
	 * when a session was found, but the partner name is dropped from the GUI in every case.
	 */
	public void removeTargetConferencePartner(String conferencePartnerName){
		//unbind/remove the target:
		Logger.ISHOW_LOGGER.log(Level.INFO, "Removing target conference partner " + conferencePartnerName);	
		SessionPortInfo sessionPortInfo = sessionPortManager.findAndRemoveTargetSessionPortInfoByUsername(conferencePartnerName);
		if (sessionPortInfo != null){
			// The IP comes from the GUI's lookup for this name, not from the removed session info.
			this.removeTarget(clientGui.getIP(conferencePartnerName), sessionPortInfo);
		}
		
		clientGui.removeConferencePartnerName(conferencePartnerName);
	}
	
	/**
	 * Adds the same info to whichever of the device and clip transmitters exist, marking it
	 * BROADCASTER first; returns true even when neither exists.
	 */
	public boolean addTarget(String targetClientIP, SessionPortInfo sessionPortInfo) {
		
		Logger.ISHOW_LOGGER.log(Level.INFO, "Entered MultimediaManager.addTarget(2)...............");
		
		boolean success = false;
		
		if (trv != null){
			sessionPortInfo.setSessionPortInfoType(SessionPortInfoType.BROADCASTER);
			trv.addTarget(targetClientIP, sessionPortInfo);
		}
		if (trc != null){
			sessionPortInfo.setSessionPortInfoType(SessionPortInfoType.BROADCASTER);
			trc.addTarget(targetClientIP, sessionPortInfo);
		}
		
		success = true;
		
		return success;
		
	}
	
	/**
	 * Removes the target from whichever transmitters exist and returns true even when neither
	 * exists.
	 */
	public boolean removeTarget(String targetClientIP, SessionPortInfo sessionPortInfo){
		
		Logger.ISHOW_LOGGER.log(Level.INFO,"Entered MultimediaManager.removeTarget...");
		
		boolean success = false;
		
		if (trv != null){
			trv.removeTarget(targetClientIP,sessionPortInfo);
		}
			
		if (trc != null){
			trc.removeTarget(targetClientIP,sessionPortInfo);
		}
		
		success = true;
		
		return success;
	}
	
	/**
	 * Builds a new session info aimed at this machine's LAN address and adds it as a target on the
	 * device transmitter only. The info carries the audio export port only when the audio box is
	 * ticked. Address-lookup and port-parse failures are logged, and the method returns true in
	 * every case.
	 */
	public boolean addRecordTarget() {

		boolean success = false;
		
		if (trv != null){
		
			try {
	
				SessionPortInfo sessionPortInfo = new SessionPortInfo();
				
				if (this.clientGui.getAudioCheckBox().getState() == true)
					sessionPortInfo.addPort(Integer.valueOf(AUDIO_EXPORT_PORT));
				
				sessionPortInfo.setSessionPortInfoType(SessionPortInfoType.BROADCASTER);
				
				sessionPortInfo.setUsername(clientGui.getLocalClientName());
				
				sessionPortInfo.setSessionPortInfoType(SessionPortInfoType.BROADCASTER);
				
				String localHostAddress = ClientGui.getLocalHostLANAddress().getHostAddress();
				
				System.out.println("Record target localHostAddress = " + localHostAddress);
				
				this.bindConferencePartnerIPToTargetSessionPortInfo(sessionPortInfo,localHostAddress);
				
				//Note: here, the target is the local host address
				trv.addTarget(localHostAddress,sessionPortInfo);
			
			} catch (NumberFormatException e) {
				Logger.logStackTrace(e.getStackTrace());
			} catch (UnknownHostException e) {
				Logger.logStackTrace(e.getStackTrace());
			}
		}
		
		success = true;
		
		return success;
	}
	
	/**
	 * Rebuilds a session info for the local LAN address and removes it from the device transmitter
	 * only. The info carries the audio export port when the audio box is ticked and the video
	 * export port when the video box is ticked. Returns true in every case.
	 */
	public boolean removeRecordTarget() {

		boolean success = false;
		
		if (trv != null){
		
			try {
	
				SessionPortInfo sessionPortInfo = new SessionPortInfo();
				
				if (this.clientGui.getAudioCheckBox().getState() == true)
					sessionPortInfo.addPort(Integer.valueOf(AUDIO_EXPORT_PORT));
				
				if (this.clientGui.getVideoCheckBox().getState() == true)
					sessionPortInfo.addPort(Integer.valueOf(VIDEO_EXPORT_PORT));
				
				sessionPortInfo.setSessionPortInfoType(SessionPortInfoType.BROADCASTER);
				
				sessionPortInfo.setUsername(clientGui.getLocalClientName());
				
				sessionPortInfo.setSessionPortInfoType(SessionPortInfoType.BROADCASTER);
				
				this.bindConferencePartnerIPToTargetSessionPortInfo(sessionPortInfo, ClientGui.getLocalHostLANAddress().getHostAddress());
				
				//Note: here, the target is the local host address
				trv.removeTarget(ClientGui.getLocalHostLANAddress().getHostAddress(),sessionPortInfo);
			
			} catch (NumberFormatException e) {
				Logger.logStackTrace(e.getStackTrace());
			} catch (UnknownHostException e) {
				Logger.logStackTrace(e.getStackTrace());
			}
		}
		
		success = true;
		
		return success;
	}
	
	
	/**
	 * Skips receive sessions with no username and the local client itself (compared ignoring
	 * case). Targets are removed by username and by the key "username:port" of the recording audio
	 * export port.
	 */
	public boolean removeNonLocalClientRecordTargets() {

		// Returns true in every case; nothing happens when there is no device transmitter.
		boolean success = false;
		
		if (trv != null){
		
			try {
				// A NumberFormatException escaping this loop is logged, and the remaining sessions
				// are not visited.
				for (SessionPortInfo clientSessionPortInfo : this.getSessionPortManager().getReceiveSessionPortInfos()) {
					if (clientSessionPortInfo.getUsername() != null) {
						if (clientGui.getLocalClientName().equalsIgnoreCase(clientSessionPortInfo.getUsername()) == true) {
							// skip, because it's the local client, don't
							// allow it to
							// send to itself
						} else {
							// For a user "ann" whose recording audio export port is 54444 the key
							// is "ann:54444"; the session info argument is null.
							trv.removeTarget(clientSessionPortInfo.getUsername(), clientSessionPortInfo.getUsername() + ":" + clientSessionPortInfo.getRecordingAudioExportPortForUsername(), null);
						}
					}
					
				}				
				
			} catch (NumberFormatException e) {
				Logger.logStackTrace(e.getStackTrace());
			}
		}
		
		success = true;
		
		return success;
	}
	
	public void finalCloseConferencePartnerPlayerWindow(String conferencePartnerName){
		if (rc != null){
			rc.finalClosePlayerWindowByConferencePartnerName(conferencePartnerName);
		}
		
	}
	
	/**
	 * Follows the same stop-then-start sequence as the device transmit, but streams the given clip
	 * locators under the given track config. Thin-client conferences return NOERROR without
	 * starting anything. The partner info again needs at least two ports, and any failure, whether
	 * thrown or returned by start(), is reported as CLIP.
	 */
	public TransmitErrorType conferenceStartClipTransmit(String myIP, String clientIP, String clientName,
			MediaLocator[] clipLocator, 
			TrackConfig transConfig, SessionPortInfo clientSessionPortInfo) {
		
		if (clientGui.isConferencingWithAThinClient() == true)
			return TransmitErrorType.NOERROR;
		
		boolean reinsertClientName; 
		
		try{
			reinsertClientName = clientGui.getAcceptorWaitList().get(clientName) != null;
			this.conferenceStopTransmit();
			if (reinsertClientName == true)
				clientGui.getAcceptorWaitList().put(clientName, true);
		}catch(Exception e){
			Logger.logStackTrace(e.getStackTrace());
		}
		
		TransmitErrorType transmitErrorType = TransmitErrorType.NOERROR;
		
		boolean hasTransmitError = false;
		
		this.initCaptureDevices();

		clientIPAddress = clientIP;
		myIPAddress = myIP;		
			
		try {
		
			trc = new Transmitter(sessionPortManager,myIPAddress, clientIPAddress, clientName, clipLocator, 
					clientSessionPortInfo.getPorts().get(0), clientSessionPortInfo.getPorts().get(1),this.getSourceDescription(), clientGui);
			
			trc.setTransConfig(transConfig);
			
			if (this.useJPG_FORMAT == true)
				trc.setUseJPGFormat(true);
			
			if (this.enableMotionDetectionEffect == true)
				trc.setEnableMediaCipherEffect(true);
			
			String startError = trc.start();
			
			if (startError != null) {
				Logger.ISHOW_LOGGER.log(Level.INFO, "Error realizing clip");
				hasTransmitError = true;
			}else{
				
				// Only a successful start binds the partner and registers the info as a target
				// session; this path has no monitor step.
				setSessionPortInfoType(clientIP, clientSessionPortInfo);
				this.bindConferencePartnerToTargetSessionPortInfo(clientName, clientIPAddress, clientSessionPortInfo);
				
			}

		}catch (Exception e){
			hasTransmitError = true;
			Logger.ISHOW_LOGGER.log(Level.INFO, "Clip transmit error");
			Logger.logStackTrace(e.getStackTrace());
		}
		
		if (hasTransmitError == true)
			transmitErrorType = TransmitErrorType.CLIP;
		
		return transmitErrorType;
	}
	
	/**
	 * Sets the type to BROADCASTER for any clientIP.
	 */
	private void setSessionPortInfoType(String clientIP, SessionPortInfo clientSessionPortInfo){
			clientSessionPortInfo.setSessionPortInfoType(SessionPortInfoType.BROADCASTER);
	}
	
	
	
	/**
	 * Stops and drops each running transmitter. Stopping the device transmitter also empties the
	 * collected devices, so the next start finds them again. Either stop clears the GUI's acceptor
	 * wait list.
	 */
	public void conferenceStopTransmit() {

		if (trv != null) {
			trv.stop();
			this.captureDeviceInfos.clear();
			clientGui.clearAcceptorWaitList();
			trv = null;
		}

		if (trc != null) {
			trc.stop();
			clientGui.clearAcceptorWaitList();
			trc = null;
		}
		
	}

	/**
	 * Reuses the receive session already bound to the name, or else takes the next free one. With
	 * monitor set, the name used for the lookup gets the suffix "Monitor", which keeps a monitor
	 * session apart from the normal one, while addSession still receives the plain name. Returns
	 * null when no session is free or addSession refuses it.
	 */
	public SessionPortInfo conferenceStartReceive(String myIP, String clientIp, String clientName, boolean monitor) {
		
		Logger.ISHOW_LOGGER.log(Level.INFO, "Entered MultimediaManager.conferenceStartReceive()...");
		
		String[] session = new String[2];
		
		String clientNameWhenMonitoringOn = clientName + "Monitor";
		SessionPortInfo sessionPortInfo = sessionPortManager.findReceiveSessionPortInfoByUsername((monitor == true ? clientNameWhenMonitoringOn : clientName));
		
		if (sessionPortInfo == null){
			sessionPortInfo = sessionPortManager.nextAvailableReceiveSessionPortInfo((monitor == true ? clientNameWhenMonitoringOn : clientName));
		}
			
		
		if (sessionPortInfo == null)
			return null;
		
		session[0] = clientIp + File.separatorChar + sessionPortInfo.getPorts().get(0);
		session[1] = clientIp + File.separatorChar + sessionPortInfo.getPorts().get(1);

		// One Receive is created on first use and shared by later sessions until
		// conferenceStopReceive discards it.
		if (rc == null){
			rc = new Receive(clientGui, MultimediaManager.sessionPortManager);
		}
		
		if (rc == null)
			return null;
		
		if (rc.addSession(sessionPortInfo, session, myIP, clientName) == false)
			return null;
		
		Logger.ISHOW_LOGGER.log(Level.INFO, "Left MultimediaManager.conferenceStartReceive()...");
		
		return sessionPortInfo;
	}

	/**
	 * Works like conferenceStartReceive without the monitor naming, but creates the Receive before
	 * looking up a session. A Receive can therefore exist even when null is returned because no
	 * session was free.
	 */
	public SessionPortInfo conferenceAddReceiver(String myIP, String clientIP, String clientName){

		Logger.ISHOW_LOGGER.log(Level.INFO, "Entered MultimediaManager.conferenceAddReceiver()...");
		
		String[] session = new String[2];

		if (rc == null){
			rc = new Receive(clientGui, MultimediaManager.sessionPortManager);
		}
		
		if (rc == null)
			return null;
		
		SessionPortInfo sessionPortInfo = sessionPortManager.findReceiveSessionPortInfoByUsername(clientName);
		
		if (sessionPortInfo == null){
			sessionPortInfo = sessionPortManager.nextAvailableReceiveSessionPortInfo(clientName);
		}

		if (sessionPortInfo == null)
			return null;
		
		session[0] = clientIP + File.separatorChar + sessionPortInfo.getPorts().get(0);
		session[1] = clientIP + File.separatorChar + sessionPortInfo.getPorts().get(1);

		if (rc.addSession(sessionPortInfo, session, myIP, clientName) == false)
			return null;
		
		return sessionPortInfo;
	}
	
	/**
	 * Has no effect when no Receive exists; conferenceResumeReceive behaves the same way.
	 */
	public void conferencePauseReceive() {
		
		if (rc != null){
			rc.pause();
		}
		
	}
	
	public void conferenceResumeReceive() {
		
		if (rc != null){
			rc.resume();
		}
		
	}
	
	/**
	 * Closes and discards the Receive, so the next receive start creates a new one.
	 */
	public void conferenceStopReceive() {
		
		if (rc != null){
			
			rc.close();
		
			rc = null;
			
		}
		
	}

	/**
	 * Pauses whichever transmitters exist; resumeTransmission mirrors this.
	 */
	public void pauseTransmission() {

		if (trv != null)
			trv.pause();

		if (trc != null)
			trc.pause();
		
	}

	public void resumeTransmission() {

		if (trv != null)
			trv.resume();

		if (trc != null)
			trc.resume();
		
	}

	/**
	 * Logs at INFO only while debug is true; it starts true and this class never changes it.
	 */
	public void printDebug(String message){
		if (debug == true)
			Logger.ISHOW_LOGGER.log(Level.INFO, message);
	}
	
	/**
	 * Built on the first call from the GUI's local name and unique IP, then cached. Later calls,
	 * and every Transmitter built here, get the same array even if those GUI values change.
	 */
	public SourceDescription[] getSourceDescription(){
		
		if (this.sourceDescription == null){
		
			//Set up the source description
			this.sourceDescription = new SourceDescription[3];
			//the owner's name
			this.sourceDescription[0] = new SourceDescription(SourceDescription.SOURCE_DESC_CNAME,//SOURCE_DESC_CNAME = 1
	        		clientGui.getLocalClientName(),
	        		1, false); 
			
			//the owner's location, given as the local unique IP
			this.sourceDescription[1] = new SourceDescription(SourceDescription.SOURCE_DESC_LOC,//SOURCE_DESC_LOC = 5;
					clientGui.getLocalUniqueIP(),
					1, false);	
			
			//a note
			this.sourceDescription[2] = new SourceDescription(SourceDescription.SOURCE_DESC_NOTE,//SOURCE_DESC_NOTE  = 7;
					"2",
					1, false);
		
		}
		
		return this.sourceDescription;
	}
		
}
