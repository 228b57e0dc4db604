/*
 * Pins DESEDEPadUtil's padding rules. Byte messages gain 7 to 14 backslash bytes, so that their
 * length ends one short of a multiple of eight. Unpadding strips only that trailing run, and the
 * String forms swap line breaks for markers.
 */
package com.quaviro.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class DESEDEPadUtilTest {

	@Test
	public void padCountsFillToSevenPastAMultipleOfEight() {
		assertEquals(0, DESEDEPadUtil.getPadCount(0));
		// 1 byte takes 14 to reach 15, while 8 takes 7; every count checked here lands the total
		// at 8k + 7.
		assertEquals(14, DESEDEPadUtil.getPadCount(1));
		assertEquals(7, DESEDEPadUtil.getPadCount(8));
		assertEquals(14, DESEDEPadUtil.getPadCount(9));
		assertEquals(7, DESEDEPadUtil.getPadCount(128));
		byte[] empty = new byte[0];
		assertSame(empty, DESEDEPadUtil.padMessage(empty));
		byte[] padded = DESEDEPadUtil.padMessage(new byte[] {1, 2, 3});
		assertEquals(15, padded.length);
		assertEquals('\\', padded[3]);
		assertEquals('\\', padded[14]);
	}

	@Test
	public void unpadOfBytesRemovesOnlyThePadding() {
		for (int n : new int[] {1, 7, 8, 9, 16, 128}) {
			byte[] message = new byte[n];
			Arrays.fill(message, (byte) '\\');
			// a padding byte inside the message stays, only the trailing run goes
			message[n - 1] = 'x';
			assertArrayEquals("length " + n, message, DESEDEPadUtil.unpadMessage(DESEDEPadUtil.padMessage(message)));
		}
		byte[] unpadded = {1, 2};
		assertArrayEquals(unpadded, DESEDEPadUtil.unpadMessage(unpadded));
	}

	@Test
	public void stringsSwapLineBreaksForMarkersAndUnpadDropsBackslashes() {
		String text = "a\nb\rc";
		assertEquals("a`*#b#*`c", DESEDEPadUtil.padMessage(text));
		assertEquals(text, DESEDEPadUtil.useRealNewLineAndReturnValues(DESEDEPadUtil.padMessage(text)));
		// Here every backslash goes, the inner one too, and so does the final newline.
		assertEquals("ab", DESEDEPadUtil.unpadMessage("a\\b\\\\\n"));
	}
}
