/*
 * Template plugin contract that returns one string value, or throws ValueNotAvailableException.
 */
package com.melnenix.echos.apptemplatesdk.api.valueprovider;

import com.melnenix.echos.apptemplatesdk.api.plugin.TemplatePlugin;

public interface ValueProvider extends TemplatePlugin {

	public String getValue()throws ValueNotAvailableException;
}
