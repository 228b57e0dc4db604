/*
 * Exercises FileUtil on small files written into a fresh temporary folder per test. main and
 * parseVideos pull watch ids and link titles from an HTML page. loadMap and loadMapAsIntegerValue
 * read a map back from its toString text, and a Linux-only descriptor count checks that parsing
 * closes the page.
 */
package com.quaviro.common.file;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the content through FileUtil itself and returns the file's path.
	 */
	String write(String name, String content) {
		String path = new File(tmp.getRoot(), name).getPath();
		FileUtil.writeToFile(content, path, false, false);
		return path;
	}

	/** How many descriptors of this process are open on the file (Linux's /proc/self/fd). */
	public static int openDescriptors(String path) throws IOException {
		int open = 0;
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					// Each entry of /proc/self/fd is a link to what that descriptor has open;
					// comparing it with the absolute path counts only those on this file.
					open += Files.readSymbolicLink(fd).equals(Paths.get(path).toAbsolutePath()) ? 1 : 0;
				} catch (IOException e) {
					// a descriptor closed meanwhile
				}
			}
		}
		return open;
	}

	/** J07: main prints the id -> title map of the page named by its argument, then its size. */
	@Test
	public void mainPrintsTheVideoMapOfAPage() {
		String page = write("page.html", "<ul>\n<li><a href=\"/watch?v=abc\">Intro</a></li>\n"
				+ "<li><a href=\"/watch?v=def\">Second</a></li>\n</ul>\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			FileUtil.main(new String[] {page});
		} finally {
			System.setOut(stdout);
		}
		// The map keeps page order, abc before def, and the size follows on its own line.
		assertEquals("{abc=Intro, def=Second}" + System.lineSeparator() + "2" + System.lineSeparator(), out.toString());
	}

	/** The page is read and closed again. */
	@Test
	public void repeatedIdKeepsFirstPositionAndTakesLastTitle() throws Exception {
		String page = write("page.html", "<a href=\"watch?v=a1\">One</a><a href=\"watch?v=b2\">Two</a>\n"
				+ "<a href=\"watch?v=a1\">One again</a><a href=\"other?v=c3\">Not a video</a>");
		Map<String, String> videos = FileUtil.parseVideos(page);
		// a1 keeps its first slot while its value becomes the later title, and the other?v= link
		// is not taken as a video.
		assertEquals("[a1, b2]", videos.keySet().toString());
		assertEquals("One again", videos.get("a1"));
		assertEquals(0, openDescriptors(page));
	}

	/** J33: a map written in toString form loads back in order; entries without '=' map to "". */
	@Test
	public void writtenMapLoadsBack() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("b", "2");
		map.put("a", "1");
		String path = write("map.txt", map.toString());
		assertEquals(map, FileUtil.loadMap(path));
		// a=1=9 yields a=1, dropping the text after the second '='.
		assertEquals("{a=1, b=2, c=}", FileUtil.loadMap(write("map2.txt", "{a=1=9, b=2, c}")).toString());
		assertEquals("{k=v}", FileUtil.loadMap(write("one.txt", "{k=v}")).toString());
	}

	@Test
	public void integerMapSkipsBadEntries() {
		String path = write("ints.txt", "{1=2, x=3, 4, 5=y, 6=7}");
		// Non-integer keys or values and entries without '=' are skipped, and a missing file gives
		// an empty map rather than an exception.
		assertEquals("{1=2, 6=7}", FileUtil.loadMapAsIntegerValue(path).toString());
		assertEquals(0, FileUtil.loadMapAsIntegerValue(new File(tmp.getRoot(), "missing").getPath()).size());
	}
}
