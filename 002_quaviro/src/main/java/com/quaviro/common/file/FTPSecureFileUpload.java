/*
 * Sends a local file to an FTPS server in the Base64 text form that FTPSecureFileDownload decodes.
 * putFile connects with explicit TLS, logs in, protects the data channel and selects binary type.
 * It then encodes the file, writes the text to a temp file with writeToFile, and streams that file
 * through storeFileStream, confirming with completePendingCommand. Errors are printed, not thrown,
 * and finally deletes the temp file once it has been created.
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

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPSecureFileUpload {
    
    public FTPSecureFileUpload() {
        
    }
    
    public void putFile(String host, int port, String username, String password, String localFilename, String remoteFilename) {
      // Declared outside the try so that finally can delete the temp file however the upload ends.
      File temp = null;  
      try {
            FTPSClient ftpClient = new FTPSClient(false);
            ftpClient.connect(host, port);
            int reply = ftpClient.getReplyCode();
            System.out.println("ftp reply: " + reply);
            if(FTPReply.isPositiveCompletion(reply)){
                System.out.println("positive ftp reply completion");
                if(ftpClient.login(username, password)){
                    System.out.println("Login success");
                    ftpClient.execPBSZ(0);
                    ftpClient.execPROT("P");
                    ftpClient.enterLocalPassiveMode();
                    // Binary type sends the temp file's bytes with no end-of-line translation.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    InputStream is = null;
                    
                    File firstLocalFile = new File(localFilename);   
                    byte[] fileBytes = new byte[(int) firstLocalFile.length()];
                    String extension = ".sampleapp-portal";
                    try {
                        // For example, Tulips.jpg gives ".jpg". With no dot, substring(-1) throws
                        // and the default suffix is kept.
                        extension = firstLocalFile.getAbsolutePath().substring(firstLocalFile.getAbsolutePath().lastIndexOf("."));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    InputStream inputStream;
                    try {
                        inputStream = new FileInputStream(firstLocalFile);
                        inputStream.read(fileBytes);
                    } catch (IOException e) {
                        // nothing is uploaded when the local file cannot be read
                        throw e;
                    }
                    // the file is uploaded as Base64 text via a temporary file
                    String fileAsBase64BinaryText = DatatypeConverter.printBase64Binary(fileBytes);
                    
                    // The prefix is the local file name, which must be at least three characters
                    // long, and the suffix is the extension. For example, Tulips.jpg gives
                    // "Tulips.jpg" plus random digits plus ".jpg".
                    temp = File.createTempFile(firstLocalFile.getName(), extension);
                    // writeToFile reports no failure, so the stream below uploads whatever the
                    // temp file holds.
                    writeToFile(fileAsBase64BinaryText, temp.getAbsolutePath(), false);
                    is = new FileInputStream(temp);
                    // storeFileStream sends STOR and returns the data connection's stream, or null
                    // when the server rejects the command.
                    OutputStream outputStream = ftpClient.storeFileStream(remoteFilename);
                    
                    // The loop copies up to 4096 bytes per pass and ends when read returns -1 at
                    // end of file.
                    byte[] buffer = new byte[4096];
                    int read = 0;
                    System.out.println("Start uploading first file");
                    // a null stream means the server refused the transfer
                    while(outputStream != null && (read=is.read(buffer)) != -1){
                       outputStream.write(buffer, 0, read);
                    }
                    boolean done = false;
                    is.close();      
                    if (outputStream != null) {
                       // The data stream must be closed before completePendingCommand, which waits
                       // for the server's final reply.
                       outputStream.close();
                       // the server's reply to the transfer tells whether the file was stored
                       done = ftpClient.completePendingCommand();
                    }
                    if (done) {
                       System.out.println("The first file is uploaded successfully.");
                    } else {
                       System.out.println("Error storing file on remote ftp server");
                    }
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
      } finally {
          // Runs after success and failure alike, removing the Base64 temp copy.
          if ((temp != null) && temp.exists()) {
              // clean up
              temp.delete();
          }
      }
    }
    
  /**
   * Writes the string as UTF-8, replacing the file's contents unless append is true. A missing
   * file is created first, and any IOException is dropped silently.
   */
  public static void writeToFile(String content, String fileName, boolean append) {
      try {

              File file = new File(fileName);
              // if file doesnt exists, then create it
              if (!file.exists()) {
                      file.createNewFile();
              }
              OutputStream os = new FileOutputStream(file, append);
              os.write(content.getBytes("UTF-8"));
              os.close();

      } catch (IOException e) {
      }
  }
    
      public static void main(String[] args) {
          FTPSecureFileUpload ftpSecureFileUpload = new FTPSecureFileUpload();
          try {
              String localFileName = args.length > 4 ? args[4] : "C:\\Users\\Public\\Pictures\\Sample Pictures\\Tulips.jpg";
              String extension = ".sampleapp-portal";
              try {
                  // A name with no dot makes substring(-1) throw, which is caught so the default
                  // suffix is kept.
                  extension = localFileName.substring(localFileName.lastIndexOf("."));
              } catch(Exception e) {
                  e.printStackTrace();
              }
              // Only the temp file's name is used, for example "file" plus random digits, followed
              // by the extension such as ".jpg".
              String remoteFileName = args.length > 5 ? args[5] : File.createTempFile("file", "").getName() + extension;
              // A non-numeric second argument makes parseInt throw NumberFormatException, which
              // the IOException catch does not handle.
              ftpSecureFileUpload.putFile(args.length > 0 ? args[0] : "www.uploads.example", args.length > 1 ? Integer.parseInt(args[1]) : 21, args.length > 2 ? args[2] : "ftpuser1", args.length > 3 ? args[3] : "PASSWORD_PLACEHOLDER", localFileName, remoteFileName);
              System.out.println("http://www.files.example/ftpuser1/" + remoteFileName);
          } catch (IOException e) {
              e.printStackTrace();
          }
      }
    
  }
