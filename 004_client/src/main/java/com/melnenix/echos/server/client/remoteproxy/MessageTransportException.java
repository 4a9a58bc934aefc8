package com.melnenix.echos.server.client.remoteproxy;

public class MessageTransportException extends Exception {

    private static final long serialVersionUID = -2868180874386409566L;

    public MessageTransportException(String msg) {
        super(msg);
    }

    public MessageTransportException(String msg, Throwable t) {
        super(msg, t);
    }
}
