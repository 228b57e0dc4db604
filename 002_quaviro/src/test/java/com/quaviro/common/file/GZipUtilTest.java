/*
 * Checks GZipUtil's byte round trips in gzip and zlib formats, and its image encoders against what
 * ImageIO reads back. It also checks how each method treats empty, missing, truncated or foreign
 * input.
 */
package com.quaviro.common.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GZipUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static BufferedImage picture() {
		BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int x = 0; x < 96; x += 4) {
			// Overlapping colored ovals give the encoders varied pixels; each color part stays
			// within 0 to 255 for x below 96.
			g.setColor(new Color(x * 2, 255 - x * 2, (x * 37) % 256));
			g.fillOval(x, x % 48, 20, 14);
		}
		g.dispose();
		return image;
	}

	/** J28: gzip and zlib round trips, JPEG at a quality, PNG bytes. */
	@Test
	public void roundTripsAndImageBytes() throws Exception {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			// i % 7 * i makes a repeating pattern, so the zlib output is expected to come out
			// shorter than the 5000 input bytes.
			data[i] = (byte) (i % 7 * i);
		}
		byte[] gzip = GZipUtil.zip(data);
		// 0x1f and 0x8b are the two magic bytes that open a gzip stream.
		assertEquals(0x1f, gzip[0] & 0xff);
		assertEquals(0x8b, gzip[1] & 0xff);
		assertArrayEquals(data, GZipUtil.unzip(gzip));
		byte[] zlib = GZipUtil.compress(data);
		assertTrue(zlib.length < data.length);
		assertArrayEquals(data, GZipUtil.decompress(zlib));

		BufferedImage image = picture();
		byte[] jpeg = GZipUtil.compress(image, 0.9F);
		assertEquals(96, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
		// PNG is lossless, so every pixel must match, while the JPEG is only checked for its
		// width.
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(GZipUtil.toByteArray(image)));
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 96; x++) {
				assertEquals(image.getRGB(x, y), png.getRGB(x, y));
			}
		}
	}

	@Test
	public void imageFileIsEncodedAtQualityOneTenth() throws Exception {
		BufferedImage image = picture();
		File file = tmp.newFile("picture.png");
		ImageIO.write(image, "png", file);
		byte[] low = GZipUtil.compress(image, 0.1F);
		assertTrue(low.length < GZipUtil.compress(image, 0.9F).length);
		// Encoding the file gives the same bytes as the image at quality 0.1, so the file form
		// reads the picture and encodes it at that quality.
		assertArrayEquals(low, GZipUtil.compress(file));
		assertNull(GZipUtil.compress(new File(tmp.getRoot(), "missing.png")));
		File text = tmp.newFile("notes.txt");
		Files.writeString(text.toPath(), "not a picture");
		assertNull(GZipUtil.compress(text));
	}

	/**
	 * The timeout fails the test if decompress never finishes on truncated input.
	 */
	@Test(timeout = 20000)
	public void emptyAndBadInput() {
		assertEquals(0, GZipUtil.compress((byte[]) null).length);
		assertEquals(0, GZipUtil.decompress(new byte[0]).length);
		byte[] notZlib = {1, 2, 3, 4};
		assertArrayEquals(notZlib, GZipUtil.decompress(notZlib));
		byte[] zlib = GZipUtil.compress(new byte[5000]);
		byte[] truncated = Arrays.copyOf(zlib, zlib.length / 2);
		// Input that is not zlib, or is cut short, comes back unchanged instead of throwing,
		// whereas unzip answers non-gzip input with null.
		assertArrayEquals(truncated, GZipUtil.decompress(truncated));
		assertNull(GZipUtil.unzip(notZlib));
		assertArrayEquals(new byte[0], GZipUtil.unzip(GZipUtil.zip(new byte[0])));
	}
}
