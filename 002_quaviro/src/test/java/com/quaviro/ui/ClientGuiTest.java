package com.quaviro.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaviro.media.effects.Programs;

import java.awt.Frame;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.MessageServer;

public class ClientGuiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signInAndLineRouting() throws Exception {
		MessageServer server = new MessageServer(0);
		server.start();
		ClientGui alice = new ClientGui();
		final BlockingQueue<String> bobLines = new LinkedBlockingQueue<String>();
		ClientGui bob = new ClientGui() {
			@Override
			void handleServerLine(String line) {
				bobLines.add(line);
			}
		};
		assertFalse(alice.voiceChatButton.isEnabled());
		alice.signIn("localhost", server.getPort(), "alice");
		bob.signIn("localhost", server.getPort(), "bob");
		assertEquals("alice", alice.getLocalClientName());
		assertEquals("Quaviro - alice", alice.getTitle());
		assertTrue(alice.voiceChatButton.isEnabled());

		// A line goes to the client it names (any case), with the sender's name in its place; a
		// line for a name nobody signed in under goes nowhere.
		String parser = ClientGui.getParser();
		alice.getServerMsgStream().println("rtpData10954261carol" + parser + "startPort22224endPortAAAA");
		alice.getServerMsgStream().println("rtpData10954261BOB" + parser + "startPort22224endPortAAAA");
		assertEquals("rtpData10954261alice" + parser + "startPort22224endPortAAAA", bobLines.poll(10, TimeUnit.SECONDS));
		assertTrue(bobLines.isEmpty());

		// main with no server to reach says so in its window
		int frames = Frame.getFrames().length;
		ClientGui.main(new String[] { "localhost", "1", "dave" });
		ClientGui dave = (ClientGui) Frame.getFrames()[frames];
		assertTrue(dave.messageArea.getText(), dave.messageArea.getText().startsWith("Could not sign in to localhost:1"));
		for (ClientGui gui : Arrays.asList(alice, bob, dave)) {
			gui.dispose();
		}
	}

	/**
	 * An rtpData line becomes a datagram to the receive port it names, on the client's media
	 * address; an invited client's close line ends the waiting for it.
	 */
	@Test
	public void rtpDataLineBecomesADatagramAndACloseEndsTheInvitation() throws Exception {
		MessageServer server = new MessageServer(0);
		server.start();
		ClientGui alice = new ClientGui();
		alice.signIn("localhost", server.getPort(), "alice");
		try (DatagramSocket receivePort = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			receivePort.setSoTimeout(10000);
			byte[] packet = { (byte) 0x80, 96, 1, 2, 3 };
			alice.handleServerLine("rtpData10954261bob" + ClientGui.getParser() + "startPort" + receivePort.getLocalPort() + "endPort"
					+ Base64.getEncoder().encodeToString(packet));
			DatagramPacket received = new DatagramPacket(new byte[100], 100);
			receivePort.receive(received);
			assertArrayEquals(packet, Arrays.copyOf(received.getData(), received.getLength()));
		}
		alice.conference("start", "bob");
		assertEquals("Waiting for bob", alice.getConferenceStatus().getText());
		assertFalse(alice.getMenuItemStartConference().isEnabled());
		alice.handleServerLine("conferenceClosebob" + ClientGui.getParser());
		assertEquals("No conference", alice.getConferenceStatus().getText());
		assertTrue(alice.getMenuItemStartConference().isEnabled());
		assertTrue(alice.getAcceptorWaitList().isEmpty());
		alice.dispose();
	}

	/**
	 * Bob's client runs as the README starts it; each sender is a client whose voice chat button is
	 * pressed with one voice change chosen, while a 440 Hz tone plays into the microphone. Bob
	 * writes each chunk to his recordings folder and plays it; the second chunk is measured (the
	 * first is cut short by the microphone's start).
	 */
	@Test
	public void voiceChatReachesThePartnerVoiceChanged() throws Exception {
		MessageServer server = new MessageServer(0);
		server.start();
		String port = String.valueOf(server.getPort());
		File bobHome = Programs.home(tmp.newFolder("bob"));
		File bobLog = tmp.newFile("bob.log");
		Process bob = Programs.java(bobHome, bobLog, ClientGui.class.getName(), "localhost", port, "bob");
		Process tone = Programs.playIntoSink(Programs.tones(tmp.newFile("tone.wav"), 440, 60));
		File recordings = new File(bobHome, "Documents/media/shows/recordings");
		try {
			waitFor(bobLog, "Signed in");
			for (String[] choice : new String[][] { { "normal", "ogg", "554.4" }, { "scary", "ogg", "349.2" }, { "none", "wav", "440" } }) {
				Process sender = Programs.java(Programs.home(tmp.newFolder(choice[0])), tmp.newFile(choice[0] + ".log"),
						VoiceChatSender.class.getName(), "localhost", port, choice[0], "bob", choice[0]);
				File chunk = new File(recordings, "From" + choice[0] + "_livechat_2." + choice[1]);
				waitFor(new File(recordings, "From" + choice[0] + "_livechat_3." + choice[1]));
				sender.destroy();
				sender.waitFor();
				double pitch = Programs.medianPitch(chunk);
				assertEquals(choice[0] + " gave " + pitch, Double.parseDouble(choice[2]), pitch, 0.03 * pitch);
			}
		} finally {
			tone.destroy();
			bob.destroy();
		}
	}

	private static void waitFor(File file) throws InterruptedException {
		for (int i = 0; i < 600 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(file + " not there", file.exists());
	}

	private static void waitFor(File log, String text) throws Exception {
		for (int i = 0; i < 300 && !new String(Files.readAllBytes(log.toPath())).contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(log + " without " + text, new String(Files.readAllBytes(log.toPath())).contains(text));
	}

	/**
	 * A client started by ClientGui's main whose voice chat starts with a voice change chosen in its
	 * window. Arguments: host, port, name, partner, normal|scary|none.
	 */
	public static class VoiceChatSender {
		public static void main(final String[] args) throws Exception {
			ClientGui.main(Arrays.copyOf(args, 3));
			final ClientGui gui = (ClientGui) Frame.getFrames()[0];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					gui.getScaryButton().setSelected(args[4].equals("scary"));
					gui.getNoVoiceChangeButton().setSelected(args[4].equals("none"));
					gui.partnerNameField.setText(args[3]);
					gui.voiceChatButton.doClick();
				}
			});
		}
	}
}
