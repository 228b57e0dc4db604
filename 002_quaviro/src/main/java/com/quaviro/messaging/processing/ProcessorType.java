/*
 * Two processor roles, each printing its readable label in ProcessorCreator's messages.
 */
package com.quaviro.messaging.processing;

public enum ProcessorType {
	TRANSMITTER("Transmitter Processor"),
	RECEIVER("Receiver Processor");

	public String type;
	
	ProcessorType(String type) {
		this.type = type;
	}
	
	public String toString() {
		return type;
	}	
}
