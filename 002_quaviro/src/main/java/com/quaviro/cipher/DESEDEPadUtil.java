package com.quaviro.cipher;

import com.quaviro.common.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;

/**
 * WE have to use fixed length binary values for DESEDE encryption, so we have to do some extra work on binary content that will be transmitted
 */
public class DESEDEPadUtil
{
	private static final char PADDING_CHAR = '\\'; 
	private static final byte PADDING_BYTE = "\\".getBytes()[0]; 
    private static final char MESSAGE_END_CHAR = '\n';
    
    /**
     * Replace temporary markers with real new line and return characters and return new string
     */
    public static String useRealNewLineAndReturnValues(String s)
    {
    	return s.replace("`*#", "\n").replace("#*`", "\r");
    }
    
    /**
     * Replace new line and return characters with temporary markers and return new string
     */
    public static String useTempNewLineAndReturnValues(String s)
    {
    	return s.replace("\n", "`*#").replace("\r", "#*`");
    }
	
	
	public static byte[] padMessage(byte[] message)
	{
        Logger.ISHOW_LOGGER.log(Level.INFO, "Original data length = " + message.length);
		int paddingSlotsLength = getPadCount(message.length);
		byte[] paddedMessage = null;
		if (paddingSlotsLength != 0)
		{
			paddedMessage = new byte[message.length + paddingSlotsLength];
			for(int i = 0; i < paddedMessage.length; i++)
			{
				if (i < message.length)
				{
					paddedMessage[i] = message[i];
				}
				else
				{
					paddedMessage[i] = PADDING_BYTE;
				}
			}
		}
		else
		{
			paddedMessage = message;
		}
		
        Logger.ISHOW_LOGGER.log(Level.INFO, "Padded data length = " + paddedMessage.length);
		return paddedMessage;
	}


    public static String padMessage(String msg)
    {
        // Replace new line and return characters with temporary markers
        return useTempNewLineAndReturnValues(msg);
    }
	
    public static int getPadCount(int messageLength)
    {
    	int padCount = 0;
    	int eightByteOrder = (int) Math.ceil(messageLength / 8.0);
    	
    	if (eightByteOrder > 0)
    	{
    		padCount = (8 * eightByteOrder) + 7 - messageLength;
    	}
    	return padCount;
    }
    
    public static int getPadSkip(int messageLength)
    {
    	int padSkip = 0;
    	int eightByteOrder = (int) Math.ceil(messageLength / 8.0);
    	if (eightByteOrder > 0)
    	{
    		messageLength += 1; // added 1 for stop message character
    		padSkip = (8 * eightByteOrder) - messageLength;
    	}
    	return padSkip;
    }

    public static String unpadMessage(BufferedReader bufferedReader) throws IOException, SocketException
    {
        return bufferedReader.readLine();
    }

	public static byte[] unpadMessage(byte[] message)
	{
        Logger.ISHOW_LOGGER.log(Level.INFO, "Padded data length = " + message.length);
		
		byte[] unpaddedMessage = null;
		int paddingStartPos = -1;
		// getPadCount adds 7 to 14 padding bytes, so the padding starts after the last byte that is not one
		for(int i = message.length - 1; i >= 0; i--)
		{
			if (message[i] != PADDING_BYTE)
			{
				paddingStartPos = i + 1;
				break;
			}
		}
		
		if (paddingStartPos > -1)
		{
			unpaddedMessage = new byte[paddingStartPos];
			for(int i = 0; i < paddingStartPos;i++)
			{
				unpaddedMessage[i] = message[i];
			}
		}
		else
		{
			unpaddedMessage = message;
		}
        Logger.ISHOW_LOGGER.log(Level.INFO, "Unpadded data length = " + unpaddedMessage.length);
		return unpaddedMessage;
	}

    public static String unpadMessage(String message)
    {
        return message.replace("\\", "").replace("\n", "");
    }

}
