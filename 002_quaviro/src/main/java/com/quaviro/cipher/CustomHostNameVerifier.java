package com.quaviro.cipher;

import com.quaviro.common.logging.Logger;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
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
		
		// the peer's certificate must name the host too: a DNS name in it, or its common name where it has no other names
		boolean certified = false;
		try
		{
			X509Certificate certificate = (X509Certificate) sslSession.getPeerCertificates()[0];
			if(certificate.getSubjectAlternativeNames() != null)
			{
				for(List<?> name : certificate.getSubjectAlternativeNames())
				{
					certified |= name.get(0).equals(2) && VERIFIED_HOST.equalsIgnoreCase(name.get(1).toString());
				}
			}
			else
			{
				for(Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns())
				{
					certified |= rdn.getType().equalsIgnoreCase("CN") && VERIFIED_HOST.equalsIgnoreCase(rdn.getValue().toString());
				}
			}
		}
		catch(Exception e)
		{
			// a certificate that cannot be read names no host
		}
		if(certified && VERIFIED_HOST.equals(sslSession.getPeerHost()))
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
