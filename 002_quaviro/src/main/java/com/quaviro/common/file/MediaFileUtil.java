package com.quaviro.common.file;

public class MediaFileUtil {

	/**
	 * Loads the OpenCV native library that the org.openpnp:opencv jar ships for this platform.
	 */
	public static void loadOpenCVLib() {
		nu.pattern.OpenCV.loadLocally();
	}
}
