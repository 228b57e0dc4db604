/*
 * Runs one client through a conference with itself and checks that its own microphone audio comes
 * back into its own player. It sets the receive ports through a system property, builds the client
 * and plays a 20 s tone into the null sink with paplay. It then starts the conference and waits
 * until Receive's player window for "alice" is Started. Pause must freeze the packet count,
 * Continue must raise it again, and stop must clear the transmitter, the receiver, the targets and
 * the port claims. The finally block stops the conference again, so a failed assertion leaves
 * neither a conference nor paplay running.
 */
package com.quaviro.messaging;

import static com.quaviro.media.effects.Programs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;

import javax.media.Controller;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;

import org.junit.rules.TemporaryFolder;

import com.quaviro.ui.ClientGui;

/**
 * J24: Start Conference with no partner named: the microphone (the null sink's monitor, fed a tone
 * with paplay) goes out through the Transmitter and comes back over loopback into Receive's player;
 * Pause, Continue and stop.
 */
public class ConferenceWithSelfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** This JVM's streams into PulseAudio's sinks (the players' speakers). */
	private static int sinkInputsOfThisProcess() throws Exception {
		// Counts this JVM's sink inputs by splitting pactl's listing on its own process id line;
		// limit -1 keeps trailing empty pieces, so two matches give three pieces and a count of 2.
		Process pactl = new ProcessBuilder("pactl", "list", "sink-inputs").start();
		String list = new String(pactl.getInputStream().readAllBytes());
		return list.split("application.process.id = \"" + ProcessHandle.current().pid() + "\"", -1).length - 1;
	}

	private File tone() throws Exception {
		// 44100 Hz, 16-bit, mono, signed, little-endian; the sample array holds 44100 × 2 bytes ×
		// 20 = 1,764,000 bytes, or 20 seconds.
		AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
		byte[] samples = new byte[44100 * 2 * 20];
		for (int i = 0; i < samples.length / 2; i++) {
			short value = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100));
			// Low byte first, then the high byte, to match the little-endian format.
			samples[2 * i] = (byte) value;
			samples[2 * i + 1] = (byte) (value >> 8);
		}
		File wav = tmp.newFile("tone.wav");
		// The frame count is bytes / 2 because each mono 16-bit frame is two bytes.
		AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(samples), format, samples.length / 2), AudioFileFormat.Type.WAVE, wav);
		return wav;
	}

	@Test
	public void toneComesBackThroughTheReceivePlayerAndPauseContinueStopWork() throws Exception {
		// Two separate pairs, one for audio and one for video; the property is cleared right after
		// the client is built, so only construction sees it.
		int audioPort = ReceiveTest.freePortPair();
		System.setProperty("quaviro.receivePorts", audioPort + "," + ReceiveTest.freePortPair());
		final ClientGui clientGui = ReceiveTest.clientGui("alice");
		System.clearProperty("quaviro.receivePorts");
		// With video off, only the audio session has to come up before the player window is found.
		clientGui.getVideoCheckBox().setState(false);
		final MultimediaManager multimediaManager = clientGui.getMultimediaManager();
		// Sends the tone to the nullsink device, whose monitor serves as the microphone; started
		// before the conference so there is sound to transmit.
		Process paplay = new ProcessBuilder("paplay", "--device=nullsink", tone().getPath()).start();
		try {
			clientGui.getMenuItemStartConference().doClick();
			assertNotNull(multimediaManager.getTrv());
			await("own audio stream played", () -> multimediaManager.getRc() != null && multimediaManager.getRc().findByUsername("alice") != null
					&& multimediaManager.getRc().findByUsername("alice").audioPlayer != null
					&& multimediaManager.getRc().findByUsername("alice").audioPlayer.getState() == Controller.Started);
			final Receive.PlayerWindow playerWindow = multimediaManager.getRc().findByUsername("alice");
			assertTrue(sinkInputsOfThisProcess() > 0);
			assertTrue(clientGui.isReceivedAudio());
			assertEquals("Receiving from alice", clientGui.getConferenceStatus().getText());
			// Requiring more than 50 processed PDUs shows that a steady flow runs before Pause is
			// tested.
			await("packets arriving", () -> playerWindow.audioStream.getSourceReceptionStats().getPDUProcessed() > 50);

			clientGui.getMenuItemPause().doClick();
			await("player paused", () -> playerWindow.audioPlayer.getState() != Controller.Started);
			// The half-second wait lets packets already in flight be counted, so the next
			// one-second window can show exactly zero new ones.
			Thread.sleep(500);
			int packets = playerWindow.audioStream.getSourceReceptionStats().getPDUProcessed();
			Thread.sleep(1000);
			assertEquals("sending paused", packets, playerWindow.audioStream.getSourceReceptionStats().getPDUProcessed());

			clientGui.getMenuItemContinue().doClick();
			await("player playing again", () -> playerWindow.audioPlayer.getState() == Controller.Started);
			// More than 20 packets beyond the paused count proves sending resumed, not just the
			// player state.
			await("packets arriving again", () -> playerWindow.audioStream.getSourceReceptionStats().getPDUProcessed() > packets + 20);

			clientGui.conference("stop", null);
			assertNull(multimediaManager.getTrv());
			assertNull(multimediaManager.getRc());
			assertEquals(0, multimediaManager.getSessionPortManager().targetSessionPortInfosSize());
			for (SessionPortInfo sessionPortInfo : multimediaManager.getSessionPortManager().getReceiveSessionPortInfos()) {
				assertFalse(sessionPortInfo.isInUse());
			}
			await("player closed, speakers released", () -> sinkInputsOfThisProcess() == 0);
			// Binding the audio port succeeds only if the receive socket on it was closed by stop;
			// otherwise the constructor throws.
			new DatagramSocket(audioPort).close();
			assertTrue(clientGui.getMenuItemStartConference().isEnabled());
		} finally {
			paplay.destroy();
			clientGui.conference("stop", null);
		}
	}
}
