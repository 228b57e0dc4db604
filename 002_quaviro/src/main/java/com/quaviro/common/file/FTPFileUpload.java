/*
 * Uploads a local file to an FTP server as Base64 text. main fills each missing command-line
 * argument with a default, calls putFile, and prints a URL built from the remote name. putFile
 * connects, logs in, reads the whole file into memory, encodes it and stores the encoded text
 * under the remote name. Every error is printed rather than thrown, and finally closes the
 * connection if it is still open.
 */
package com.quaviro.common.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPFileUpload {

    public static void main(String[] args) {
        FTPFileUpload ftpFileUpload = new FTPFileUpload();
        try {
            // createTempFile makes an empty file and only its name is kept, for example "file"
            // plus random digits, with ".portal" appended.
            String remoteFileName = args.length > 5 ? args[5] : File.createTempFile("file", "").getName() + ".portal";
            // Arguments are host, port, user, password, local path and remote name, in that order.
            // A non-numeric port makes parseInt throw NumberFormatException, which the IOException
            // catch does not handle.
            ftpFileUpload.putFile(args.length > 0 ? args[0] : "files.example", args.length > 1 ? Integer.parseInt(args[1]) : 21, args.length > 2 ? args[2] : "ftpuser1", args.length > 3 ? args[3] : "PASSWORD_PLACEHOLDER", args.length > 4 ? args[4] : "C:\\Users\\Public\\Pictures\\Sample Pictures\\Tulips.jpg", remoteFileName  );
            // putFile returns no result, so this URL is printed whether or not the store
            // succeeded.
            System.out.println("http://www.files.example/ftpuser1/" + remoteFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void putFile(String server, int port, String user, String pass, String localFileName, String remoteFileName  ) {
        String extension = ".sampleapp-portal";
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(server, port);
            ftpClient.login(user, pass);
            ftpClient.enterLocalPassiveMode();

            // ASCII type suits the payload because printBase64Binary emits no line breaks, so
            // end-of-line translation has nothing to alter.
            ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
            InputStream is = null;

            File firstLocalFile = new File(localFileName);   
            try {
                // This takes everything from the last dot onward. With no dot, substring(-1)
                // throws, the exception is caught here, and the default suffix stays.
                extension = firstLocalFile.getAbsolutePath().substring(firstLocalFile.getAbsolutePath().lastIndexOf("."));
            } catch(Exception e) {
                e.printStackTrace();
            }
            byte[] fileBytes = new byte[(int) firstLocalFile.length()];
            InputStream inputStream;
            try {
                inputStream = new FileInputStream(firstLocalFile);
                inputStream.read(fileBytes);
            } catch (IOException e) {
                // nothing is uploaded when the local file cannot be read
                throw e;
            }
            // the file is uploaded as Base64 text
            String fileAsBase64BinaryText = DatatypeConverter.printBase64Binary(fileBytes);
            is = new ByteArrayInputStream(fileAsBase64BinaryText.getBytes("UTF-8"));

            System.out.println("Start uploading first file");
            boolean done = ftpClient.storeFile(remoteFileName, is);
            is.close();
            if (done) {
                System.out.println("The first file is uploaded successfully.");
            }

        } catch (IOException ex) {
            System.out.println("Error: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
