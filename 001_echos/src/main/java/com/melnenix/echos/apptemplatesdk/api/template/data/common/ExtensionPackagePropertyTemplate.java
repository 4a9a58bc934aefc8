/*
 * Represents an extension template of the same name inside a property screen and supplies that
 * extension's property groups when asked. Spring injects the repository through @Configurable.
 * Without it, getPropertyGroupTemplates falls back first to the static default and then to the
 * validation driver's reference, and keeps whichever it finds in the instance field. Instances
 * start hidden and optional, and the hidden flag cannot be changed afterwards.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.validation.ModuleValidationDriver;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class ExtensionPackagePropertyTemplate extends PropertyTemplate {
	private List<String> allowedExtensionTemplateVersions;
	
    @Autowired
    private TemplateRepository templateRepository;

    // the repository of a program that runs without Spring
    private static TemplateRepository defaultTemplateRepository;

    public static void setDefaultTemplateRepository(TemplateRepository templateRepository) {
        defaultTemplateRepository = templateRepository;
    }

	public ExtensionPackagePropertyTemplate () {
		this.allowedExtensionTemplateVersions = null;
		this.hideInUI = true;
		this.optional = true;
	}

	@Override
	public void setHideInUI(Boolean hideInUI) {
		// ignored: an extension property always stays hidden in the UI
	}

	public void setAllowedExtensionTemplateVersions(List<String> versions) {
		allowedExtensionTemplateVersions = versions;
	}
	
	public List<String> getAllowedExtensionTemplateVersions() {
		// A missing list reads as a new empty list, so adding to the result never changes this
		// property.
		return allowedExtensionTemplateVersions!=null?allowedExtensionTemplateVersions:new ArrayList<String>();
	}
	
	public List<PropertyGroupTemplate> getPropertyGroupTemplates() {

        if (this.templateRepository == null) {
            this.templateRepository = defaultTemplateRepository;
        }
        if (this.templateRepository == null) {
			// fall back to the repository reference held by the validation driver
			this.templateRepository = ModuleValidationDriver.getModuleValidationDriverRepositoryReference();
        }

        if (this.templateRepository != null) {
 			// The raw field is passed, so an unset version list reaches the repository as null
 			// rather than empty. Null is returned when no repository or no matching template is
 			// found.
 			ExtensionTemplate extensionTemplate = 
				this.templateRepository.getNewestExtensionTemplate(getName(), 
						allowedExtensionTemplateVersions);
			if (extensionTemplate != null) {
				return extensionTemplate.getPropertyGroupTemplates();
			}
        }
		return null;
    }
}
