package com.quaviro.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * The session ports of one client (index 0 audio, index 1 video), whom they are bound to (username,
 * ip) and whether they are claimed. The id is the receive session's id, "name:port0name:port1".
 */
public class SessionPortInfo {

	private List<Integer> ports = new ArrayList<Integer>();
	private String username = null;
	private String ip = null;
	private boolean inUse = false;
	private String id = null;
	private SessionPortInfoType sessionPortInfoType = null;

	public List<Integer> getPorts() {
		return ports;
	}

	public void addPort(Integer port) {
		ports.add(port);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSessionPortInfoType(SessionPortInfoType sessionPortInfoType) {
		this.sessionPortInfoType = sessionPortInfoType;
	}

	/**
	 * The port this username's audio is recorded from (the record target's audio port).
	 */
	public String getRecordingAudioExportPortForUsername() {
		return MultimediaManager.AUDIO_EXPORT_PORT;
	}

	/**
	 * The port this username's video is recorded from (the record target's video port).
	 */
	public String getRecordingVideoExportPortForUsername() {
		return MultimediaManager.VIDEO_EXPORT_PORT;
	}
}
