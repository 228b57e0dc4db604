/*
 * Holds one stream status constant, whose label sits in a public, non-final field.
 */
package com.quaviro.common.messaging;

public enum StreamStatus {
	END_OF_STREAM("End");
	public String status = null;

	StreamStatus(String status) {
		this.status = status;
	}
}
