/*
 * Acts as an X509 trust manager: client checks only log, while server checks require each
 * certificate in the presented chain to verify against its own public key.
 */
package com.quaviro.cipher;

import com.quaviro.common.logging.Logger;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager
{
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
        Logger.ISHOW_LOGGER.log(Level.INFO, "Checking if client is trusted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        Logger.ISHOW_LOGGER.log(Level.INFO, "Checking if server is trusted");
        boolean verified = false;
        try
        {
            // An empty chain passes, because the loop never runs and nothing is thrown.
            for (X509Certificate x509Certificate : chain)
            {
                PublicKey publicKey = x509Certificate.getPublicKey();
                // verify throws unless this certificate's signature was made with the key it
                // carries, so a certificate signed by a different issuer fails here.
                x509Certificate.verify(publicKey);
            }
        }
        catch (Exception e)
        {
            Logger.ISHOW_LOGGER.log(Level.INFO, "Error verifying that the public certificate was signed by it's corresponding private key");
            // Rethrowing as CertificateException is how an X509TrustManager tells the TLS
            // handshake to reject the chain.
            throw new CertificateException(e);
        }

    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }
}
