/*
 * Starts an FTP host once per class on a free port, with one user whose home is a temporary
 * folder, and drives the upload and download mains with the same six arguments. The tests check
 * what lands in the home folder and what the mains print. A plain upload stores Base64 text and
 * secure transfers round-trip the bytes. A bad login, a refused or failed STOR and a missing local
 * file each leave no remote file.
 */
package com.quaviro.common.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ftp.FtpHost;

/** J04-J06: the three mains against the FTP host stand-in (Apache FtpServer, explicit TLS). */
public class FTPTransferTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static FtpServer server;
    private static File home;
    private static File local;
    private static byte[] data = new byte[20000];
    private static String port;

    @BeforeClass
    public static void startHost() throws Exception {
        // Binding port 0 and closing the socket again yields a port number that was free a moment
        // ago for the host to use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = String.valueOf(free.getLocalPort());
        }
        home = tmp.newFolder("home");
        server = FtpHost.start(Integer.parseInt(port), "ftpuser1", "secret", home);
        // Seed 4 makes every run upload the same 20000 bytes.
        new Random(4).nextBytes(data);
        local = tmp.newFile("local.bin");
        Files.write(local.toPath(), data);
    }

    @AfterClass
    public static void stopHost() {
        // Stops the host so its ports are freed after the class.
        server.stop();
    }

    private static String[] args(String password, File localFile, String remoteName) {
        // Argument order for all three mains: host, port, user, password, local file, remote name.
        return new String[] {"127.0.0.1", port, "ftpuser1", password, localFile.getPath(), remoteName};
    }

    @Test
    public void plainUploadStoresBase64AndSecureDownloadGivesBackTheBytes() throws Exception {
        FTPFileUpload.main(args("secret", local, "plain.bin"));
        // The remote file holds the Base64 text of the data, yet the secure download of it yields
        // the raw bytes again.
        assertEquals(Base64.getEncoder().encodeToString(data), Files.readString(new File(home, "plain.bin").toPath()));
        File back = new File(tmp.getRoot(), "plain.out");
        FTPSecureFileDownload.main(args("secret", back, "plain.bin"));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void secureUploadThenSecureDownloadGivesBackTheBytes() throws Exception {
        FTPSecureFileUpload.main(args("secret", local, "secure.bin"));
        File back = new File(tmp.getRoot(), "secure.out");
        FTPSecureFileDownload.main(args("secret", back, "secure.bin"));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void wrongPasswordStoresNothingAndIsReported() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main reports the failed login on standard output rather than by throwing, so that output
        // is captured here and restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            FTPSecureFileUpload.main(args("wrong", local, "refused.bin"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("FTP login failed"));
        assertFalse(new File(home, "refused.bin").exists());
    }

    /** An account without write rights is refused the STOR; a missing folder fails it after the data connection opened. */
    @Test
    public void refusedOrFailedSecureUploadIsReportedAsAnError() throws Exception {
        // A user with no authorities granted has no write permission, so the server refuses its
        // STOR.
        BaseUser reader = new BaseUser();
        reader.setName("reader");
        reader.setPassword("secret");
        reader.setHomeDirectory(home.getAbsolutePath());
        ((DefaultFtpServer) server).getUserManager().save(reader);
        File small = tmp.newFile("small.txt");
        Files.writeString(small.toPath(), "hello");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            FTPSecureFileUpload.main(new String[] {"127.0.0.1", port, "reader", "secret", small.getPath(), "readonly.txt"});
            FTPSecureFileUpload.main(args("secret", small, "missing/small.txt"));
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString(), printed.toString().contains("uploaded successfully"));
        assertTrue(printed.toString(), printed.toString().contains("Error storing file on remote ftp server"));
        assertFalse(new File(home, "readonly.txt").exists());
    }

    @Test
    public void missingLocalFileUploadsNothing() {
        File missing = new File(tmp.getRoot(), "missing.bin");
        // Neither main throws on a missing local file, and no remote file is created.
        FTPSecureFileUpload.main(args("secret", missing, "secure-missing.bin"));
        FTPFileUpload.main(args("secret", missing, "plain-missing.bin"));
        assertFalse(new File(home, "secure-missing.bin").exists());
        assertFalse(new File(home, "plain-missing.bin").exists());
    }
}
