package com.quaviro.common.ui.util;

/**
 * Helper object an RTPSocketAdapter holds (as its byteSerializer); it has no members of its own.
 */
public class Util {
}
