/*
 * Unchecked error for an invalid appliance archive, so callers need not declare it; its three
 * constructors mirror RuntimeException's message and cause forms.
 */
package com.melnenix.echos.server.api.domain.service.appliancearchive;

public class InvalidApplianceArchiveException extends RuntimeException {

    public InvalidApplianceArchiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidApplianceArchiveException(String message) {
        super(message);
    }

    public InvalidApplianceArchiveException(Throwable cause) {
        super(cause);
    }
    
    
}
