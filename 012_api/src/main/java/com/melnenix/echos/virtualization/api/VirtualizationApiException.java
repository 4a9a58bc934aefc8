/*
 * Base unchecked exception for the virtualization API; since it extends RuntimeException, callers
 * need not declare it, and its constructors take a message, a cause, or both.
 */
package com.melnenix.echos.virtualization.api;

/**
 * Generic exception thrown by the <code>{@link VirtualizationApi}</code>.
 * 
 */
public class VirtualizationApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VirtualizationApiException(final String msg) {
        super(msg);
    }

    public VirtualizationApiException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public VirtualizationApiException(final Throwable t) {
        super(t);
    }
}
