/*
 * Tests DESEDE text encryption, first in memory and then over a socket. It builds a long digit
 * string, swaps line breaks for markers through DESEDEPadUtil, and encrypts and decrypts it once
 * with a fixed 24-byte key. It then wraps a socket's streams in cipher streams that reuse the same
 * two Cipher objects. It sends the string as one line and logs the single line that comes back.
 * The host and port come from the first two arguments, with defaults when they are absent.
 */
package com.quaviro.cipher.test;

import com.quaviro.cipher.DESEDEPadUtil;
import com.quaviro.common.logging.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CipherTest
{

    public static void main(String[] args)
    {
        String algorithm = "DESEDE";
        String SERVER_ADDRESS = args.length > 0 ? args[0] : "192.168.0.1";
        // A non-numeric second argument makes parseInt throw NumberFormatException, which none of
        // the catch blocks below handle.
        int SERVER_PORT = args.length > 1 ? Integer.parseInt(args[1]) : 38769;
        try
        {
            StringBuilder originalBuilder = new StringBuilder();
            // Appending 0 to 2047 gives 10 one-digit, 90 two-digit, 900 three-digit and 1048
            // four-digit numbers, so 7082 characters with no line breaks.
            for (int i = 0; i < 2048; i++)
            {
                originalBuilder.append(i);
            }

            Logger.ISHOW_LOGGER.log(Level.INFO, "Original message length = " + originalBuilder.length());
            // The String overload only swaps newline and return characters for markers, so the
            // length stays 7082 here. The later line-based exchange needs the message to hold no
            // raw line break.
            String original = DESEDEPadUtil.padMessage(originalBuilder.toString());
            Logger.ISHOW_LOGGER.log(Level.INFO, "Padded original length = " + original.length());
            Logger.ISHOW_LOGGER.log(Level.INFO, "Original data = " + original);
            SecretKey secretKey = null;

            String password = "PLACEHOLDER_KEY_24_BYTES"; // DESEDE key of 24 bytes
            byte[] DESEDEKey = password.getBytes();
            secretKey = new SecretKeySpec(DESEDEKey, algorithm);

            Logger.ISHOW_LOGGER.log(Level.INFO, "secretyKey = " + secretKey);
            // encrypt
            Cipher encryptCipher = Cipher.getInstance(algorithm);
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedData = encryptCipher.doFinal(original.getBytes());
            // Decoding ciphertext with the platform charset maps arbitrary bytes to characters, so
            // this log line is not a faithful copy of the encrypted bytes.
            Logger.ISHOW_LOGGER.log(Level.INFO, "Encrypted data = " + new String(encryptedData));
            
            // decrypt
            Cipher decryptCipher = Cipher.getInstance(algorithm);
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
            // doFinal resets each Cipher to its initialized state, which lets the socket streams
            // below reuse both objects without another init.
            byte[] decryptedData = decryptCipher.doFinal(encryptedData);
            Logger.ISHOW_LOGGER.log(Level.INFO, "Decrypted data = " + new String(decryptedData));

            Socket server = new Socket(SERVER_ADDRESS, SERVER_PORT);
            // readLine returns once the decrypted stream yields a line end, or null if the stream
            // ends first.
            BufferedReader serverBufferedReader = new BufferedReader(new InputStreamReader(new CipherInputStream(server.getInputStream(), decryptCipher)));
            PrintStream serverPrintStream = new PrintStream(new CipherOutputStream(server.getOutputStream(), encryptCipher));

            Logger.ISHOW_LOGGER.log(Level.INFO, "Sending " + original + " to server");
            // println writes the message followed by the line separator, and that separator is
            // what the reading side waits for.
            serverPrintStream.println(original);
            String serverMessage = serverBufferedReader.readLine();
            Logger.ISHOW_LOGGER.log(Level.INFO, "Server message = " + serverMessage);

            // Closing the socket also closes the streams obtained from it.
            server.close();
            
        }
        catch (NoSuchAlgorithmException e)
        {
            Logger.logStackTrace(e.getStackTrace());
        }
        catch (NoSuchPaddingException e)
        {
            Logger.logStackTrace(e.getStackTrace());
        }
        catch (InvalidKeyException e)
        {
            Logger.logStackTrace(e.getStackTrace());
        }
        catch (IllegalBlockSizeException e)
        {
            Logger.logStackTrace(e.getStackTrace());
        }
        catch (BadPaddingException e)
        {
            Logger.logStackTrace(e.getStackTrace());
        }

        catch (FileNotFoundException e)
        {
            // FileNotFoundException extends IOException, so this handler must come before the
            // general IOException one or the code would not compile.
            Logger.logStackTrace(e.getStackTrace());
        }
        catch (IOException e)
        {
            // This also covers a failed connection in the Socket constructor and errors while
            // reading or writing.
            Logger.logStackTrace(e.getStackTrace());
        }
    }
}
