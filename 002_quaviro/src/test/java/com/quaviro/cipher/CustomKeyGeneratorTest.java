/*
 * Checks that CustomKeyGenerator.getSecretKey returns the same key object when asked twice for
 * DESEDE. It also checks that this key round-trips a message through a DESede cipher, with
 * DESEDEPadUtil padding added before encryption and removed after decryption.
 */
package com.quaviro.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.security.Key;

import javax.crypto.Cipher;

import org.junit.Test;

public class CustomKeyGeneratorTest {

	/** J32: one generated DESede key, kept for later calls, encrypts padded bytes that unpad back. */
	@Test
	public void generatedKeyIsKeptAndEncryptsPaddedBytes() throws Exception {
		Key key = CustomKeyGenerator.getSecretKey("DESEDE");
		assertSame(key, CustomKeyGenerator.getSecretKey("DESEDE"));
		byte[] message = "twenty-one bytes long".getBytes();
		Cipher cipher = Cipher.getInstance("DESEDE");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(DESEDEPadUtil.padMessage(message));
		cipher.init(Cipher.DECRYPT_MODE, key);
		assertArrayEquals(message, DESEDEPadUtil.unpadMessage(cipher.doFinal(encrypted)));
	}
}
