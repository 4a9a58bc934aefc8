/*
 * Carries maintenance data for an application template: a package type string and minimum and
 * maximum prerequisite versions. ApplicationTemplate.getTemplateKey reads the package type to
 * choose the key's packaging type. clone builds a new instance through setters. It copies the
 * inherited name, label, description, help text and validators, then the three fields here.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.application;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.BaseTemplate;

public class MaintenanceInfoTemplate extends BaseTemplate {
    /**
     * A non-null value is passed to TemplatePackagingType.valueOf when an ApplicationTemplate
     * builds its key.
     */
    private String packageType;
    private String prereqMinVersion;
    private String prereqMaxVersion;

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public String getPrereqMinVersion() {
        return prereqMinVersion;
    }

    public void setPrereqMinVersion(String prereqMinVersion) {
        this.prereqMinVersion = prereqMinVersion;
    }

    public String getPrereqMaxVersion() {
        return prereqMaxVersion;
    }

    public void setPrereqMaxVersion(String prereqMaxVersion) {
        this.prereqMaxVersion = prereqMaxVersion;
    }


    @Override
    public MaintenanceInfoTemplate clone() {
        MaintenanceInfoTemplate c = new MaintenanceInfoTemplate();
        c.setName(getName());
        c.setLabel(getLabel());
        c.setDescription(getDescription());
        c.setHelpText(getHelpText());
        c.setValidators(getValidators());
        c.setPackageType(packageType);
        c.setPrereqMinVersion(prereqMinVersion);
        c.setPrereqMaxVersion(prereqMaxVersion);
        return c;
    }
}
