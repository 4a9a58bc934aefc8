package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.exception.AppTemplateSDKException;

/**
 * The template repository cannot be read, written or shut down.
 */
public class RepositoryException extends AppTemplateSDKException {

    private static final long serialVersionUID = 1L;

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
