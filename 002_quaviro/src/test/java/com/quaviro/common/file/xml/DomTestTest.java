/*
 * Runs DomTest.main in a child JVM whose working folder holds both the XML it reads and the
 * playlists folder it writes to. It then checks the child's log and the written file, and deletes
 * the folder.
 */
package com.quaviro.common.file.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;

public class DomTestTest {

	/**
	 * J08: main reads ./com/quaviro/common/file/xml/enterpriseSoftwareDevelopment.xml and writes
	 * ./playlists/playlist.xml, so it runs in its own process in a folder under target/ that has both.
	 */
	@Test
	public void mainLogsEachClipAndWritesThePlaylist() throws Exception {
		Path dir = Paths.get("target", "domtest").toAbsolutePath();
		Path xml = dir.resolve("com/quaviro/common/file/xml/enterpriseSoftwareDevelopment.xml");
		Files.createDirectories(xml.getParent());
		Files.createDirectories(dir.resolve("playlists"));
		Files.write(xml, ("<PLAYLIST><CLIP><TITLE>First</TITLE><PATH>a.mov</PATH></CLIP>"
				+ "<CLIP><TITLE>Second</TITLE><PATH>b.mov</PATH></CLIP></PLAYLIST>").getBytes(StandardCharsets.UTF_8));
		try {
			// Same JVM and class path as the test; standard error is merged because the INFO lines
			// come from java.util.logging's console output.
			Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), DomTest.class.getName())
					.directory(dir.toFile()).redirectErrorStream(true).start();
			// Reading all output before waitFor keeps the child from blocking on a full pipe.
			String log = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, java.waitFor());
			// each CLIP's text joins its TITLE and PATH
			assertTrue(log, log.contains("INFO: Firsta.mov") && log.contains("INFO: Secondb.mov"));
			// The written playlist holds a fixed clip, title 1 and path 1, not the clips that were
			// read.
			assertEquals("<?xml version='1.0' encoding='UTF-8'?><PLAYLIST><CLIP><TITLE>title 1</TITLE><PATH>path 1</PATH></CLIP></PLAYLIST>",
					new String(Files.readAllBytes(dir.resolve("playlists/playlist.xml")), StandardCharsets.UTF_8));
		} finally {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order deletes children before their folders, which must be empty to be
				// deleted.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
