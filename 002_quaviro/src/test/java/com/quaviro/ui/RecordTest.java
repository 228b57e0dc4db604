/*
 * Starts a conference with oneself in a ClientGui named alice, with video off, while a tone from
 * Programs.tones plays into the sound sink, and clicks the record item twice. Between the clicks
 * it waits on recordSync for readyToRecord, with a 20-second limit. It then expects exactly one
 * new alice_<millis>.wav under SHOWS_PATH, which ffprobe and a pitch check examine.
 */
package com.quaviro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quaviro.media.effects.Programs;
import com.quaviro.messaging.ReceiveTest;

/**
 * J27: in a conference with oneself, Record My Stream also sends the own stream to the export
 * ports, where the RtpExport writes it under SHOWS_PATH; the handshake on recordSync tells when it
 * arrived; a second click ends the file, which ffprobe reads and which holds the tone.
 */
public class RecordTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ownStreamIsRecordedUnderTheShowsFolder() throws Exception {
		// The property is set only around the construction and cleared right after it, so the
		// ports apply to this ClientGui alone.
		System.setProperty("quaviro.receivePorts", ReceiveTest.freePortPair() + "," + ReceiveTest.freePortPair());
		final ClientGui clientGui = new ClientGui() {
			@Override
			public String getLocalClientName() {
				return "alice";
			}
		};
		System.clearProperty("quaviro.receivePorts");
		clientGui.getVideoCheckBox().setState(false);
		File shows = new File(ClientGui.SHOWS_PATH);
		shows.mkdirs();
		Process tone = Programs.playIntoSink(Programs.tones(tmp.newFile("tone.wav"), 733, 60));
		try {
			clientGui.getMenuItemStartConference().doClick();
			final long started = System.currentTimeMillis();
			clientGui.menuItemRecord.doClick();
			assertTrue(clientGui.getRtpExport().isExporting());
			synchronized (clientGui.recordSync) {
				// The loop rechecks the flag after each wake-up or 500 ms timeout, so a missed
				// notify cannot hang the test past the deadline.
				while (!clientGui.readyToRecord && System.currentTimeMillis() < started + 20000) {
					clientGui.recordSync.wait(500);
				}
			}
			assertTrue("own stream arrived at the export", clientGui.readyToRecord);
			assertTrue(clientGui.isReceivedAudio());
			Thread.sleep(3000);
			clientGui.menuItemRecord.doClick();
			assertFalse(clientGui.getRtpExport().isExporting());

			// Characters 6 to length-4 are the digits between "alice_" and ".wav"; alice_12345.wav
			// gives 12345, and only stamps at or after started count, which leaves out files from
			// earlier runs.
			File[] recordings = shows.listFiles((folder, name) -> name.matches("alice_[0-9]+\\.wav")
					&& Long.parseLong(name.substring(6, name.length() - 4)) >= started);
			assertEquals(1, recordings.length);
			Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of", "default=nw=1",
					recordings[0].getPath()).redirectErrorStream(true).start();
			String probed = new String(ffprobe.getInputStream().readAllBytes());
			assertEquals(probed, 0, ffprobe.waitFor());
			assertTrue(probed, probed.contains("codec_type=audio"));
			// The 3-second sleep between the clicks should give more than 2 seconds of audio.
			assertTrue(probed, Double.parseDouble(probed.substring(probed.indexOf("duration=") + 9).trim()) > 2);
			double pitch = Programs.medianPitch(recordings[0]);
			// 3% of 733 allows about 22 Hz either way.
			assertEquals(733, pitch, 0.03 * 733);
		} finally {
			// Stops the tone and the conference even when an assertion fails.
			tone.destroy();
			clientGui.conference("stop", null);
		}
	}
}
