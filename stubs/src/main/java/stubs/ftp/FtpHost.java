package stubs.ftp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stands in for the FTP host that FTPFileUpload, FTPSecureFileUpload and FTPSecureFileDownload
 * talk to: Apache FtpServer on 127.0.0.1 (passive data ports there too) with one user who may
 * write in a home folder. Plain FTP, and explicit TLS (AUTH TLS) with a self-signed certificate
 * that keytool makes at every start; the keystore file is deleted once it is loaded.
 *
 * Usage: FtpHost [port [user [password [homeFolder]]]]
 */
public class FtpHost {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2121;
        String user = args.length > 1 ? args[1] : "ftpuser1";
        String home = args.length > 3 ? args[3] : "ftp-home";
        start(port, user, args.length > 2 ? args[2] : "PASSWORD_PLACEHOLDER", new File(home));
        System.out.println("FTP host on 127.0.0.1:" + port + ", user " + user + ", home " + new File(home).getAbsolutePath());
    }

    /** Starts the server and returns it; stop() ends it. */
    public static FtpServer start(int port, String user, String password, File home) throws Exception {
        home.mkdirs();
        File keyDir = Files.createTempDirectory("ftphost").toFile();
        File keystore = new File(keyDir, "ks.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("changeit");
        ssl.setKeystoreType("PKCS12");

        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        listener.setImplicitSsl(false);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        keystore.delete();
        keyDir.delete();

        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        account.setAuthorities(List.<Authority>of(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.getUserManager().save(account);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}
