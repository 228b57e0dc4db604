/*
 * Transmission error kinds (none, audio, video, both, missing clip), each with a readable message
 * in a public field.
 */
package com.quaviro.common.messaging;

public enum TransmitErrorType {
	NOERROR("No Transmission Error"), AUDIO("Audio Transmission Error"), VIDEO(
			"Video Transmission Error"), AUDIO_AND_VIDEO(
			"Audio and Video Transmission Error"), CLIP("No Clip Found Error");

	public String type = null;

	TransmitErrorType(String type) {
		this.type = type;
	}
}
