package com.melnenix.echos.apptemplatesdk.api.validation;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives validators the content of the file that an attachment property holds.
 */
public interface AttachmentProvider {

    /**
     * @return the attachment's content, or null when there is none
     */
    InputStream getAttachment(Property prop) throws IOException;
}
