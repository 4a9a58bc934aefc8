package com.melnenix.echos.apptemplatesdk.api.plugin;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;

/**
 * A template plug-in that works for one property of a configuration.
 */
public interface PropertyContextAwareTemplatePlugin extends TemplatePlugin {

	void setContext(Property context);
}
