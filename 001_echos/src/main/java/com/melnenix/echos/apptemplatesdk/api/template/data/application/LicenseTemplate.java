/*
 * Describes a license template with name, version strings and an acceptance status. Its key is
 * built with no package type and then marked by setLicense. STATUS_ACCEPTED and STATUS_REJECTED
 * are the two status values the class defines, but setStatus stores any string without checking
 * it.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.application;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.DomainTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import org.apache.commons.lang.builder.ToStringBuilder;

public class LicenseTemplate extends DomainTemplate {
    private String templateVersion;
    private String templateFormatVersion;
    private String status;

    public static final String STATUS_ACCEPTED = "ACCEPTED";
    public static final String STATUS_REJECTED = "REJECTED";
    
    public TemplateKey getTemplateKey() {
        // The package type is null here, so the license marking comes only from setLicense.
        TemplateKey key = new TemplateKey(name, templateVersion, null);
        key.setLicense();
        return key;
    }
    
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getTemplateVersion() {
        return templateVersion;
    }

    public void setTemplateVersion(String templateVersion) {
        this.templateVersion = templateVersion;
    }

    public String getTemplateFormatVersion() {
        return templateFormatVersion;
    }

    public void setTemplateFormatVersion(String templateFormatVersion) {
        this.templateFormatVersion = templateFormatVersion;
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
