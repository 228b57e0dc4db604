package com.quaviro.cipher;

import com.quaviro.common.logging.Logger;

import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Class for verifying host name. Note data structure for host name may have to change.
 *
 */
public class CustomHostNameVerifier implements HostnameVerifier {
	
	private static final String VERIFIED_HOST = "www.host.example";

	@Override
	public boolean verify(String hostname, SSLSession sslSession) {
		
		if(VERIFIED_HOST.equals(sslSession.getPeerHost()))
		{
			return true;
		}
		else
		{
			Logger.ISHOW_LOGGER.log(Level.INFO, "Host name is not verified");
			return false;
		}
		
	}

}
