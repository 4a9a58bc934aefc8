/*
 * Maps an Appliance to a JDOM element and back, reusing the node and component handling in
 * CommonJDomMapping. Each application goes to ApplicationJDomMapping, which passes each module on
 * to ModuleJDomMapping. Writing emits node fields, messages and licensed screens first, then the
 * appliance fields, then an applications wrapper. Reading finds children by name, so their order
 * in the input does not matter.
 */
package com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;

import org.jdom.Element;

public class ApplianceJDomMapping extends CommonJDomMapping {
    
    private ApplicationJDomMapping applicationMapping = new ApplicationJDomMapping();
    
    public ApplianceJDomMapping() {
    }

    public Object fromElement(Element e) {
        return loadAppliance(e);
    }

	@Override
	public Element toElement(String elementName, Object o) {
		return toElement(null, elementName, o);
	}

    /**
     * o must be an Appliance or null, since anything else fails the cast. A null appliance returns
     * null, and otherwise the new element is returned and, given a non-null parent, also attached
     * to it.
     */
    public Element toElement(Element parent, String elementName, Object o) {
    	return addApplianceContent(parent, elementName, (Appliance)o);
    }

    private Element addApplianceContent(Element parent, String name, Appliance o) {
    	if (o == null) { return null; }
        Element e = new Element(name);
        loadElementContentFromComponent(e, o);
        addContent(e, "applianceGUID", o.getApplianceGUID());
        addContent(e, "applianceId", o.getApplianceId());
        addContent(e, "createdFromApplianceId", o.getCreatedFromApplianceId());
        addContent(e, "nextNodeId", o.getNextNodeId());
        addContent(e, "templateKey", o.getTemplateKey());
        // The applications wrapper is always written, and is empty when there are no applications.
        Element applicationsE = new Element("applications");
        for (Application app : o.getApplications()) {
            applicationMapping.toElement(applicationsE, "application", app);
        }
        e.addContent(applicationsE);
        if (parent != null) {
            parent.addContent(e);
        }
        return e;
    }

    private Appliance loadAppliance(Element e) {
    	if (e == null) { return null; }
    	Appliance a = new Appliance();
    	loadComponentFromElement(a, e);
    	a.setApplianceGUID(getString(e, "applianceGUID"));
    	a.setApplianceId(getLong(e, "applianceId"));
    	a.setCreatedFromApplianceId(getLong(e, "createdFromApplianceId"));
    	a.setNextNodeId(getInteger(e, "nextNodeId"));
    	a.setTemplateKey(getTemplateKey(e, "templateKey"));
        // A missing applications wrapper leaves the appliance without application children instead
        // of failing.
        Element applicationsE = e.getChild("applications");
        if (applicationsE != null) {
            for (Object o : applicationsE.getChildren("application")) {
                Application app = (Application)applicationMapping.fromElement((Element)o);
                a.addChild(app);
            }
        }
    	return a;
    }
    
}
