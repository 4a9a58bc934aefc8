package com.melnenix.echos.server.api.domain.service.template;

import com.melnenix.echos.apptemplatesdk.api.plugin.TemplatePluginFactory;

/**
 * Gives the factory of the template plugins the server runs.
 */
public interface TemplatePluginService {

    TemplatePluginFactory getTemplatePluginFactory();
}
