package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A property screen: a list of property groups plus extension references
 * whose property groups are added when the properties are read.
 */
public class PropertyScreenTemplate extends PropertyContainer {

    private List<PropertyGroupTemplate> properties = new ArrayList<PropertyGroupTemplate>();
    // extension references, resolved into property groups by getProperties
    private List<ExtensionPackagePropertyTemplate> extensions = new ArrayList<ExtensionPackagePropertyTemplate>();

    /* include the extensions properties into the returned list */
    public List<PropertyGroupTemplate> getProperties() {
		// Includes the extension groups, so each call goes through the repository.
		return getProperties(true);
    }

    /* dereferencing the extensions references at runtime when includeExtensions is true */
    public List<PropertyGroupTemplate> getProperties(boolean includeExtensions) {
		List<PropertyGroupTemplate> allPgts = new ArrayList<PropertyGroupTemplate>();
		// The setter accepts null. A null list is treated as no groups.
		if (properties != null) {
			for (PropertyGroupTemplate pgt : properties) {
				allPgts.add(pgt);
			}
		}
		// With false, only the screen's own groups are returned and no repository lookup happens.
		if (!includeExtensions) {
			return allPgts;
		}
		if (extensions != null) {
			for (ExtensionPackagePropertyTemplate e : extensions) {
				// Fetched on every call. A null result, because there is no repository or no
				// match, is skipped.
				List<PropertyGroupTemplate> pgts = e.getPropertyGroupTemplates();
				if (pgts != null) {
					for (PropertyGroupTemplate pgt : pgts) {
						if (pgt != null) {
							// Puts the extension property into each fetched group, changing that
							// group object. If the repository returns the same group objects,
							// every call appends the property once more.
							pgt.addProperty(e);
							allPgts.add(pgt);
						}
					}
				}
			}
		}

		return allPgts;
	}

    /**
     * Stored as given, so the caller and this screen share the list.
     */
    public void setProperties(List<PropertyGroupTemplate> properties) {
        this.properties = properties;
    }
    
    public List<ExtensionPackagePropertyTemplate> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<ExtensionPackagePropertyTemplate> extensions) {
    	this.extensions= extensions;
    }

    /**
     * return null if not found
     */
    public PropertyGroupTemplate findGroupTemplateByName(String name) {
        PropertyGroupTemplate match = null;
        if (name != null) {
            // Searches extension groups as well, and each search triggers repository lookups.
            for (PropertyGroupTemplate t : getProperties()) {
                if (name.equals(t.getName())) {
                    match = t;
                    break;
                }
            }
        }
        return match;
    }
    
    public PropertyTemplate findPropertyTemplateByName(String name) {
        PropertyTemplate match = null;
        if (name != null) {
	        // Own groups come first, then extension groups, and the first match wins.
	        for (PropertyGroupTemplate g : getProperties()) {
	        	match = g.findPropertyTemplateByName(name);
	        	if (match != null)
	        		break;
	        }
        }
        return match;
    }

}
