package com.melnenix.echos.apptemplatesdk.archive;

import com.melnenix.echos.apptemplatesdk.api.exception.AppTemplateSDKException;

/**
 * No license was found for a template package that an appliance needs.
 */
public class LicenseNotFoundException extends AppTemplateSDKException {

    private static final long serialVersionUID = 1L;

    public LicenseNotFoundException(String message) {
        super(message);
    }
}
