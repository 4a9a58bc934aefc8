/*
 * Stand-in for the exception of the IBM Emptoris SoftLayer client, which is not available, that
 * tells that SoftLayer could not read an object.
 */
package com.ibm.emptoris.softlayer.provider.exception;

public class SoftLayerObjectReadException extends Exception {

    private static final long serialVersionUID = 1L;

    public SoftLayerObjectReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
