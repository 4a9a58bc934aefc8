/*
 * Checked exception signalling that an HTTP request to an agent failed.
 */
package com.melnenix.echos.agent.client.remoteproxy;

public class MessageTransportException extends Exception {

    private static final long serialVersionUID = 1092064758270633900L;

    public MessageTransportException(String msg) {
        super(msg);
    }

    public MessageTransportException(String msg, Throwable t) {
        super(msg, t);
    }
}
