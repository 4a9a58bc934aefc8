package com.melnenix.echos.server.api.domain.model.appliancearchive;

import java.util.Map;

/**
 * An appliance archive: the configuration of an appliance, its manifest, a comment, and the
 * attachments of its properties by attachment id.
 */
public class ApplianceArchive extends ApplianceArchiveSummary {

    private String configuration;
    private String comment;
    private Map<String, byte[]> attachments;

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Map<String, byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(Map<String, byte[]> attachments) {
        this.attachments = attachments;
    }
}
