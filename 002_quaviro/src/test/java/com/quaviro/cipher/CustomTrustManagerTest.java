/*
 * Runs CustomTrustManager and CustomHostNameVerifier against real TLS handshakes on the loopback
 * interface. Two self-signed RSA keystores are made once per class by the JDK's keytool. connect
 * starts a one-connection echo server that holds one of them, and returns a client socket that
 * trusts through CustomTrustManager under the host name it was given. The tests check the echo,
 * check that a certificate with a flipped signature bit is refused, and expect the verifier to
 * accept only when both the session's host name and its certificate match.
 */
package com.quaviro.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CustomTrustManager and CustomHostNameVerifier on real TLS connections to a local server. */
public class CustomTrustManagerTest {

	/**
	 * Static class rule, because the keystore files are created in the BeforeClass method and must
	 * outlive every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static KeyStore keyStore;
	/** a server certificate for another host */
	static KeyStore otherKeyStore;

	@BeforeClass
	public static void selfSignedCertificates() throws Exception {
		keyStore = selfSigned("CN=www.host.example");
		otherKeyStore = selfSigned("CN=other.host.example");
	}

	static KeyStore selfSigned(String dname) throws Exception {
		File ks = tmp.newFile();
		// newFile gives a unique name but also an empty file, which keytool would try to read as
		// an existing keystore; deleting it leaves just the free path.
		ks.delete();
		// Standard error is merged into standard output and both are discarded, so the child never
		// blocks on a full pipe.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", dname,
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(ks), "changeit".toCharArray());
		return store;
	}

	/** Opens a TLS connection to a local server under the given host name, trusting through CustomTrustManager. */
	static SSLSocket connect(String hostName) throws Exception {
		return connect(hostName, keyStore);
	}

	/** The same with a server showing the certificate in serverKeys. */
	static SSLSocket connect(String hostName, KeyStore serverKeys) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeys, "changeit".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port, backlog 1 fits the single connection, and the loopback address
		// keeps the server off the network.
		final SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				new PrintStream(s.getOutputStream(), true).println(
						new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
			} catch (Exception e) {
			}
		}).start();
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, new TrustManager[] {new CustomTrustManager()}, null);
		Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		// The TLS layer goes over a plain socket with hostName as the peer host, so the session
		// reports that name and no DNS lookup of it is needed; true closes the plain socket
		// together with the TLS one.
		SSLSocket socket = (SSLSocket) clientContext.getSocketFactory().createSocket(plain, hostName, server.getLocalPort(), true);
		// The handshake calls CustomTrustManager here, so an untrusted server makes connect throw.
		socket.startHandshake();
		// Only the listening socket closes; the accepted one is still served by the echo thread.
		server.close();
		return socket;
	}

	@Test
	public void selfSignedServerIsTrustedAndAForgedSignatureIsNot() throws Exception {
		try (SSLSocket socket = connect("www.host.example")) {
			new PrintStream(socket.getOutputStream(), true).println("hello");
			assertEquals("hello", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		}
		byte[] der = keyStore.getCertificate("server").getEncoded();
		der[der.length - 1] ^= 1; // the last byte belongs to the signature
		X509Certificate forged = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		try {
			new CustomTrustManager().checkServerTrusted(new X509Certificate[] {forged}, "RSA");
			fail("forged signature trusted");
		} catch (CertificateException expected) {
		}
	}

	@Test
	public void hostNameVerifierAcceptsOnlyTheKnownPeerHostWithItsCertificate() throws Exception {
		CustomHostNameVerifier verifier = new CustomHostNameVerifier();
		try (SSLSocket socket = connect("www.host.example")) {
			assertTrue(verifier.verify("www.host.example", socket.getSession()));
		}
		try (SSLSocket socket = connect("localhost")) {
			assertFalse(verifier.verify("www.host.example", socket.getSession()));
		}
		// the known host dialled, but the server's certificate is another host's
		try (SSLSocket socket = connect("www.host.example", otherKeyStore)) {
			assertFalse(verifier.verify("www.host.example", socket.getSession()));
		}
	}
}
