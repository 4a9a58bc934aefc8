/*
 * Creates new appliance configurations by delegating to Appliance.newAppliance with the given
 * appliance template, name and map of application templates. The template repository is held only
 * through its getter and setter, and newAppliance does not use it.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceService;

import java.util.Map;

public class ApplianceServiceImpl implements ApplianceService
{
    private TemplateRepository templateRepository;

    public ApplianceServiceImpl()
    {
        // nothing to do.
    }

    public TemplateRepository getTemplateRepository()
    {
        return templateRepository;
    }

    public void setTemplateRepository(TemplateRepository templateRepository)
    {
        this.templateRepository = templateRepository;
    }

    public Appliance newAppliance(ApplianceTemplate applianceTemplate, String applianceName, Map<String,ApplicationTemplate> applicationTemplates)
    {
        return Appliance.newAppliance(applianceTemplate,applianceName,applicationTemplates);
    }
}
