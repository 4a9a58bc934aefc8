package com.melnenix.echos.server.api.domain.model.appliancearchive;

import java.io.File;

/**
 * Representation of the whole appliance archive.
 */

public class ApplianceArchiveSummary {
    
    /**
     * Name and file are independent fields; nothing here keeps them in step.
     */
    private String archiveName;
    
    private ApplianceArchiveManifest manifest;
    
    private File archiveFile;
    
    /**
     * False unless set, so a summary built without calling the setter reads as unencrypted.
     */
    private boolean encrypted;
    
    
    /**
     * @return the archiveName
     */
    public String getArchiveName() {
        return archiveName;
    }
    
    /**
     * @param archiveName the archiveName to set
     */
    public void setArchiveName(String archiveName) {
        this.archiveName = archiveName;
    }

    /**
     * @return the manifest
     */
    public ApplianceArchiveManifest getManifest() {
        return manifest;
    }

    /**
     * @param manifest the manifest to set
     */
    public void setManifest(ApplianceArchiveManifest manifest) {
        this.manifest = manifest;
    }

    /**
     * @return the file the archive is stored in
     */
    public File getArchiveFile() {
        return archiveFile;
    }

    /**
     * @param archiveFile the file the archive is stored in
     */
    public void setArchiveFile(File archiveFile) {
        this.archiveFile = archiveFile;
    }

    /**
     * @return true if the archive is stored encrypted
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * @param encrypted whether the archive is stored encrypted
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
    
 
}
