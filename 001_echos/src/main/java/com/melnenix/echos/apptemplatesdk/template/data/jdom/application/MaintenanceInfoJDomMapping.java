/*
 * Maps a MaintenanceInfoTemplate to and from an element holding packageType and the minimum and
 * maximum prerequisite versions.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.application;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.MaintenanceInfoTemplate;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;

import org.jdom.Element;

public class MaintenanceInfoJDomMapping extends CommonJDomMapping {

	@Override
	public Object fromElement(Element e) {
		return loadMaintenanceInfo(e);
	}

	@Override
	public Element toElement(final String elementName, final Object o) {
		return toElement(null, elementName, o);
	}

	@Override
	public Element toElement(final Element parent, final String elementName, final Object o) {
		Element e = new Element(elementName);
		MaintenanceInfoTemplate t = (MaintenanceInfoTemplate)o;
		addContent(e, "packageType", t.getPackageType());
		addContent(e, "prereqMinVersion", t.getPrereqMinVersion());
		addContent(e, "prereqMaxVersion", t.getPrereqMaxVersion());
		// A null parent leaves the element detached, which toElement(String, Object) relies on.
		if (parent!=null) {
			parent.addContent(e);
		}
		return e;
	}
	
	/**
	 * Always creates a template, even when e has none of the three children, so the caller decides
	 * whether the element was present.
	 */
	private MaintenanceInfoTemplate loadMaintenanceInfo(final Element e) {
		MaintenanceInfoTemplate t = new MaintenanceInfoTemplate();
		t.setPackageType(getString(e, "packageType"));
		t.setPrereqMinVersion(getString(e, "prereqMinVersion"));
		t.setPrereqMaxVersion(getString(e, "prereqMaxVersion"));
		return t;
	}
}
