package com.melnenix.echos.apptemplatesdk.api.plugin;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.PluginConfiguration;

/**
 * Creates the plug-ins that templates name, with the settings the templates give them.
 */
public interface TemplatePluginFactory {

	Object getTemplatePlugin(PluginConfiguration providerCfg);
}
