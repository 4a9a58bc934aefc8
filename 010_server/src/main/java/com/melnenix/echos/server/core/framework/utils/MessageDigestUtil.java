/*
 * Computes fixed-width hex digests of byte arrays, using SHA1 when the platform provides it and
 * MD5 otherwise. The algorithm is chosen once in the static block and shared by all instances,
 * while each instance holds its own MessageDigest, reset after every call.
 */
package com.melnenix.echos.server.core.framework.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestUtil {
    
    // Prefer SHA1, fall back on MD5.
    private static String algorithm = null;
    static {
        try{
            if(MessageDigest.getInstance("SHA1") != null){
                algorithm = "SHA1";
            }
        } catch (NoSuchAlgorithmException e) {
            // SHA1 is not available.  Move along.
            try{
                if(MessageDigest.getInstance("MD5") != null){
                    algorithm = "MD5";
                }
            } catch (NoSuchAlgorithmException e1) {
                // MD5 is not available?  We have problems.
                throw new RuntimeException("No suitable digest function found.  Looked for SHA1 and MD5.", e1);
            }
        }
        if(algorithm == null){
            // A RuntimeException thrown during static initialization surfaces on first use of the
            // class as an ExceptionInInitializerError.
            throw new RuntimeException("No suitable digest function found.  Looked for SHA1 and MD5.");
        }
    }
    
    private MessageDigest digest = null;
    
    public MessageDigestUtil() {
        try {
            this.digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e1) {
            throw new RuntimeException(new StringBuilder().append("No suitable digest function found.  Tried: [").append(algorithm).append("]").toString(), e1);
        }
    }
    
    public String digest(final byte[] attachmentData) {
        // Width is twice the digest length, e.g. %040x for SHA1's 20 bytes or %032x for MD5's 16,
        // so leading zero bytes lost in the positive BigInteger come back as zeros.
        final String result = String.format("%0" + (this.digest.getDigestLength() * 2) + "x", new BigInteger(1, this.digest.digest(attachmentData)));
        this.digest.reset();
        return result;
    }

}
