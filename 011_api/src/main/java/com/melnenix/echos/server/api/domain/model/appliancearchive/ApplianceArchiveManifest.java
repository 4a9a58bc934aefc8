package com.melnenix.echos.server.api.domain.model.appliancearchive;

import java.util.Date;

/**
 * POJO summarizing the goal of an appliance archive.
 */

public class ApplianceArchiveManifest {
	
    /**
     * Defaults to "1.0" unless a setter overrides it. All other fields stay null until set.
     */
    private String archiveManifestVersion = "1.0";
    
	/**
	 * The stored Date instance is returned as is, so changes made through the getter's result show
	 * up here.
	 */
	private Date archiveCreatedDate;
	private String archiveCreatedBy;
	
	private String applianceName;
	private String applianceGUID;
	
	private String applianceTemplateName;
	private String applianceTemplateVersion;
	
	/**
     * @return the archiveManifestVersion
     */
    public String getArchiveManifestVersion() {
        return archiveManifestVersion;
    }
    
    /**
     * @param archiveManifestVersion the archiveManifestVersion to set
     */
    public void setArchiveManifestVersion(String archiveManifestVersion) {
        this.archiveManifestVersion = archiveManifestVersion;
    }
    
    /**
	 * @return the archiveCreatedDate
	 */
	public Date getArchiveCreatedDate() {
		return archiveCreatedDate;
	}
	
	/**
	 * @param archiveCreatedDate the archiveCreatedDate to set
	 */
	public void setArchiveCreatedDate(Date archiveCreatedDate) {
		this.archiveCreatedDate = archiveCreatedDate;
	}
	
	/**
	 * @return the archiveCreatedBy
	 */
	public String getArchiveCreatedBy() {
		return archiveCreatedBy;
	}
	
	/**
	 * @param archiveCreatedBy the archiveCreatedBy to set
	 */
	public void setArchiveCreatedBy(String archiveCreatedBy) {
		this.archiveCreatedBy = archiveCreatedBy;
	}
	
	/**
	 * @return the applianceName
	 */
	public String getApplianceName() {
		return applianceName;
	}
	
	/**
	 * @param applianceName the applianceName to set
	 */
	public void setApplianceName(String applianceName) {
		this.applianceName = applianceName;
	}
	
	/**
	 * @return the applianceGUID
	 */
	public String getApplianceGUID() {
		return applianceGUID;
	}
	
	/**
	 * @param applianceGUID the applianceGUID to set
	 */
	public void setApplianceGUID(String applianceGUID) {
		this.applianceGUID = applianceGUID;
	}
	
	/**
	 * @return the applianceTemplateName
	 */
	public String getApplianceTemplateName() {
		return applianceTemplateName;
	}
	
	/**
	 * @param applianceTemplateName the applianceTemplateName to set
	 */
	public void setApplianceTemplateName(String applianceTemplateName) {
		this.applianceTemplateName = applianceTemplateName;
	}
	
	/**
	 * @return the applianceTemplateVersion
	 */
	public String getApplianceTemplateVersion() {
		return applianceTemplateVersion;
	}
	
	/**
	 * @param applianceTemplateVersion the applianceTemplateVersion to set
	 */
	public void setApplianceTemplateVersion(String applianceTemplateVersion) {
		this.applianceTemplateVersion = applianceTemplateVersion;
	}

}
