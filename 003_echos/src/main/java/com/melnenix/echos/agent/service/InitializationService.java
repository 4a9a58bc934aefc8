/*
 * Passes the injected TemplateRepository to ExtensionPackagePropertyTemplate's static default
 * setter; init must run after injection, and the setting applies to every user of that class.
 */
package com.melnenix.echos.agent.service;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;

import org.springframework.beans.factory.annotation.Autowired;

public class InitializationService {
	
	@Autowired
	private TemplateRepository templateRepository;

	public void init() {
		ExtensionPackagePropertyTemplate.setDefaultTemplateRepository(templateRepository);
	}

}
