package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Maps an ExtensionPackagePropertyTemplate. Allowed versions are stored as repeated sibling
 * elements with no wrapper.
 */
public class ExtensionPackagePropertyTemplateJDomMapping extends PropertyTemplateJDomMapping {

	public Object fromElement(Element e) {
		return loadExtensionPackagePropertyTemplate(e);
	}

	public Element toElement(String name, Object o) {
		return toElement(null, name, o);
	}

	/**
	 * Converts a ExtensionPackagePropertyTemplate into a JDOM Element.
	 * @param parent		Not used; the resulting element is not added to it.
	 * @param name 			The name to give the resulting element.
	 * @param o				The ExtensionPackagePropertyTemplate to convert. May be null, in which case no
	 * 						content will be added.
	 * @return	An Element which contains the contents of the original ExtensionPackagePropertyTemplate in JDOM form.
	 * 			The Element will have the name specified in the name parameter. Will return null if <code>o</code>
	 * 			is null.
	 */
	public Element toElement(Element parent, String name, Object o) {
		return addExtensionPackagePropertyTemplate(parent, name, (ExtensionPackagePropertyTemplate) o);
	}

	private ExtensionPackagePropertyTemplate loadExtensionPackagePropertyTemplate(Element e) {
		if (e == null)
			return null;

		ExtensionPackagePropertyTemplate t = new ExtensionPackagePropertyTemplate();

		loadProperty(t, e);

		List<String> allowedVersions = new ArrayList<String>();
		// Each "allowedExtensionTemplateVersions" child holds one version. If there are none, the
		// list is empty rather than null.
		for(Object o: e.getChildren("allowedExtensionTemplateVersions")){
			Element versionElement = (Element) o;
			// The text is taken as is, without trimming.
			allowedVersions.add(versionElement.getText());
		}
		t.setAllowedExtensionTemplateVersions(allowedVersions);
		return t;
	}

	private Element addExtensionPackagePropertyTemplate(Element parent, String name, ExtensionPackagePropertyTemplate t) {
		if (t == null)
			return null;

		Element e = new Element(name);

		addPropertyContent(e, t);

		// Throws NullPointerException if the version list is null. Null entries are skipped and do
		// not round-trip.
		for(String allowedVersion: t.getAllowedExtensionTemplateVersions()){
			addContent(e, "allowedExtensionTemplateVersions", allowedVersion);
		}
		return e;
	}
}
