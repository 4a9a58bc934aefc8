package com.melnenix.echos.common.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helper class to calculate file digest using standard algorithms. Return & use
 * a new instance for each thread (calculation/invocation).
 *
 */
public class MessageDigestUtil {

    private static String algorithm;
    static {
        try {
            // The algorithm is fixed once per class load: SHA1 if available, else MD5. If neither
            // exists, class initialization fails.
            if (MessageDigest.getInstance("SHA1") != null) {
                algorithm = "SHA1";
            }
        } catch (NoSuchAlgorithmException e) {
            try {
                if (MessageDigest.getInstance("MD5") != null) {
                    algorithm = "MD5";
                }
            } catch (NoSuchAlgorithmException e1) {
                throw new RuntimeException(
                        "No suitable digest function found.  Looked for SHA1 and MD5.",
                        e1);
            }
        }
        if (algorithm == null) {
            throw new RuntimeException(
                    "No suitable digest function found.  Looked for SHA1 and MD5.");
        }
    }


    /**
     * MessageDigest keeps state between updates, so one instance must not be used by two threads
     * at once.
     */
    private MessageDigest digest = null;

    public MessageDigestUtil() {
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                    "No suitable digest function found.  Tried: ["
                            + algorithm + "]", e);
        }
    }


    /**
     * Calculates digest of the provided buffer. This is convenience wrapper to
     * calculate digest for buffer of the whole file.
     * 
     * @param attachmentData
     * @return string representation of the digest used for this signature
     */
    public String digest(byte[] attachmentData) {
        // Pads to twice the digest length so that leading zero bytes survive the BigInteger
        // conversion. SHA1 gives 40 hex characters and MD5 gives 32.
        String result = String.format("%0" + (digest.getDigestLength() * 2) + "x",
                new BigInteger(1, digest.digest(attachmentData)));
        // Leaves the digest ready for the next call on this instance.
        digest.reset();
        return result;
    }
}
