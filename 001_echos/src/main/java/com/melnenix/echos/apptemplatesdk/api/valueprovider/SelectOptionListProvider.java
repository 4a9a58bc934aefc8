/*
 * Template plugin contract that returns the select options for a property, throwing
 * ValueNotAvailableException when they cannot be produced.
 */
package com.melnenix.echos.apptemplatesdk.api.valueprovider;

import com.melnenix.echos.apptemplatesdk.api.plugin.PropertyContextAwareTemplatePlugin;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectOption;

import java.util.List;

public interface SelectOptionListProvider  extends PropertyContextAwareTemplatePlugin {

	List<SelectOption> getSelectOptions()throws ValueNotAvailableException;
}
