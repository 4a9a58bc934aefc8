/*
 * Maps a PropertyGroup to a JDOM element and back using only the node layer of CommonJDomMapping,
 * so groups carry no screens. Each property goes through the PropertyJDomMapping held in field m.
 */
package com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyGroup;

import org.jdom.Element;

public class PropertyGroupJDomMapping extends CommonJDomMapping {
    
    private PropertyJDomMapping m = new PropertyJDomMapping();
    
    public PropertyGroupJDomMapping() {
    }

    public Object fromElement(Element e) {
        return loadGroup(e);
    }

	@Override
	public Element toElement(String elementName, Object o) {
		return toElement(null, elementName, o);
	}

    public Element toElement(Element parent, String elementName, Object o) {
    	return addGroupContent(parent, elementName, (PropertyGroup)o);
    }

    private Element addGroupContent(Element parent, String name, PropertyGroup o) {
    	if (o == null) { return null; }
        Element e = new Element(name);
        loadElementContentFromNode(e, o);
        // The properties wrapper is written even when the group has no properties.
        Element propertiesE = new Element("properties");
        for (Property p : o.getProperties()) {
            m.toElement(propertiesE, "property", p);
        }
        e.addContent(propertiesE);
        if (parent != null) {
            parent.addContent(e);
        }
        return e;
    }

    private PropertyGroup loadGroup(Element e) {
    	if (e == null) { return null; }
    	PropertyGroup g = new PropertyGroup();
    	loadNodeFromElement(g, e);
        Element propertiesE = e.getChild("properties");
        if (propertiesE != null) {
            // Only children named property are read, and other children of the wrapper are
            // ignored. Each result is added to the group in document order.
            for (Object o : propertiesE.getChildren("property")) {
                Property p = (Property)m.fromElement((Element)o);
                g.addChild(p);
            }
        }
    	return g;
    }
    
}
