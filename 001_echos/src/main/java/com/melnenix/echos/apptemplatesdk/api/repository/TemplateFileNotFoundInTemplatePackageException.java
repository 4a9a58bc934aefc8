package com.melnenix.echos.apptemplatesdk.api.repository;

import com.melnenix.echos.apptemplatesdk.api.exception.AppTemplateSDKException;

/**
 * A template package holds no template XML file.
 */
public class TemplateFileNotFoundInTemplatePackageException extends AppTemplateSDKException {

    private static final long serialVersionUID = 1L;

    public TemplateFileNotFoundInTemplatePackageException(String message) {
        super(message);
    }

    public TemplateFileNotFoundInTemplatePackageException(String message, Throwable cause) {
        super(message, cause);
    }
}
