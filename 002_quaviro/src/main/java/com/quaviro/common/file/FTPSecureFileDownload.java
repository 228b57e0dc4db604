/*
 * Fetches a file that an FTPS server holds as Base64 text and writes the decoded bytes to a local
 * path. The instance getFile connects with explicit TLS, checks the reply, logs in and protects
 * the data channel. It then retrieves the remote file into a temp file, reads that file back
 * through the static getFile overload and decodes it. Progress and failures are printed, and main
 * supplies a default for each missing argument.
 */
package com.quaviro.common.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPSecureFileDownload {
    
    public FTPSecureFileDownload() {
        
    }
    
    public void getFile(String host, int port, String username, String password, String localFilename, String remoteFilename) {
        try {
               // false selects explicit mode, where TLS is negotiated after a plain connect rather
               // than at connect time.
               FTPSClient ftpClient = new FTPSClient(false);
               ftpClient.connect(host, port);
               int reply = ftpClient.getReplyCode();
               System.out.println("ftp reply: " + reply);
               // Only a 2xx reply to the connect leads on to login.
               if(FTPReply.isPositiveCompletion(reply)){
                   System.out.println("positive ftp reply completion");
                   if(ftpClient.login(username, password)){
                       System.out.println("Login success");
                       // PBSZ 0 has to precede PROT, and PROT P makes the data connection
                       // encrypted as well as the control connection.
                       ftpClient.execPBSZ(0);
                       ftpClient.execPROT("P");
                       ftpClient.enterLocalPassiveMode();
                       
                       // The remote name is the temp-file prefix, so it must be at least three
                       // characters long. A shorter name makes createTempFile throw
                       // IllegalArgumentException, which is not caught here.
                       File tempFile = File.createTempFile(remoteFilename, "");
                       FileOutputStream fos = new FileOutputStream(tempFile);
                       // The local file is created or truncated before the transfer starts, so a
                       // failed download still leaves it empty.
                       OutputStream os = new FileOutputStream(localFilename);
                       System.out.println("Downloading file: " + remoteFilename + " from remote FTP server");
                       boolean downloaded = ftpClient.retrieveFile(remoteFilename, fos);
                       if (downloaded) {
                           // the remote file holds Base64 text; decode it back to the original bytes
                           String fileContentInBase64Format = getFile(tempFile.getAbsolutePath());
                           // FileOutputStream does no buffering, so the temp file read just before
                           // already holds every retrieved byte even though fos is still open.
                           byte[] originalFileBytes = DatatypeConverter.parseBase64Binary(fileContentInBase64Format);
                           
                           os.write(originalFileBytes);
                           os.close();
                           fos.close();
                           System.out.println("Downloaded file " + remoteFilename + " successfully");
                       } else {
                           System.out.println("Could not download file");
                       } 
                       
                       // Logout only follows a successful login, while the disconnect below runs
                       // after either login outcome.
                       ftpClient.logout();
                       System.out.println("Logged out from ftp client");
                   } else{
                       System.out.println("FTP login failed");
                   }
                   
                   ftpClient.disconnect();
                   System.out.println("FTP disconnected");
                   
               } else{
                   System.out.println("FTP connect to host failed");
               }
        } catch(IOException ioe) {
            ioe.printStackTrace();
            System.out.println("FTP client received network error");
        } catch(NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            System.out.println("FTP client could not use SSL algorithm");
        }
    
    }
    
    /**
     * Reads the whole file into one array sized by File.length() and decodes it as UTF-8. Any
     * IOException is swallowed and the result is an empty string.
     */
    public static String getFile(String file) {
        StringBuilder content = new StringBuilder();
        InputStream is = null;
        try {
            File theFile = new File(file);
            is = new FileInputStream(theFile);
            byte[] byteBuffer = new byte[(int) theFile.length()];
            is.read(byteBuffer);
            content.append(new String(byteBuffer, "UTF-8"));
        } catch (IOException e) {
        }
        return content.toString();
    }
    
    public static void main(String[] args) {
        FTPSecureFileDownload ftpSecureFileDownload = new FTPSecureFileDownload();
          String remoteFileName = args.length > 5 ? args[5] : "file4357589106727389049.jpg";
          // Arguments are host, port, user, password, local path and remote name. The default
          // local path ends in the remote name.
          ftpSecureFileDownload.getFile(args.length > 0 ? args[0] : "www.uploads.example", args.length > 1 ? Integer.parseInt(args[1]) : 21, args.length > 2 ? args[2] : "ftpuser1", args.length > 3 ? args[3] : "PASSWORD_PLACEHOLDER", args.length > 4 ? args[4] : "C:\\Users\\Public\\Pictures\\Sample Pictures\\" + remoteFileName, remoteFileName);
          System.out.println("http://www.files.example/ftpuser1/" + remoteFileName);
      
    }
}
