/*
 * Keeps an ordered list of property templates for one group and finds a property by name,
 * returning the first match or null.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import java.util.ArrayList;
import java.util.List;

public class PropertyGroupTemplate extends PropertyContainer {
    private List<PropertyTemplate> properties = new ArrayList<PropertyTemplate>();

    public List<PropertyTemplate> getProperties() {
    	// A copy is returned, so changes to it leave the group alone; addProperty is the way to
    	// append.
    	List<PropertyTemplate> prop = new ArrayList<PropertyTemplate>(properties);
        return prop;
    }

    public void setProperties(List<PropertyTemplate> propertyDefinitions) {
        // Clearing first means null or an empty list leaves the group empty; since getProperties
        // hands out a copy, its result can be passed back here.
        this.properties.clear();
        if (propertyDefinitions != null) {
	        for (PropertyTemplate p : propertyDefinitions) {
	            this.addProperty(p);
	        }
        }
    }

    public void addProperty(PropertyTemplate p) {
    	properties.add(p);
    }
    
    /**
     * return null if not found
     */
    public PropertyTemplate findPropertyTemplateByName(String name) {
        PropertyTemplate match = null;
        if (name != null) {
            for (PropertyTemplate t : properties) {
                if (name.equals(t.getName())) {
                    match = t;
                    break;
                }
            }
        }
        return match;
    }

}
