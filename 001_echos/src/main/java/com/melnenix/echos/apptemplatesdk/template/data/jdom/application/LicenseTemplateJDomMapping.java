/*
 * Maps a LicenseTemplate to a flat JDOM element with six text children (name, label, description,
 * status and the two version fields) and reads the same six back, with no nested structure.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.application;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;

import org.jdom.Element;

/**
 * This class represents the Marshalling mapping for a license template
 */
public class LicenseTemplateJDomMapping extends CommonJDomMapping {

	@Override
	public Object fromElement(Element e) {
		return loadLicenseTemplate(e);
	}

	@Override
	public Element toElement(final String elementName, final Object o) {
		return toElement(null, elementName, o);
	}

	@Override
	public Element toElement(final Element parent, final String elementName, final Object o) {
		Element e = new Element(elementName);
		LicenseTemplate t = (LicenseTemplate)o;
		addContent(e, "name", t.getName());
		addContent(e, "label", t.getLabel());
		addContent(e, "description", t.getDescription());
		addContent(e, "status",  t.getStatus());
		addContent(e, "templateVersion", t.getTemplateVersion());
		addContent(e, "templateFormatVersion", t.getTemplateFormatVersion());
		// With a null parent the element is returned detached; otherwise it is also appended to
		// the parent.
		if (parent!=null) {
			parent.addContent(e);
		}
		return e;
	}
	
	/**
	 * Builds a new template on each call and reads every field by its child name.
	 */
	private LicenseTemplate loadLicenseTemplate(final Element e) {
		LicenseTemplate t = new LicenseTemplate();
		t.setName(getString(e,"name"));
		t.setLabel(getString(e,"label"));
		t.setDescription(getString(e,"description"));
		t.setStatus(getString(e, "status"));
		t.setTemplateVersion(getString(e,"templateVersion"));
		t.setTemplateFormatVersion(getString(e,"templateFormatVersion"));
		return t;
	}
}
