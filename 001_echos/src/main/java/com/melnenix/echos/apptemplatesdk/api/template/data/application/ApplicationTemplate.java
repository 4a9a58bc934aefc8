/*
 * Holds an application template's version strings, property screens, module templates and
 * maintenance information, and derives the key that identifies it. getTemplateKey combines the
 * inherited name, the template version and the package type read from the maintenance information.
 * The two find methods search the stored lists in order and return the first match. They return
 * null when the name is null or nothing matches. The property lookup goes through each screen's
 * groups, including groups the screen pulls in from its extensions.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.application;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DomainTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ApplicationTemplate extends DomainTemplate {
    /**
     * FULL is the package type used when the maintenance information has been set to null.
     */
    public static enum Type {FULL, FIXPACK_MERGE, HOTPATCH_MERGE}

    private String templateVersion;
    private String templateFormatVersion;
    private List<PropertyScreenTemplate> propertyScreens = new ArrayList<PropertyScreenTemplate>();
    private List<ModuleTemplate> moduleTemplates = new ArrayList<ModuleTemplate>();
    /**
     * Starts as an empty instance, so its package type is null until something sets it.
     */
    private MaintenanceInfoTemplate maintenanceInfoTemplate = new MaintenanceInfoTemplate();

    public TemplateKey getTemplateKey() {
        // Example: after setMaintenanceInfoTemplates(null) the key gets
        // TemplatePackagingType.valueOf("FULL"), but with the default empty maintenance info the
        // package type is null and so is the key's packaging type.
        String packageType = Type.FULL.name();
        if (maintenanceInfoTemplate != null) {
            packageType = maintenanceInfoTemplate.getPackageType();
        }
        return new TemplateKey(name, templateVersion, TemplatePackageType.Application,
                packageType != null ? TemplatePackagingType.valueOf(packageType) : null);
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

    /**
     * Both list getters return the stored lists themselves, so changes made through them alter
     * this template.
     */
    public List<PropertyScreenTemplate> getPropertyScreens() {
        return propertyScreens;
    }

    public void setPropertyScreens(List<PropertyScreenTemplate> propertyScreens) {
        this.propertyScreens = propertyScreens;
    }

    public List<ModuleTemplate> getModuleTemplates() {
        return moduleTemplates;
    }

    public void setModuleTemplates(List<ModuleTemplate> moduleTemplates) {
        this.moduleTemplates = moduleTemplates;
    }

    public MaintenanceInfoTemplate getMaintenanceInfoTemplates() {
        return maintenanceInfoTemplate;
    }

    public void setMaintenanceInfoTemplates(MaintenanceInfoTemplate maintenanceInfoTemplate) {
        this.maintenanceInfoTemplate = maintenanceInfoTemplate;
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * return null if not found
     */
    public ModuleTemplate findModuleTemplateByName(String name) {
        ModuleTemplate match = null;
        if (name != null) {
            for (ModuleTemplate t : moduleTemplates) {
                if (name.equals(t.getName())) {
                    match = t;
                    break;
                }
            }
        }
        return match;
    }
    
	public PropertyTemplate findApplicationPropertyTemplateByName(String propertyTemplateName) {
		PropertyTemplate pt = null;
		if (propertyTemplateName != null) {
			List<PropertyScreenTemplate> propertyScreenList = getPropertyScreens();
			for (PropertyScreenTemplate pst : propertyScreenList) {
				// Each screen's lookup also searches groups resolved from its extensions; pt is
				// overwritten for every screen, so it ends as null when no screen has the name.
				pt = pst.findPropertyTemplateByName(propertyTemplateName);
				if (pt != null)
					break; // found it
			}
		}
		return pt;
	}
}
