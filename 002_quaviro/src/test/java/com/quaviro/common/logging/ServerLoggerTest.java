/*
 * Runs this class's main in a child JVM inside target/serverlogger, where
 * ServerLogger.logStackTrace writes messages.log. The test then reads that file for the
 * XML-formatted record and removes the folder.
 */
package com.quaviro.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ServerLoggerTest {

	/** Run in a separate process by the test, so that messages.log lands in its working folder. */
	public static void main(String[] args) {
		ServerLogger.logStackTrace(new StackTraceElement[] {new StackTraceElement("a.B", "c", "B.java", 1),
				new StackTraceElement("d.E", "f", "E.java", 2)});
	}

	/** J33: ServerLogger writes its records to messages.log in the working folder. */
	@Test
	public void recordsGoToMessagesLogInTheWorkingFolder() throws Exception {
		Path dir = Files.createDirectories(Paths.get("target", "serverlogger").toAbsolutePath());
		File log = dir.resolve("messages.log").toFile();
		// Deleting a leftover log first keeps an earlier run's file from passing the check.
		log.delete();
		try {
			// The child's output is discarded; only messages.log is examined.
			Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), ServerLoggerTest.class.getName())
					.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			assertEquals(0, java.waitFor());
			String text = new String(Files.readAllBytes(log.toPath()));
			// The file holds XML records, so the level and the message each appear inside their
			// own tags.
			assertTrue(text, text.contains("<level>INFO</level>")
					&& text.contains("<message>a.B.c(B.java:1)d.E.f(E.java:2)</message>"));
		} finally {
			for (File f : dir.toFile().listFiles()) {
				f.delete();
			}
			dir.toFile().delete();
		}
	}
}
