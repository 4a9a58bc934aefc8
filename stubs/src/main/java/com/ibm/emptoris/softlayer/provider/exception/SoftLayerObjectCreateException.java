/*
 * Stand-in for the exception of the IBM Emptoris SoftLayer client, which is not available, that
 * tells that SoftLayer could not create an object.
 */
package com.ibm.emptoris.softlayer.provider.exception;

public class SoftLayerObjectCreateException extends Exception {

    private static final long serialVersionUID = 1L;

    public SoftLayerObjectCreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
