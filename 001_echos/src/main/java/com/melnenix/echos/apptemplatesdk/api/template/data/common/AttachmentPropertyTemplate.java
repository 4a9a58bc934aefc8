package com.melnenix.echos.apptemplatesdk.api.template.data.common;

/**
 * A property whose value is a file that is attached to the configuration.
 */
public class AttachmentPropertyTemplate extends PropertyTemplate {

    private Long maxAttachmentSizeInKB;
    private String filename;
    private String mimeType;
    private String noAttachmentMessage;

    public Long getMaxAttachmentSizeInKB() {
        return maxAttachmentSizeInKB;
    }

    public void setMaxAttachmentSizeInKB(Long maxAttachmentSizeInKB) {
        this.maxAttachmentSizeInKB = maxAttachmentSizeInKB;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getNoAttachmentMessage() {
        return noAttachmentMessage;
    }

    public void setNoAttachmentMessage(String noAttachmentMessage) {
        this.noAttachmentMessage = noAttachmentMessage;
    }
}
