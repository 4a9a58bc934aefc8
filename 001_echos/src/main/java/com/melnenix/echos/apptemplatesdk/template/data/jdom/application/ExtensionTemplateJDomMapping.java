/*
 * Maps an ExtensionTemplate to and from a JDOM element, writing five scalar fields and then one
 * propertyGroup child per group, with no container element around the groups. Group conversion is
 * passed to a single shared PropertyGroupTemplateJDomMapping. In both directions the code requires
 * that no property group refers to another extension package: on write it checks the template
 * objects before any group is emitted, and on read it checks each group element before mapping it.
 * A breach throws ExtensionTemplateJDomValidationException.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.application;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyGroupTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.ExtensionTemplateJDomValidationException;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.PropertyGroupTemplateJDomMapping;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ExtensionTemplateJDomMapping extends CommonJDomMapping {
	/**
	 * One instance shared by toElement and loadExtensionTemplate for every group.
	 */
	private PropertyGroupTemplateJDomMapping m = new PropertyGroupTemplateJDomMapping();

	@Override
	public Object fromElement(Element e) {
		return loadExtensionTemplate(e);
	}

	@Override
	public Element toElement(final String elementName, final Object o) {
		return toElement(null, elementName, o);
	}

	@Override
	public Element toElement(final Element parent, final String elementName, final Object o) {
		Element e = new Element(elementName);
		ExtensionTemplate t = (ExtensionTemplate)o;
		addContent(e, "name", t.getName());
		addContent(e, "label", t.getLabel());
		addContent(e, "description", t.getDescription());
		addContent(e, "templateVersion", t.getTemplateVersion());
		addContent(e, "templateFormatVersion", t.getTemplateFormatVersion());
		// Runs before any group is appended, so a rejected template leaves no partial groups on e.
		validatePropertyTemplate(t.getPropertyGroupTemplates());
		if (t.getPropertyGroupTemplates() != null)
			for (PropertyGroupTemplate pgt : t.getPropertyGroupTemplates())
				m.toElement(e, "propertyGroup", pgt);
		if (parent!=null) {
			parent.addContent(e);
		}
		return e;
	}
	
	private ExtensionTemplate loadExtensionTemplate(final Element e) {
		ExtensionTemplate t = new ExtensionTemplate();
		t.setName(getString(e,"name"));
		t.setLabel(getString(e,"label"));
		t.setDescription(getString(e,"description"));
		t.setTemplateVersion(getString(e,"templateVersion"));
		t.setTemplateFormatVersion(getString(e,"templateFormatVersion"));
		// Groups are read straight from the extension element, matching how toElement writes them.
		List<Object> os = e.getChildren("propertyGroup");
		List<PropertyGroupTemplate> pgts = new ArrayList<PropertyGroupTemplate>();
		for(Object o: os) {
			if (o != null) {
				validatePropertyGroupElement((Element)o);
				PropertyGroupTemplate pgt = (PropertyGroupTemplate) m.fromElement((Element) o);
				pgts.add(pgt);
			}
			// The list is set inside the loop; with no propertyGroup children the setter is never
			// called and the template keeps its initial value.
			t.setPropertyGroupTemplate(pgts);
		}
		return t;
	}

	/**
	 * Looks under each properties child for extensionPackageProperty elements; a single one is
	 * enough to reject the document.
	 */
	private void validatePropertyGroupElement(Element propertyGroupElement) {
		List<Element> properties = propertyGroupElement.getChildren("properties");
		for(Object o: properties)
		{
			Element e = (Element)o;
			if (e.getChildren("extensionPackageProperty").size() > 0) {
				throw new ExtensionTemplateJDomValidationException("Extension packages may not contain references to other extension packages.");
			}
		}
	}
	
	/**
	 * A null group list is accepted; otherwise every property of every group is checked by its
	 * runtime type.
	 */
	private void validatePropertyTemplate(List<PropertyGroupTemplate> pgts){
		if (pgts == null) {
			return;
		}
		for(PropertyGroupTemplate pgt: pgts) {
			List<PropertyTemplate> pts = pgt.getProperties();
			for(PropertyTemplate pt : pts) {
				if (pt instanceof ExtensionPackagePropertyTemplate) {
					throw new ExtensionTemplateJDomValidationException("Extension packages may not contain references to other extension packages.");
				}
			}
		}
	}

}
