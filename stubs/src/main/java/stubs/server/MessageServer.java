package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the conference server that the client (com.quaviro.ui.ClientGui) signs in to, which
 * is not in the tree. Text lines over TCP:
 * - sign-in: a client's first line is its name; the server answers it with the same line.
 * - every later line is [kind: 15 characters][target name][PARSER][rest], as the client's
 *   "rtpData10954261..." and "935420privatefl..." lines are. The server hands the line to the client
 *   signed in under the target name (ignoring case), with the target name replaced by the sender's,
 *   so the receiver knows who sent it. A line for nobody signed in is dropped.
 */
public class MessageServer extends Thread {
	public static final int KIND_LENGTH = 15;
	public static final String PARSER = "<parser>";

	private final ServerSocket serverSocket;
	private final Map<String, PrintStream> clients = new ConcurrentHashMap<String, PrintStream>();

	public MessageServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		setDaemon(true);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				new Thread() {
					@Override
					public void run() {
						serve(socket);
					}
				}.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void serve(Socket socket) {
		String name = null;
		PrintStream out = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
			name = in.readLine();
			if (name == null) {
				return;
			}
			clients.put(name.toLowerCase(), out);
			out.println(name);
			System.out.println(name + " signed in");
			String line;
			while ((line = in.readLine()) != null) {
				int parserIndex = line.indexOf(PARSER, KIND_LENGTH);
				PrintStream target = parserIndex < 0 ? null : clients.get(line.substring(KIND_LENGTH, parserIndex).toLowerCase());
				if (target != null) {
					target.println(line.substring(0, KIND_LENGTH) + name + line.substring(parserIndex));
				} else {
					System.out.println("Dropped a line from " + name + " for nobody signed in: " + line.substring(0, Math.min(line.length(), 60)));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (name != null) {
				clients.remove(name.toLowerCase(), out);
				System.out.println(name + " left");
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serves on the port given as the first argument (38770 without one) until the process ends.
	 */
	public static void main(String[] args) throws IOException {
		MessageServer server = new MessageServer(args.length > 0 ? Integer.parseInt(args[0]) : 38770);
		System.out.println("Message server listening on port " + server.getPort());
		server.run();
	}
}
