/*
 * Converts a property screen template to and from a JDOM element tree. Writing emits the scalar
 * fields and validators, then a "properties" element with one "propertyGroup" child per group,
 * delegated to PropertyGroupTemplateJDomMapping. It then writes an "extensions" element with one
 * "extensionPackageProperty" child per extension, delegated to
 * ExtensionPackagePropertyTemplateJDomMapping. Reading looks for those same container and child
 * names, so the names in the writers and loaders must match.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyGroupTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class PropertyScreenTemplateJDomMapping extends CommonJDomMapping {


	public Object fromElement(Element e) {
		PropertyScreenTemplate t = loadPropertyScreen(e);
		return t;
	}

	public Element toElement(String elementName, Object o) {
		return this.toElement(null, elementName, o);
	}
	
	public Element toElement(Element parent, String elementName, Object o) {
		// Throws ClassCastException unless o is a PropertyScreenTemplate; a null object returns
		// null and adds nothing to the parent.
		Element e = addScreenContent(parent, elementName, (PropertyScreenTemplate)o);
		return e;
	}

	private Element addScreenContent(Element parent, String name, PropertyScreenTemplate o) {
		if (null == o) return null;

		Element e = new Element(name);

		// Simple data types
		addContent(e, "name", o.getName());	
		addContent(e, "label", o.getLabel());
		addContent(e, "description", o.getDescription());
		addContent(e, "helpText", o.getHelpText());
		
		addContent(e, "enabled", o.getEnabled());
		addContent(e, "componentLicenseId", o.getComponentLicenseId());

		addContent(e, "visibleWhenDisabled", o.getVisibleWhenDisabled());
		
		//Custom for validators
		addContent(e, "validators", o.getValidators());
		
		//Custom for "properties" collection
		List<PropertyGroupTemplate> properties = o.getProperties(false);
		// The groups written are the list returned by getProperties(false).
		addGroupsContent(e, "properties", properties);
		
		//Custom for extensions
		List<ExtensionPackagePropertyTemplate> extensionTemplates = o.getExtensions();
		addExtensionsContent(e, "extensions", extensionTemplates);
		
		
		if (parent != null) {
			parent.addContent(e);
		}

		return e;
	}

	
	private void addGroupsContent(Element parent, String name, List<PropertyGroupTemplate> value) {
		
		// A null list writes no "properties" element, which loads back as a null group list. Each
		// group goes under "propertyGroup", the only name loadPropertyGroups reads.
		if (value == null) return;
		PropertyGroupTemplateJDomMapping m = new PropertyGroupTemplateJDomMapping();
		Element  groups = new Element(name);
		
		for (PropertyGroupTemplate t : value) {
			// A null group makes the group mapping return null and add nothing.
			m.toElement(groups, "propertyGroup", t);
		}
		
		parent.addContent(groups);
	}
	
	private void addExtensionsContent(Element parent, String name, List<ExtensionPackagePropertyTemplate> value) {
		
		// Same pattern as addGroupsContent: a null list omits "extensions", which loads back as
		// null extensions.
		if (value == null) return;
		ExtensionPackagePropertyTemplateJDomMapping m = new ExtensionPackagePropertyTemplateJDomMapping();
		Element  groups = new Element(name);
		
		for (ExtensionPackagePropertyTemplate t : value) {
			m.toElement(groups, "extensionPackageProperty", t);
		}
		
		parent.addContent(groups);
	}
	
	
	//Load them.
	
	private PropertyScreenTemplate loadPropertyScreen(Element e) {
		if (e == null) return null;
		
		PropertyScreenTemplate t = new PropertyScreenTemplate();
		
		// Name, label and description use JDOM getChildText, which yields null when the child is
		// missing; the remaining fields go through the shared getString and getBoolean helpers.
		t.setName(e.getChildText("name"));	
		t.setLabel(e.getChildText("label"));
		t.setDescription(e.getChildText("description"));	
		t.setHelpText(getString(e,"helpText"));
		t.setEnabled(getBoolean(e, "enabled", true));
		t.setVisibleWhenDisabled(getBoolean(e, "visibleWhenDisabled", false));
	
		t.setValidators(getValidators(e, "validators"));
		
		t.setComponentLicenseId(getString(e, "componentLicenseId"));	
		
		// A missing container gives a null list and an empty one an empty list.
		Element propertyGroupsElement = e.getChild("properties");
		List<PropertyGroupTemplate> groups = loadPropertyGroups(propertyGroupsElement);
		t.setProperties(groups);
		
		Element extensionsElement = e.getChild("extensions");
		List<ExtensionPackagePropertyTemplate> extensions = loadExtensionTemplates(extensionsElement);
		t.setExtensions(extensions);
	
		
		return t;	
	}
	
	
	
	private List<PropertyGroupTemplate> loadPropertyGroups(Element e) {
		
		if (e == null) return null;
		
		PropertyGroupTemplateJDomMapping m = new PropertyGroupTemplateJDomMapping();
		List<PropertyGroupTemplate> list = new ArrayList<PropertyGroupTemplate>();
	

		// Only direct children named "propertyGroup" are read and others are ignored, unlike the
		// group loader, which throws on an unknown property element.
		List propertyGroups = e.getChildren("propertyGroup");
		
		for (Object propertyGroupElement : propertyGroups) {
			PropertyGroupTemplate t = (PropertyGroupTemplate)m.fromElement((Element)propertyGroupElement);
			list.add(t);
		}
		
		return list;
	}
	
	
	private List<ExtensionPackagePropertyTemplate> loadExtensionTemplates(Element e) {
		
		if (e == null) return null;	
		ExtensionPackagePropertyTemplateJDomMapping m = new ExtensionPackagePropertyTemplateJDomMapping();
		List<ExtensionPackagePropertyTemplate> list = new ArrayList<ExtensionPackagePropertyTemplate>();
			
		// Only "extensionPackageProperty" children are read, matching the name
		// addExtensionsContent writes.
		List encapsulatorTemplates = e.getChildren("extensionPackageProperty");
		
		for (Object extensionPackageTemplate : encapsulatorTemplates) {
			ExtensionPackagePropertyTemplate t = (ExtensionPackagePropertyTemplate)m.fromElement((Element)extensionPackageTemplate);
			list.add(t);
		}
		
		return list;
	}
	
	

}
