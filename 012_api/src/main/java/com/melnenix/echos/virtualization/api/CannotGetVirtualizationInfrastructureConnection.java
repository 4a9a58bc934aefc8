package com.melnenix.echos.virtualization.api;

/**
 * Thrown when a connection to the underlying virtualization
 * infrastructure could not be retrieved.
 * 
 */
public class CannotGetVirtualizationInfrastructureConnection extends
        VirtualizationApiException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the underlying failure as the cause, so its stack trace stays attached when it is
     * rethrown.
     */
    public CannotGetVirtualizationInfrastructureConnection(final String message,
            final Throwable t) {
        super(message, t);
    }

    public CannotGetVirtualizationInfrastructureConnection(final String message) {
        super(message);
    }
}
