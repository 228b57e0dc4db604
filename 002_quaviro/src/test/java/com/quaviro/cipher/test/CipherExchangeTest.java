/*
 * Starts CipherServer.serve on a free loopback port in a background thread. It then runs
 * CipherTest.main against that server while capturing Logger.ISHOW_LOGGER records, and checks that
 * the server's reply is logged.
 */
package com.quaviro.cipher.test;

import static org.junit.Assert.assertTrue;

import com.quaviro.common.logging.Logger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

import stubs.cipher.CipherServer;

/** J03: CipherTest's encrypted exchange with the server stand-in. */
public class CipherExchangeTest {

    @Test
    public void exchangeWithTheServerLogsItsReply() throws Exception {
        List<String> messages = new ArrayList<>();
        Handler capture = new Handler() {
            public void publish(LogRecord record) { messages.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The server gets a 24-byte key, the length of a DESede key.
        Thread server = new Thread(() -> CipherServer.serve(listener, "PLACEHOLDER_KEY_24_BYTES".getBytes()));
        // A daemon thread cannot keep the JVM alive if serve is still blocked after the test.
        server.setDaemon(true);
        server.start();
        Logger.ISHOW_LOGGER.addHandler(capture);
        try {
            CipherTest.main(new String[] {"127.0.0.1", String.valueOf(listener.getLocalPort())});
        } finally {
            Logger.ISHOW_LOGGER.removeHandler(capture);
            // Closing the listener in finally releases the port even when main throws.
            listener.close();
        }
        // 7082 characters and a newline are sent; only the 885 whole blocks (7080 bytes) leave the client
        assertTrue(messages.contains("Server message = received 7080 characters"));
    }
}
