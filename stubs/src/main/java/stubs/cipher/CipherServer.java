package stubs.cipher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the server that CipherTest talks to (192.168.0.1:38769, not in the tree). Per
 * connection it reads the DESede-encrypted bytes the client sends until the client goes quiet
 * for a second (CipherTest never closes its CipherOutputStream, so its last partial block and
 * newline never arrive), decrypts the whole blocks with the shared key, answers with one
 * encrypted line "received N characters" and closes the connection.
 *
 * Usage: CipherServer [port [24-byte key]]
 */
public class CipherServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 38769;
        String key = args.length > 1 ? args[1] : "PLACEHOLDER_KEY_24_BYTES";
        ServerSocket listener = new ServerSocket(port);
        System.out.println("Cipher server on port " + port);
        serve(listener, key.getBytes());
    }

    /** Answers the connections to listener one after another, until it is closed. */
    public static void serve(ServerSocket listener, byte[] key) {
        SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
        while (!listener.isClosed()) {
            try (Socket client = listener.accept()) {
                client.setSoTimeout(1000);
                InputStream in = client.getInputStream();
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    try {
                        int read = in.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        received.write(buffer, 0, read);
                    } catch (SocketTimeoutException quiet) {
                        if (received.size() > 0) {
                            break;
                        }
                    }
                }
                Cipher decrypt = Cipher.getInstance("DESede/ECB/NoPadding");
                decrypt.init(Cipher.DECRYPT_MODE, secretKey);
                String text = new String(decrypt.doFinal(received.toByteArray(), 0, received.size() / 8 * 8));
                Cipher encrypt = Cipher.getInstance("DESede");
                encrypt.init(Cipher.ENCRYPT_MODE, secretKey);
                client.getOutputStream().write(encrypt.doFinal(("received " + text.length() + " characters\n").getBytes()));
            } catch (Exception e) {
                if (!listener.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }
}
