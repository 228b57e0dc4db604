/*
 * Runs Downloader.main against a local HttpServer that serves a fixed 5000-byte pattern on every
 * path and honours open-ended byte ranges. user.home points at the test folder during each test,
 * so the downloads and the partial files they resume from sit there. serve sets up the server and
 * home, and stop restores both. The test starts with partial files, checks that they are completed
 * and the one under another name removed, then checks that a second run leaves a whole file
 * unchanged.
 */
package com.quaviro.media.processing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class DownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled in serve before each test.
	 */
	private final byte[] content = new byte[5000];
	private HttpServer server;
	private String home;

	@Before
	public void serve() throws Exception {
		for (int i = 0; i < content.length; i++) {
			// The values repeat every 251 bytes, so data appended at a wrong offset, unless it is
			// off by a multiple of 251, no longer matches the pattern.
			content[i] = (byte) (i * 7 % 251);
		}
		// every path serves content; "Range: bytes=N-" gets a 206 with the rest from N, or a 416
		// "bytes */length" from the end on
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// "bytes=1234-" gives 1234; a request without a range starts at 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
			if (from >= content.length) {
				exchange.getResponseHeaders().add("Content-Range", "bytes */" + content.length);
				// A length of -1 sends the 416 without a body.
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			if (range != null) {
				exchange.getResponseHeaders().add("Content-Range",
						"bytes " + from + "-" + (content.length - 1) + "/" + content.length);
			}
			// A resume from 1234 gets a 206 with 3766 bytes.
			exchange.sendResponseHeaders(range == null ? 200 : 206, content.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content, from, content.length - from);
			} catch (Exception clientLeft) {
			}
		});
		server.start();
		home = System.getProperty("user.home");
		// The old user.home is kept so that stop can restore it.
		System.setProperty("user.home", tmp.getRoot().getPath());
	}

	@After
	public void stop() {
		System.setProperty("user.home", home);
		server.stop(0);
	}

	@Test
	public void partialDownloadsAreResumedIntoTheHomeFolderAndWholeOnesKept() throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
		// the partial file of data.bin is data; of a name without a dot, the file itself
		Files.write(new File(tmp.getRoot(), "data").toPath(), Arrays.copyOf(content, 1234));
		Files.write(new File(tmp.getRoot(), "plain").toPath(), Arrays.copyOf(content, 999));

		Downloader.main(base, "data.bin");
		Downloader.main(base, "plain");

		assertArrayEquals(content, Files.readAllBytes(new File(tmp.getRoot(), "data.bin").toPath()));
		// After completion the partial file "data" no longer exists beside data.bin.
		assertFalse(new File(tmp.getRoot(), "data").exists());
		assertArrayEquals(content, Files.readAllBytes(new File(tmp.getRoot(), "plain").toPath()));

		// a second run finds the whole file there and leaves it as it is
		Downloader.main(base, "data.bin");
		assertArrayEquals(content, Files.readAllBytes(new File(tmp.getRoot(), "data.bin").toPath()));
	}
}
