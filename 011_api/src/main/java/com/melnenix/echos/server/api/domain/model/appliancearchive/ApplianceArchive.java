package com.melnenix.echos.server.api.domain.model.appliancearchive;

import java.util.Map;

/**
 * An appliance archive: the configuration of an appliance, its manifest, a comment, and the
 * attachments of its properties by attachment id.
 */
public class ApplianceArchive {

    private String archiveName;
    private ApplianceArchiveManifest manifest;
    private String configuration;
    private String comment;
    private Map<String, byte[]> attachments;

    public String getArchiveName() {
        return archiveName;
    }

    public void setArchiveName(String archiveName) {
        this.archiveName = archiveName;
    }

    public ApplianceArchiveManifest getManifest() {
        return manifest;
    }

    public void setManifest(ApplianceArchiveManifest manifest) {
        this.manifest = manifest;
    }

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
