package com.melnenix.echos.server.api.core.framework.exception;

/**
 * This exception is thrown when a feature or an API
 * is not supported, so that a missing implementation
 * is flushed out as an exception.
 * 
 */
public class NotSupportedException extends RuntimeException {
	
	private static final long serialVersionUID = -4985091668634426617L;

	public NotSupportedException(String message) {
    	
		super(message);
    }
    
    /**
     * Keeps the cause, so its stack trace is reported along with this one.
     */
    public NotSupportedException(String message, Throwable t) {
    	
		super(message, t);
    }
    
}
