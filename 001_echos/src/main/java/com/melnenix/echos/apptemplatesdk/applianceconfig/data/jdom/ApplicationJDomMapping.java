/*
 * Maps an Application to a JDOM element and back. Writing emits the shared node and component
 * content first, then shortName, templateKey and active, then a modules wrapper whose entries go
 * through ModuleJDomMapping. Reading matches children by name and adds each rebuilt module as a
 * child of the application.
 */
package com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;

import org.jdom.Element;

public class ApplicationJDomMapping extends CommonJDomMapping {
    
    private ModuleJDomMapping moduleMapping = new ModuleJDomMapping();
    
    public ApplicationJDomMapping() {
    }

    public Object fromElement(Element e) {
        return loadApplication(e);
    }

	@Override
	public Element toElement(String elementName, Object o) {
		return toElement(null, elementName, o);
	}

    public Element toElement(Element parent, String elementName, Object o) {
    	return addApplicationContent(parent, elementName, (Application)o);
    }

    private Element addApplicationContent(Element parent, String name, Application o) {
    	if (o == null) { return null; }
        Element e = new Element(name);
        loadElementContentFromComponent(e, o);
        addContent(e, "shortName", o.getShortName());
        addContent(e, "templateKey", o.getTemplateKey());
        addContent(e, "active", o.isActive());
        // The modules wrapper is written even when there are no modules, as an empty element.
        Element modulesE = new Element("modules");
        for (Module m : o.getModules()) {
            moduleMapping.toElement(modulesE, "module", m);
        }
        e.addContent(modulesE);
        if (parent != null) {
            parent.addContent(e);
        }
        return e;
    }

    private Application loadApplication(Element e) {
    	if (e == null) { return null; }
    	Application a = new Application();
    	loadComponentFromElement(a, e);
    	a.setShortName(getString(e, "shortName"));
    	a.setTemplateKey(getTemplateKey(e, "templateKey"));
        // A missing active element defaults to true. Any text other than true, in any letter case,
        // reads as false, so for example yes gives false.
        a.setActive(getBoolean(e, "active", true));
        Element modulesE = e.getChild("modules");
        if (modulesE != null) {
            for (Object o : modulesE.getChildren("module")) {
                Module m = (Module)moduleMapping.fromElement((Element)o);
                a.addChild(m);
            }
        }
    	return a;
    }
    
}
