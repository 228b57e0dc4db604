/*
 * Adapts a pair of UDP sockets to the JMF RTPConnector interface: a data socket on the local port
 * and a control socket on the port after it, for unicast or multicast. Each input stream runs its
 * own thread, which waits for a wake-up flag and then calls the JMF transfer handler; read raises
 * the flag again after every datagram, so the loop keeps running. Outgoing packets do not go to
 * the remote address given at construction. Instead, write fans each packet out over
 * clientNamePortMap, by direct datagram to the local client name and through the server message
 * stream to the others.
 */
package com.quaviro.messaging;

import com.quaviro.common.logging.Logger;
import com.quaviro.common.ui.util.Util;
import com.quaviro.ui.ClientGui;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushSourceStream;
import javax.media.protocol.SourceTransferHandler;
import javax.media.rtp.OutputDataStream;
import javax.media.rtp.RTPConnector;
import javax.xml.bind.DatatypeConverter;

public class RTPSocketAdapter implements RTPConnector {

	String mediaType = null;
	Util byteSerializer = new Util();

	DatagramSocket dataSock = null, ctrlSock = null;
	/**
	 * When false, write still sends datagrams to entries for the local client name but skips the
	 * server relay for every other name.
	 */
	boolean sendToRemoteClient = true;
	InetAddress remoteAddress = null;
	int remotePort = 0;
	InetAddress localAddress = null;
	int localPort = 0;
	SockInputStream dataInStrm = null, ctrlInStrm = null;
	SockOutputStream dataOutStrm = null, ctrlOutStrm = null;
	String destinationClientName = null;
	/**
	 * Keys are "clientName:dataPort" and values are the address to send to. write reads this map
	 * on every packet, so added or removed entries apply from the next packet.
	 */
	Map<String, InetAddress> clientNamePortMap = new ConcurrentHashMap<String, InetAddress>();
	ClientGui clientGui = null;

	public RTPSocketAdapter(InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort, ClientGui clientGui) throws IOException {
		this(localAddress, localPort, remoteAddress, remotePort, 1, clientGui);
	}

