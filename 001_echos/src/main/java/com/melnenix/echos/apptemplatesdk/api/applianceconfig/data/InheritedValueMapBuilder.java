/*
 * Builds a name-to-value map that later sources overwrite: first the node's own configured values,
 * then appliance property raw values, then application property raw values. Example: a module
 * configured with port=80, whose appliance has port=8080, gets 8080, and an application value for
 * port would replace that. The three public entry points differ only in which sources they pass.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InheritedValueMapBuilder {

	private InheritedValueMapBuilder() {
	}

	/**
	 * An appliance has no parent sources, so only its configured values are used.
	 */
	public static Map<String,String> buildInheritedValuesMapForAppliance(List<PropertyValue> configuredPropertiesForAppliance) {
		return buildInheritedValuesMap(configuredPropertiesForAppliance, null, null);
	}

	public static Map<String,String> buildInheritedValuesMapForApplication(List<PropertyValue> configuredPropertiesForApplication,
			List<Property> applianceProperties) {
		return buildInheritedValuesMap(configuredPropertiesForApplication, applianceProperties, null);
	}

	public static Map<String,String> buildInheritedValuesMapForModule(List<PropertyValue> configuredPropertiesForModule,
			List<Property> applianceProperties,
			List<Property> applicationProperties) {
		return buildInheritedValuesMap(configuredPropertiesForModule, applianceProperties, applicationProperties);
	}

	/**
	 * A null list is skipped, so three null lists give an empty map.
	 */
	private static Map<String,String> buildInheritedValuesMap(List<PropertyValue> configuredProperties,
			List<Property> applianceProperties,
			List<Property> applicationProperties) {

		Map<String,String> inheritedValues = new HashMap<String,String>();
		if(configuredProperties != null) {
			for(PropertyValue pv : configuredProperties) {
				inheritedValues.put(pv.getName(), pv.getValue());
			}
		}

		// put replaces any configured value with the same name.
		if(applianceProperties != null) {
			for(Property p : applianceProperties) {
				inheritedValues.put(p.getName(), p.getRawValue());
			}
		}

		if(applicationProperties != null) {
			for(Property p : applicationProperties) {
				inheritedValues.put(p.getName(), p.getRawValue());
			}
		}

		return inheritedValues;
	}

}
