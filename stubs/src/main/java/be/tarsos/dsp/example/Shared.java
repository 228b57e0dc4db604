package be.tarsos.dsp.example;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the TarsosDSP example class Shared, which no Maven artifact holds.
 */
public class Shared {

	/**
	 * Some sound systems hand mixer names over as bytes read as ISO-8859-1; this reads those bytes
	 * again in the platform's charset. A name that is not such text comes back as it is.
	 */
	public static String toLocalString(String info) {
		if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(info)) {
			return info;
		}
		try {
			return Charset.defaultCharset().newDecoder().decode(ByteBuffer.wrap(info.getBytes(StandardCharsets.ISO_8859_1))).toString();
		} catch (CharacterCodingException e) {
			return info;
		}
	}
}