	public RTPSocketAdapter(InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort, int ttl, ClientGui clientGui)
			throws IOException {
		try {
			if (localAddress.getHostName().equalsIgnoreCase(remoteAddress.getHostName()) && localPort == remotePort) {
				System.out.println("same port on same machine for transmit and recieve!!!!");
			}

			this.clientGui = clientGui;
			// Multicast sockets bind both ports on every interface, so localAddress is not used in
			// this branch; both sockets join the group at remoteAddress.
			if (remoteAddress.isMulticastAddress()) {
				dataSock = new MulticastSocket(localPort);
				ctrlSock = new MulticastSocket(localPort + 1);

				((MulticastSocket) dataSock).joinGroup(remoteAddress);
				((MulticastSocket) dataSock).setTimeToLive(ttl);

				((MulticastSocket) ctrlSock).joinGroup(remoteAddress);
				((MulticastSocket) ctrlSock).setTimeToLive(ttl);
			} else {
				// control socket uses the port after the data port
				dataSock = new DatagramSocket(localPort, localAddress);
				ctrlSock = new DatagramSocket(localPort + 1, localAddress);
			}
		} catch (SocketException se) {
			Logger.logStackTrace(se.getStackTrace());
			// A socket already open would keep its port bound.
			if (dataSock != null)
				dataSock.close();
			if (ctrlSock != null)
				ctrlSock.close();
			throw new IOException(se.getMessage());
		}
		// Reached only after both sockets opened, since a SocketException above is rethrown.
		this.localAddress = localAddress;
		this.localPort = localPort;
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Created and started on the first call only, and later calls return the same stream; the null
	 * check keeps the Thread from being started twice, which would throw.
	 */
	public PushSourceStream getDataInputStream() throws IOException {
		if (dataInStrm == null) {
			dataInStrm = new SockInputStream(dataSock, remoteAddress, remotePort);
			dataInStrm.start();
		}
		return dataInStrm;
	}

	public OutputDataStream getDataOutputStream() throws IOException {
		if (dataOutStrm == null) {
			dataOutStrm = new SockOutputStream(dataSock, remoteAddress, remotePort,clientGui);
		}
		return dataOutStrm;
	}

	/**
	 * Expects control traffic from the port after remotePort, matching the +1 pairing of the local
	 * sockets.
	 */
	public PushSourceStream getControlInputStream() throws IOException {
		if (ctrlInStrm == null) {
			ctrlInStrm = new SockInputStream(ctrlSock, remoteAddress, remotePort + 1);
			ctrlInStrm.start();
		}
		return ctrlInStrm;
	}

	public OutputDataStream getControlOutputStream() throws IOException {
		if (ctrlOutStrm == null)
			ctrlOutStrm = new SockOutputStream(ctrlSock, remoteAddress, remotePort + 1,clientGui);
		return ctrlOutStrm;
	}

	public String getDestinationClientName() {
		return destinationClientName;
	}

	public void setDestinationClientName(String destinationClientName) {
		this.destinationClientName = destinationClientName;
	}

	public boolean isSendToRemoteClient() {
		return sendToRemoteClient;
	}

	public void setSendToRemoteClient(boolean sendToRemoteClient) {
		this.sendToRemoteClient = sendToRemoteClient;
	}

	public Map<String, InetAddress> getClientNamePortMap() {
		return clientNamePortMap;
	}

	public void setClientNamePortMap(Map<String, InetAddress> clientNamePortMap) {
		this.clientNamePortMap = clientNamePortMap;
	}

	/**
	 * Stops both reader loops before closing the sockets. A receive pending in read ends when its
	 * socket closes, and read then returns -1. dataOutStrm.close already closes dataSock, so the
	 * second close of that socket has no effect.
	 */
	public void close() {
		if (dataInStrm != null)
			dataInStrm.kill();
		if (ctrlInStrm != null)
			ctrlInStrm.kill();
		if (dataOutStrm != null)
			dataOutStrm.close();
		try {
			if (dataSock != null)
				dataSock.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (ctrlSock != null)
				ctrlSock.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Buffer sizes apply to the data socket only; the control socket keeps its defaults.
	 */
	public void setReceiveBufferSize(int size) throws IOException {
		dataSock.setReceiveBufferSize(size);
	}

	public int getReceiveBufferSize() {
		try {
			return dataSock.getReceiveBufferSize();
		} catch (Exception e) {
			return -1;
		}
	}

	public void setSendBufferSize(int size) throws IOException {
		dataSock.setSendBufferSize(size);
	}

	public int getSendBufferSize() {
		try {
			return dataSock.getSendBufferSize();
		} catch (Exception e) {
			return -1;
		}
	}

	public double getRTCPBandwidthFraction() {
		return -1;
	}

	public double getRTCPSenderBandwidthFraction() {
		return -1;
	}

	/**
	 * Outgoing stream bound to one socket. port is remotePort for data and remotePort + 1 for
	 * control, and write uses only its difference from remotePort.
	 */
	class SockOutputStream implements OutputDataStream {

		DatagramSocket sock;
		InetAddress addr;
		int port;
		ClientGui clientGui=null;

		public SockOutputStream(DatagramSocket s, InetAddress addr, int port,ClientGui clientGui) {
			sock = s;
			this.addr = addr;
			this.port = port;
			this.clientGui=clientGui;
		}

		@Override
		public int write(byte[] data, int off, int len) {
			try {
				// Only the off..len slice is the packet, as for the datagram below.
				String rtpDataInBase64 = DatatypeConverter.printBase64Binary(Arrays.copyOfRange(data, off, off + len));
				// local clients get the packet directly, remote clients through the server stream
				for (Map.Entry<String, InetAddress> entry : clientNamePortMap.entrySet()) {
					// A key without a colon, or with a non-numeric port, throws here. The catch
					// then returns -1, and the entries after it get nothing for this packet.
					String[] clientNamePort = entry.getKey().split(":");
					String theClientName = clientNamePort[0];
					// The key holds the data port; the control stream goes to the port after it,
					// where the peer's control socket listens.
					String theClientPort = String.valueOf(Integer.valueOf(clientNamePort[1]) + port - remotePort);
					// Names are compared case-insensitively. A match goes out as a raw datagram to
					// the mapped address and that port.
					if (clientGui.getLocalClientName().equalsIgnoreCase(theClientName)) {
						// Example: key "user1:6000" on the control stream, where port is
						// remotePort + 1, sends to 6001; on the data stream it sends to 6000.
						int clientPort = Integer.valueOf(theClientPort);
						sock.send(new DatagramPacket(data, off, len, entry.getValue(), clientPort));
					} else {
						if (sendToRemoteClient) {
							// Other names get one text line on the server stream: the target name,
							// the computed port between the startPort and endPort markers, and the
							// packet in Base64.
							clientGui.getServerMsgStream().println("rtpData" + "10954261" + theClientName + ClientGui.getParser() + "startPort" + theClientPort + "endPort" + rtpDataInBase64);
						}
					}
				}
				// Reports the whole slice as written even when the map is empty and nothing was
				// sent.
				return len;
			} catch (Exception e) {
				Logger.logStackTrace(e.getStackTrace());
				return -1;
			}
		}

		public void close() {
			try {
				if (sock != null)
					sock.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reader for one socket that is also the thread feeding JMF. dataRead is the wake-up flag,
	 * guarded by this object's monitor, and done ends the loop.
	 */
	class SockInputStream extends Thread implements PushSourceStream {

		DatagramSocket sock;
		InetAddress addr;
		int port;
		boolean done = false;
		boolean dataRead = false;
		SourceTransferHandler sth = null;

		public SockInputStream(DatagramSocket s, InetAddress addr, int port) {
			sock = s;
			this.addr = addr;
			this.port = port;
		}

		/**
		 * Blocks until one datagram arrives and returns its length; receive truncates a datagram
		 * longer than len. Returns -1 when the socket is closed or receiving fails.
		 */
		public int read(byte[] buf, int offset, int len) {
			DatagramPacket p = null;
			try {
				// addr and port only fill the packet; receive overwrites them with the sender's,
				// so datagrams from any source are taken.
				p = new DatagramPacket(buf, offset, len, addr, port);

				if (!sock.isClosed())
					sock.receive(p);
				else {
					Logger.ISHOW_LOGGER.log(Level.INFO, "Socked was closed. Can't receive on closed socket...");
					return -1;
				}
			} catch (IOException ioe) {
				Logger.logStackTrace(ioe.getStackTrace());
				return -1;
			} catch (Exception e) {
				Logger.logStackTrace(e.getStackTrace());
				return -1;
			}
			// Raising the flag after each datagram makes run call the handler again for the next
			// one.
			synchronized (this) {
				dataRead = true;
				this.notify();
			}
			return p.getLength();
		}

		/**
		 * If a handler was set before the thread started, the first transfer is scheduled at once.
		 */
		public synchronized void start() {
			super.start();
			if (sth != null) {
				dataRead = true;
				this.notify();
			}
		}

		/**
		 * The notify wakes run if it is waiting, so the loop sees done and exits; a receive
		 * already in progress is not interrupted.
		 */
		public synchronized void kill() {
			done = true;
			this.notify();
		}

		public int getMinimumTransferSize() {
			return 2048;
		}

		/**
		 * Setting a handler at any time triggers one transfer right away.
		 */
		public synchronized void setTransferHandler(SourceTransferHandler sth) {
			this.sth = sth;
			dataRead = true;
			this.notify();
		}

		public ContentDescriptor getContentDescriptor() {
			return null;
		}

		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream() {
			return false;
		}

		public Object[] getControls() {
			return new Object[0];
		}

		public Object getControl(String type) {
			return null;
		}

		/**
		 * Each round waits for the flag, clears it and hands this stream to the handler's
		 * transferData. An interrupt during the wait is logged and the wait resumes, but the
		 * transfer for that round is skipped. Exceptions from the handler are logged and the loop
		 * goes on.
		 */
		public void run() {

			while (!done) {
				boolean errorOccurred = false;
				synchronized (this) {
					while (!dataRead && !done) {
						try {
							this.wait();
						} catch (InterruptedException ie) {
							Logger.logStackTrace(ie.getStackTrace());
							errorOccurred = true;
						}
					}
					dataRead = false;
				}
				if (sth != null && !done && !errorOccurred) {
					try {
						sth.transferData(this);

					} catch (Exception e) {
						Logger.logStackTrace(e.getStackTrace());
					}
				}
			}
		}
	}
}
