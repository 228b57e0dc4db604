/*
 * Channel kinds, each holding a short lower-case code ("free" or "ppv") that toString returns.
 */
package com.quaviro.messaging;

public enum ChannelType {
	FREE("free"),
	PAY_PER_VIEW("ppv");

	public String type = null;

    ChannelType(String type) {
        this.type = type;
    }

    @Override
    public String toString(){
        return type;
    }
}
