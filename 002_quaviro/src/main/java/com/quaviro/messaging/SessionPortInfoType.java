/*
 * Two session port roles, each printed as its capitalized label.
 */
package com.quaviro.messaging;

public enum SessionPortInfoType {
	
	BROADCASTER ("Broadcaster"),
	RECEIVER ("Receiver");
	
	public final String type;
	
	private SessionPortInfoType (String type) {
		this.type = type;
	}
	
	public String toString() {
		return type;
	}

}
