/*
 * Show status enum whose toString returns the label instead of the constant name.
 */
package com.quaviro.common.status;

public enum ISHOWStatus {
	BROADCASTING("Broadcasting");
	public final String status;

	ISHOWStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return this.status;
	}
}
