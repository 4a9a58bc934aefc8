/*
 * Unchecked exception with a message and optional cause; callers need not declare it.
 */
package com.melnenix.echos.server.api.core.framework.exception;

public class ResourceNotAvailableException extends RuntimeException {

    public ResourceNotAvailableException(String msg) {
        super(msg);
    }

    public ResourceNotAvailableException(String msg, Throwable t) {
        super(msg, t);
    }

}
