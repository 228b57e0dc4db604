/*
 * Creates one secret key through the standard KeyGenerator on the first call and returns that same
 * key afterwards, whatever algorithm later calls pass.
 */
package com.quaviro.cipher;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

public class CustomKeyGenerator
{
    private static Key secretKey = null;

    public static Key getSecretKey(String algorithm) throws NoSuchAlgorithmException
    {
        if (secretKey == null)
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
            secretKey = keyGenerator.generateKey();
        }
        return secretKey;
    }
}
