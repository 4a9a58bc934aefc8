package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.MaintenanceInfoTemplate;

/**
 * A template that a template package holds (appliance, application, extension, licence):
 * it has a key in the repository, and maintenance information once it is patched.
 */
public abstract class DomainTemplate extends BaseTemplate {

    private MaintenanceInfoTemplate maintenanceInfoTemplate;

    public abstract TemplateKey getTemplateKey();

    public MaintenanceInfoTemplate getMaintenanceInfoTemplates() {
        return maintenanceInfoTemplate;
    }

    public void setMaintenanceInfoTemplates(MaintenanceInfoTemplate maintenanceInfoTemplate) {
        this.maintenanceInfoTemplate = maintenanceInfoTemplate;
    }
}
