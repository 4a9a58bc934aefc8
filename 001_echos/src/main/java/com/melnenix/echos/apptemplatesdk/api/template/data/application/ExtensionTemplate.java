/*
 * Describes an extension template and converts between its identity and a reference string of the
 * form ExtensionTemplate:<name:N>,<version:V>,<type:Extension>. getExtensionTemplateRef writes
 * that string from the inherited name and templateVersion. isExtensionTemplateRef recognizes it by
 * its prefix alone, and extensionTemplateRefToTemplateKey reads the three values back into a
 * TemplateKey. The property group list has no initial value, so it is null until
 * setPropertyGroupTemplate runs.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.application;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DomainTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyGroupTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Defines an extension template: a named, versioned list of property groups
 * that other templates refer to through an ExtensionPackagePropertyTemplate.
 */
public class ExtensionTemplate extends DomainTemplate {
    private String templateVersion;
    private String templateFormatVersion;
    private List<PropertyGroupTemplate> properties;

    public static enum Type {Extension};

	public TemplateKey getTemplateKey() {
		// The package type comes from passing the Extension constant's name through
		// TemplatePackageType.stringToType.
		return new TemplateKey(name, templateVersion, TemplatePackageType.stringToType(Type.Extension.toString()));
    }
	
	public String getExtensionTemplateRef() {
		return "ExtensionTemplate:<name:"+name+">,<version:"+templateVersion+">,<type:"+Type.Extension.toString()+">";
    }
	
	public static boolean isExtensionTemplateRef(String referenceString) {
		if (referenceString != null && referenceString.startsWith("ExtensionTemplate:")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for any string without the prefix. Otherwise each value runs from just after
	 * its key to the next '>', so ExtensionTemplate:<name:net>,<version:1.0>,<type:Extension>
	 * yields name net, version 1.0 and type Extension.
	 */
	public static TemplateKey extensionTemplateRefToTemplateKey(String referenceString) {
		if (isExtensionTemplateRef(referenceString)) {
			String nameKey = "<name:";
			String versionKey = "<version:";
			String typeKey = "<type:";
			int nameIndex = referenceString.indexOf(nameKey,0);
			// Each search starts at the previous key's position, so the keys must appear in name,
			// version, type order.
			int versionIndex = referenceString.indexOf(versionKey,nameIndex);
			int typeIndex = referenceString.indexOf(typeKey,versionIndex);
			String name = referenceString.substring(nameIndex+nameKey.length(), referenceString.indexOf(">", nameIndex));
			String version = referenceString.substring(versionIndex+versionKey.length(), 
						referenceString.indexOf(">", versionIndex+versionKey.length()));
			String type = referenceString.substring(typeIndex+typeKey.length(), 
					referenceString.indexOf(">", typeIndex+typeKey.length()));
			return new TemplateKey(name,version,TemplatePackageType.stringToType(type));
		}
		return null;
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


	public List<PropertyGroupTemplate> getPropertyGroupTemplates() {
		return properties;
	}

	public void setPropertyGroupTemplate(List<PropertyGroupTemplate> groupTemplates) {
        this.properties =  groupTemplates;
	}

}
