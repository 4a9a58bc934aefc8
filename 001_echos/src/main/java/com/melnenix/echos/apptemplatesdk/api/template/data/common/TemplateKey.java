package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;

import java.io.Serializable;

/**
 * Identifies a template package in a repository: name, version, the kind of template it holds,
 * how it is packaged; the key of a template's licence has the type License. A key made without a
 * type is the key of an appliance template, as appliance templates and configurations make it.
 */
public class TemplateKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String version;
    private TemplatePackageType packageType;
    private TemplatePackagingType templatePackagingType = TemplatePackagingType.FULL;

    public TemplateKey(String name, String version, TemplatePackageType packageType) {
        this.name = name;
        this.version = version;
        this.packageType = packageType != null ? packageType : TemplatePackageType.Appliance;
    }

    public TemplateKey(String name, String version, TemplatePackageType packageType,
            TemplatePackagingType templatePackagingType) {
        this(name, version, packageType);
        if (templatePackagingType != null) {
            this.templatePackagingType = templatePackagingType;
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public TemplatePackageType getPackageType() {
        return packageType;
    }

    public TemplatePackagingType getTemplatePackagingType() {
        return templatePackagingType;
    }

    public boolean isLicense() {
        return packageType == TemplatePackageType.License;
    }

    /** marks this key as the key of the licence of its template */
    public void setLicense() {
        this.packageType = TemplatePackageType.License;
    }

    @Override
    public int hashCode() {
        int result = 31 + (name == null ? 0 : name.hashCode());
        result = 31 * result + (version == null ? 0 : version.hashCode());
        result = 31 * result + (packageType == null ? 0 : packageType.hashCode());
        result = 31 * result + templatePackagingType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TemplateKey)) {
            return false;
        }
        TemplateKey other = (TemplateKey) obj;
        return (name == null ? other.name == null : name.equals(other.name))
                && (version == null ? other.version == null : version.equals(other.version))
                && packageType == other.packageType && templatePackagingType == other.templatePackagingType;
    }

    @Override
    public String toString() {
        return "TemplateKey [name=" + name + ", version=" + version + ", packageType=" + packageType
                + ", templatePackagingType=" + templatePackagingType + "]";
    }
}
