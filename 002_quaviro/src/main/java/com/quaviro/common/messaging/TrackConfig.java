/*
 * Mutable holder for per-track settings: separate video and audio codec arrays and a JPG-format
 * flag, each reached through its own getter and setter.
 */
package com.quaviro.common.messaging;

import javax.media.Codec;

public class TrackConfig {
	/**
	 * Stays null until set; the getter hands back the stored array reference itself.
	 */
	private Codec[] videoCodecs = null;
	private Codec[] audioCodecs = null;
	private boolean useJPGFormat = false;

	public Codec[] getVideoCodecs() {
		return videoCodecs;
	}

	public void setVideoCodecs(Codec[] videoCodecs) {
		this.videoCodecs = videoCodecs;
	}

	public Codec[] getAudioCodecs() {
		return audioCodecs;
	}

	public void setAudioCodecs(Codec[] audioCodecs) {
		this.audioCodecs = audioCodecs;
	}

	public boolean isUseJPGFormat() {
		return useJPGFormat;
	}

	public void setUseJPGFormat(boolean useJPGFormat) {
		this.useJPGFormat = useJPGFormat;
	}
}
