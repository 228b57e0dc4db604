/*
 * Tests Transmitter and the RTPSocketAdapter it sends through, using a client named alice whose
 * server stream is captured. A target with the local name gets UDP packets on loopback sockets,
 * data on its port and RTCP on port+1. A target with another name gets lines on the server stream
 * instead. The session port manager passed in is shared: removing a target or stopping must empty
 * its target list.
 */
package com.quaviro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Base64;

import javax.media.MediaLocator;
import javax.media.rtp.rtcp.SourceDescription;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quaviro.ui.ClientGui;

/**
 * Transmitter: RTP to the targets' ports (own name: UDP, data and control; other names: server
 * lines), targets added and removed, the session port manager's targets cleared on stop; a server
 * line holds just the packet written.
 */
public class TransmitterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects everything written to the client's server stream; serverLinesAfter resets it to
	 * measure a window.
	 */
	private final ByteArrayOutputStream serverLines = new ByteArrayOutputStream();

	private final ClientGui clientGui = new ClientGui() {
		// Autoflush, so each println reaches serverLines at once.
		private final PrintStream serverMsgStream = new PrintStream(serverLines, true);

		@Override
		public String getLocalClientName() {
			return "alice";
		}

		@Override
		public PrintStream getServerMsgStream() {
			return serverMsgStream;
		}
	};

	/** 440 Hz, 8 kHz mono, seconds long. */
	private File tone(int seconds) throws Exception {
		// 8000 samples/s × 2 bytes × seconds; 30 s gives 480,000 bytes, enough to keep sending
		// through the whole test.
		byte[] samples = new byte[8000 * 2 * seconds];
		for (int i = 0; i < samples.length / 2; i++) {
			short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			samples[2 * i] = (byte) value;
			samples[2 * i + 1] = (byte) (value >> 8);
		}
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		File wav = tmp.newFile("tone.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2), AudioFileFormat.Type.WAVE, wav);
		return wav;
	}

	private static SessionPortInfo target(String username, int port) {
		// Data port first, then port+2, the same layout Transmitter receives as its two ports.
		SessionPortInfo sessionPortInfo = new SessionPortInfo();
		sessionPortInfo.setUsername(username);
		sessionPortInfo.addPort(port);
		sessionPortInfo.addPort(port + 2);
		return sessionPortInfo;
	}

	/** The first packet within the time, null if none came. */
	private static byte[] receive(DatagramSocket socket, int millis) throws Exception {
		socket.setSoTimeout(millis);
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		try {
			socket.receive(packet);
			// Returns the whole 2048-byte buffer, not trimmed to the packet length; callers only
			// inspect leading bytes or null.
			return packet.getData();
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	private String serverLinesAfter(int millis) throws Exception {
		// Reset first, so only lines written during the sleep count.
		serverLines.reset();
		Thread.sleep(millis);
		return serverLines.toString();
	}

	@Test
	public void sendsToTargetsAndKeepsTheSessionPortManagersTargets() throws Exception {
		SessionPortManager sessionPortManager = new SessionPortManager(new ArrayList<SessionPortInfo>());
		DatagramSocket aliceData = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Bound at data port + 1, where RTCP for the first target is expected.
		DatagramSocket aliceControl = new DatagramSocket(aliceData.getLocalPort() + 1, InetAddress.getLoopbackAddress());
		DatagramSocket aliceSecond = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		SourceDescription[] sourceDescription = { new SourceDescription(SourceDescription.SOURCE_DESC_CNAME, "alice", 1, false) };

		Transmitter failing = new Transmitter(sessionPortManager, "127.0.0.1", "127.0.0.1", "alice",
				new MediaLocator[] { new MediaLocator(new File(tmp.getRoot(), "missing.wav").toURI().toURL()) }, 40000, 40002, sourceDescription, clientGui);
		// A missing media file makes start return a non-null result; a successful start returns
		// null, as checked below.
		assertNotNull(failing.start());

		Transmitter transmitter = new Transmitter(sessionPortManager, "127.0.0.1", "127.0.0.1", "alice",
				new MediaLocator[] { new MediaLocator(tone(30).toURI().toURL()) }, aliceData.getLocalPort(), aliceData.getLocalPort() + 2, sourceDescription, clientGui);
		try {
			assertNull(transmitter.start());
			byte[] rtp = receive(aliceData, 5000);
			// The top two bits of an RTP header hold the version; version 2 gives 0x80.
			assertEquals("RTP version 2 to the first target's port 0", 0x80, rtp[0] & 0xc0);

			SessionPortInfo bob = target("bob", 41000);
			sessionPortManager.addTargetSessionPortInfo(bob);
			transmitter.addTarget("127.0.0.1", bob);
			// bob is not the local name, so his traffic leaves as server lines naming him and his
			// data port, not as UDP.
			assertTrue(serverLinesAfter(1000).contains("rtpData10954261bob" + ClientGui.getParser() + "startPort41000endPort"));
			transmitter.removeTarget("127.0.0.1", bob);
			Thread.sleep(200);
			// The 200 ms pause drains lines written just before removal; any line naming bob
			// afterwards means sending went on.
			assertFalse(serverLinesAfter(500).contains("bob"));
			// bob was added to the manager before, so removeTarget must also drop him from its
			// targets.
			assertEquals(0, sessionPortManager.targetSessionPortInfosSize());

			transmitter.addTarget("127.0.0.1", target("alice", aliceSecond.getLocalPort()));
			assertNotNull(receive(aliceSecond, 2000));
			// Removed by the name:port id rather than by address and SessionPortInfo.
			transmitter.removeTarget("alice", "alice:" + aliceSecond.getLocalPort(), null);
			Thread.sleep(200);
			// Drains packets already queued on the socket, so only packets sent after removal can
			// fail the next check.
			while (receive(aliceSecond, 100) != null) {
			}
			assertNull(receive(aliceSecond, 500));

			// RTCP is sent at intervals of seconds, so up to 20 s are allowed.
			byte[] rtcp = receive(aliceControl, 20000);
			assertNotNull("RTCP to the data port + 1", rtcp);
			// The second byte is the RTCP packet type; 200 to 204 cover SR, RR, SDES, BYE and APP.
			assertTrue((rtcp[1] & 0xff) >= 200 && (rtcp[1] & 0xff) <= 204);

			// A target added just before stop shows that stop itself clears the manager's targets.
			sessionPortManager.addTargetSessionPortInfo(target("alice", aliceData.getLocalPort()));
			transmitter.stop();
			assertEquals(0, sessionPortManager.targetSessionPortInfosSize());
		} finally {
			// Stopping again in finally ends sending even when an assertion failed; the sockets
			// are closed afterwards.
			transmitter.stop();
			aliceData.close();
			aliceControl.close();
			aliceSecond.close();
		}
	}

	@Test
	public void aPartnersRtpDataLineCarriesOnlyTheWrittenPacket() throws Exception {
		int port = ReceiveTest.freePortPair();
		RTPSocketAdapter rtpSocketAdapter = new RTPSocketAdapter(InetAddress.getLoopbackAddress(), port, InetAddress.getLoopbackAddress(), 41000, clientGui);
		try {
			// Maps bob:41000 to an address, which makes bob a partner whose packets go out as
			// server lines.
			rtpSocketAdapter.getClientNamePortMap().put("bob:41000", InetAddress.getLoopbackAddress());
			byte[] buffer = { 9, 9, (byte) 0x80, 0, 1, 2, 9 };
			// Offset 2, length 4 selects 0x80, 0, 1, 2; the surrounding 9s must not appear, and
			// write reports 4 bytes.
			assertEquals(4, rtpSocketAdapter.getDataOutputStream().write(buffer, 2, 4));
			String line = serverLines.toString().trim();
			assertEquals("rtpData10954261bob" + ClientGui.getParser() + "startPort41000endPort" + Base64.getEncoder().encodeToString(new byte[] { (byte) 0x80, 0, 1, 2 }), line);
		} finally {
			rtpSocketAdapter.close();
		}
	}
}
