package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.exception.AppTemplateSDKException;

/**
 * A template package cannot be installed into the repository.
 */
public class PackageInstallationException extends AppTemplateSDKException {

    private static final long serialVersionUID = 1L;

    public PackageInstallationException(String message) {
        super(message);
    }

    public PackageInstallationException(String message, Throwable cause) {
        super(message, cause);
    }
}
