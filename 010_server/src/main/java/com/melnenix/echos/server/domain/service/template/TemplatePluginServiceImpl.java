/*
 * Hands out one TemplatePluginFactoryForServer, created together with the service and shared by
 * every caller of getTemplatePluginFactory.
 */
package com.melnenix.echos.server.domain.service.template;

import com.melnenix.echos.apptemplatesdk.api.plugin.TemplatePluginFactory;
import com.melnenix.echos.server.api.domain.service.template.TemplatePluginService;

public class TemplatePluginServiceImpl implements TemplatePluginService {

    private TemplatePluginFactory factory = new TemplatePluginFactoryForServer();

    public TemplatePluginFactory getTemplatePluginFactory() {
        return factory;
    }
}
