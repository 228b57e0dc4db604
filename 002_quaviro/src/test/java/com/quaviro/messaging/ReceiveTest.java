/*
 * Checks Receive.addSession on loopback ports and provides two helpers the conference and
 * transmitter tests reuse: freePortPair for a free even/odd-style pair and clientGui for a client
 * with a fixed local name.
 */
package com.quaviro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.ArrayList;

import org.junit.Test;

import com.quaviro.ui.ClientGui;

/** Receive.addSession: the session id and the refused session addresses. */
public class ReceiveTest {

	/** A port p with p and p+1 free on the loopback address. */
	public static int freePortPair() throws Exception {
		// Loops until some port p is free together with p+1; if p+1 is taken, or p is 65535 so p+1
		// is out of range, the exception is swallowed and another port is tried.
		while (true) {
			try (DatagramSocket probe = new DatagramSocket(0)) {
				int port = probe.getLocalPort();
				// The probe stays open while p+1 is bound, so p cannot be handed out meanwhile;
				// both close on return, so the pair is only known free at that moment.
				try (DatagramSocket next = new DatagramSocket(port + 1)) {
					return port;
				} catch (Exception taken) {
				}
			}
		}
	}

	static ClientGui clientGui(final String localClientName) {
		// An anonymous subclass fixes the name that Receive reads, without signing in to any
		// server.
		return new ClientGui() {
			@Override
			public String getLocalClientName() {
				return localClientName;
			}
		};
	}

	@Test
	public void addSessionJoinsNameAndPortIntoIdAndRefusesBadAddresses() throws Exception {
		ClientGui clientGui = clientGui("alice");
		Receive receive = new Receive(clientGui, new SessionPortManager(new ArrayList<SessionPortInfo>()));
		int audioPort = freePortPair();
		int videoPort = freePortPair();
		SessionPortInfo sessionPortInfo = new SessionPortInfo();
		try {
			assertTrue(receive.addSession(sessionPortInfo, new String[] { "127.0.0.1/" + audioPort, "127.0.0.1/" + videoPort }, "127.0.0.1", "alice"));
			// The id joins name and port for each session in order, e.g. ports 50000 and 50002
			// give "alice:50000alice:50002".
			assertEquals("alice:" + audioPort + "alice:" + videoPort, sessionPortInfo.getId());

			assertFalse("no port", receive.addSession(new SessionPortInfo(), new String[] { "127.0.0.1" }, "127.0.0.1", "bob"));
			assertFalse("port not a number", receive.addSession(new SessionPortInfo(), new String[] { "127.0.0.1/x" }, "127.0.0.1", "bob"));
			assertFalse("unknown host", receive.addSession(new SessionPortInfo(), new String[] { "no-such-host.invalid/" + freePortPair() }, "127.0.0.1", "bob"));
			// Refused because audioPort is still bound by alice's session from the first call.
			assertFalse("port in use", receive.addSession(new SessionPortInfo(), new String[] { "127.0.0.1/" + audioPort }, "127.0.0.1", "bob"));
			assertFalse("no sessions", receive.addSession(new SessionPortInfo(), new String[0], "127.0.0.1", "bob"));
		} finally {
			// Closing releases the sessions' sockets so the ports are free for later tests.
			receive.close();
		}
	}
}
