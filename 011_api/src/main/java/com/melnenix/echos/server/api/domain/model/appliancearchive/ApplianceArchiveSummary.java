package com.melnenix.echos.server.api.domain.model.appliancearchive;

/**
 * Representation of the whole appliance archive.
 */

public class ApplianceArchiveSummary {
    
    private String archiveName;
    
    private ApplianceArchiveManifest manifest;
    
    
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
    
 
}
