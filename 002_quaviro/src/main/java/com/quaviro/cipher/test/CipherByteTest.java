/*
 * Runs a local DESEDE round trip on binary data. It builds the byte values 0 to 127, pads them
 * with DESEDEPadUtil, and encrypts and decrypts them with a fixed 24-byte key. It then strips the
 * padding and logs every byte, so the output can be compared with the input. Each checked
 * cryptographic exception is logged as a stack trace, and main then returns normally.
 */
package com.quaviro.cipher.test;

import com.quaviro.cipher.DESEDEPadUtil;
import com.quaviro.common.logging.Logger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CipherByteTest
{

    public static void main(String[] args)
    {
        String algorithm = "DESEDE";
        String SERVER_ADDRESS = "192.168.0.1";
        int SERVER_PORT = 38769;
        try
        {
            byte [] originalBytes = new byte [128];
            for (int i = 0; i < 128; i++)
            {
                originalBytes[i] = (byte) i;
            }

            Logger.ISHOW_LOGGER.log(Level.INFO, "Original message length = " + originalBytes.length);
            // getPadCount(128) gives ceil(128 / 8) = 16 blocks, then 8 * 16 + 7 - 128 = 7 padding
            // bytes, so 135 bytes go to the cipher.
            byte[] original = DESEDEPadUtil.padMessage(originalBytes);

            Logger.ISHOW_LOGGER.log(Level.INFO, "Padded original length = " + original.length);
            SecretKey secretKey = null;

            // getBytes uses the platform charset, so the key is 24 bytes only while each character
            // encodes to a single byte.
            String password = "PLACEHOLDER_KEY_24_BYTES"; // DESEDE key of 24 bytes
            byte[] DESEDEKey = password.getBytes();
            secretKey = new SecretKeySpec(DESEDEKey, algorithm);

            Logger.ISHOW_LOGGER.log(Level.INFO, "secretyKey = " + secretKey);
            // encrypt
            Cipher encryptCipher = Cipher.getInstance(algorithm);
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // With the plain algorithm name, the provider's default mode and padding apply; in the
            // standard JDK provider this pads to whole 8-byte blocks, so the 135 bytes encrypt to
            // 136.
            byte[] encryptedData = encryptCipher.doFinal(original);
            for (int i = 0; i < encryptedData.length; i++)
            {
            	// Java bytes are signed, so encrypted bytes above 127 are logged as negative
            	// numbers.
            	Logger.ISHOW_LOGGER.log(Level.INFO, "encrypted byte " + (i + 1) + " = " + encryptedData[i]);
            }
            Logger.ISHOW_LOGGER.log(Level.INFO, "Encrypted data length = " + encryptedData.length);
            
            // decrypt
            Cipher decryptCipher = Cipher.getInstance(algorithm);
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decryptedData = decryptCipher.doFinal(encryptedData);
            Logger.ISHOW_LOGGER.log(Level.INFO, "Decrypted data length = " + decryptedData.length);
            // unpadMessage scans back from the end past padding bytes. The last original byte is
            // 127, not the backslash padding byte, so exactly the 128 input bytes come back.
            decryptedData = DESEDEPadUtil.unpadMessage(decryptedData);
            Logger.ISHOW_LOGGER.log(Level.INFO, "Unpadded Decrypted data length = " + decryptedData.length);
            
            for (int i = 0; i < decryptedData.length; i++)
            {
            	Logger.ISHOW_LOGGER.log(Level.INFO, "decrypted byte " + (i + 1) + " = " + decryptedData[i]);
            }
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
    }
}
