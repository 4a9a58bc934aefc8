package com.melnenix.echos.apptemplatesdk.api.exception;

/**
 * An error of the template SDK: unchecked, as the SDK's interfaces declare none.
 */
public class AppTemplateSDKException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AppTemplateSDKException(String message) {
        super(message);
    }

    public AppTemplateSDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
