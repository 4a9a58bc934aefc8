/*
 * Unchecked exception carrying a message and optional cause; the message-only constructor passes a
 * null cause.
 */
package com.melnenix.echos.appbuilder;

public class BuilderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BuilderException(String msg) {
        this(msg, null);
    }

    public BuilderException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
