package com.quaviro.media.effects;

/**
 * Where a transcript line sits in the audio: its start and end in seconds.
 */
public class TimeIndexer {

	private double startTime;
	private double endTime;

	public TimeIndexer(double startTime, double endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Seconds from start to end, e.g. 1.0 to 3.5 gives 2.5.
	 */
	public double getDuration() {
		return endTime - startTime;
	}

	public String toString() {
		return startTime + "-" + endTime;
	}
}
