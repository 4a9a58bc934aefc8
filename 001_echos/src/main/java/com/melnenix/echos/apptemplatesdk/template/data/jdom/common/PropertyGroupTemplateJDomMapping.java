/*
 * Converts a property group template to and from a JDOM element tree. Writing emits the group's
 * scalar fields and validators, then a "properties" child holding one element per property. Each
 * property element is produced by a mapping chosen from the property's runtime type. Reading walks
 * the same children and chooses each property's mapping from the element name. getElementName and
 * getPropertyTemplateMapping must stay in step, since the name written for a type is the only
 * thing that selects its reader. On load, an extension package property is followed in the list by
 * its own groups' properties, and those groups' validators move onto the enclosing group.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.BooleanPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DatePropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DecimalPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.IntegerPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.OptionPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyGroupTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectListPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TextPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ValidatorConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class PropertyGroupTemplateJDomMapping extends CommonJDomMapping {

	

	/**
	 * Returns null for a null element; otherwise a new group built by loadPropertyGroup.
	 */
	public Object fromElement(Element e) {
		PropertyGroupTemplate pgt = loadPropertyGroup(e);
		return pgt;
	}

	public Element toElement(String elementName, Object o) {
		// A null parent builds a detached element that the caller has to attach itself.
		return this.toElement(null, elementName, o);
	}

	public Element toElement(Element parent, String elementName, Object o) {
		// The cast throws ClassCastException for anything but a PropertyGroupTemplate; a null
		// object yields null and leaves the parent untouched.
		Element e = addGroupContent(parent, elementName, (PropertyGroupTemplate)o);
		return e;
	}

	private Element addGroupContent(Element parent, String name, PropertyGroupTemplate o) {
		if (null == o) return null;

		Element e = new Element(name);

		// Simple data types
		addContent(e, "name", o.getName());	
		addContent(e, "label", o.getLabel());
		addContent(e, "description", o.getDescription());
		addContent(e, "helpText", o.getHelpText());
		addContent(e, "enableIfExpression", o.getEnableIfExpression());
		addContent(e, "enabled", o.getEnabled());
		addContent(e, "componentLicenseId", o.getComponentLicenseId());
		addContent(e, "visibleWhenDisabled", o.getVisibleWhenDisabled());
		addContent(e, "collapsible", o.getCollapsible());
		
		//Custom for validators		
		addContent(e, "validators", o.getValidators());

		//Custom for "properties" collection
		List<PropertyTemplate> properties = o.getProperties();
		addPropertiesContent(e, "properties", properties);

		// The group is attached only after all its children are built, so an exception while
		// writing a property leaves the parent without a partly filled group.
		if (parent != null) {
			parent.addContent(e);
		}

		return e;
	}

	
	private void addPropertiesContent(Element parent, String name, List<PropertyTemplate> value) {
		
		// A null list writes no "properties" element and loads back as a null list, while an empty
		// list writes an empty element and loads back as an empty list.
		if (value == null) return;
		Element  properties = new Element(name);
		for (PropertyTemplate t : value) {
			// Order is kept, and null entries are skipped inside addPropertyContent.
			addPropertyContent(properties, t);
		}
		parent.addContent(properties);
	}


	private void addPropertyContent(Element parent, PropertyTemplate t) {
		if (t == null) { return;}
		// The type decides the element name and the name decides the mapping: an
		// IntegerPropertyTemplate becomes "integerProperty" and is written by
		// IntegerPropertyTemplateJDomMapping, which receives the parent to append to.
		String elementName = getElementName(t);
		PropertyTemplateJDomMapping m = getPropertyTemplateMapping(elementName);
		m.toElement(parent, elementName, t);
	}

	
	private PropertyGroupTemplate loadPropertyGroup(Element e) {
		if (e == null) return null;
		
		PropertyGroupTemplate t = new PropertyGroupTemplate();
		
		t.setName(getString(e, "name"));	
		t.setLabel(getString(e, "label"));
		t.setDescription(getString(e, "description"));
		t.setHelpText(getString(e, "helpText"));
		t.setEnableIfExpression(getString(e, "enableIfExpression"));	
		t.setEnabled(getBoolean(e, "enabled", true));
		t.setVisibleWhenDisabled(getBoolean(e, "visibleWhenDisabled", false));
		t.setCollapsible(getBoolean(e, "collapsible", false));
		
		t.setValidators(getValidators(e, "validators"));
		
		t.setComponentLicenseId(getString(e, "componentLicenseId"));	
	
		// JDOM getChild returns the first direct child with this name, or null, which
		// loadProperties turns into a null list.
		Element propertiesElement = e.getChild("properties");
		List<PropertyTemplate> properties = loadProperties(propertiesElement, t);
		
		t.setProperties(properties);	
		
		return t;	
	}
	
	
	private List<PropertyTemplate> loadProperties(Element e, PropertyGroupTemplate parentGroup) {
		
		if (e == null) return null;
		
		List<PropertyTemplate> list = new ArrayList<PropertyTemplate>();
	
		// getChildren returns every direct child element whatever its name, so each one must be a
		// known property element or getPropertyTemplateMapping throws.
		List children = e.getChildren();
		
		for (Object o : children) {
			if (o instanceof Element) {
				PropertyTemplate t = loadPropertyTemplate((Element)o);
				// The extension itself stays in the list and its groups' properties follow it,
				// flattened: children [text A, extension X whose group G1 holds B and C] load as
				// [A, X, B, C].
				list.add(t);
				
				//In case it is an extension...
				if (t instanceof ExtensionPackagePropertyTemplate) {
					ExtensionPackagePropertyTemplate extension = (ExtensionPackagePropertyTemplate)t;
					List<PropertyGroupTemplate> pgts = extension.getPropertyGroupTemplates();
					if (pgts != null) {
						for (PropertyGroupTemplate pgt : pgts) {
							if (pgt == null) { continue ; }
							
							List<PropertyTemplate> moreProperties = pgt.getProperties();
							if (moreProperties != null) {
								list.addAll(moreProperties);
							}
							//Add validators 
							for (ValidatorConfiguration validator : pgt.getValidators() ) { parentGroup.addValidator(validator) ; }
						}
					}
				}	
			}
		}
		
		return list;
	}
	
	private PropertyTemplate loadPropertyTemplate(Element e) {
		if (e == null) return null;
		
		String elementName = e.getName();
		
		// An unrecognised element name throws here, before any part of the element is parsed.
		PropertyTemplateJDomMapping m = getPropertyTemplateMapping(elementName);
		
		PropertyTemplate t = (PropertyTemplate)m.fromElement(e);
		
		return t;
	}
	
	/**
	 * Maps an element name, compared exactly and case-sensitively, to a new mapping instance on
	 * each call. decimalProperty and dateProperty throw RuntimeException, as does any other name
	 * including null, so null is never returned.
	 */
	private PropertyTemplateJDomMapping getPropertyTemplateMapping(String elementName) {

		PropertyTemplateJDomMapping m  = null;
		
		if ("textProperty".equals(elementName)) {
			m = new TextPropertyTemplateJDomMapping();
		} else if ("selectListProperty".equals(elementName)) {
			m = new SelectListPropertyTemplateJDomMapping();						
		} else if ("attachmentProperty".equals(elementName)) {
			m = new AttachmentPropertyTemplateJDomMapping();

		} else if ("booleanProperty".equals(elementName)) {
			m = new BooleanPropertyTemplateJDomMapping();

		} else if ("decimalProperty".equals(elementName)) {
			throw new RuntimeException("Mapping for element not supported yet: " + elementName);

		} else if ("integerProperty".equals(elementName)) {
			m = new IntegerPropertyTemplateJDomMapping();

		} else if ("dateProperty".equals(elementName)) {
			throw new RuntimeException("Mapping for element not supported yet: " + elementName);

		} else if ("optionProperty".equals(elementName)) {
			m = new OptionPropertyTemplateJDomMapping();

		} else if ("extensionPackageProperty".equals(elementName)) {
			m = new ExtensionPackagePropertyTemplateJDomMapping();

		}  else {
			throw new RuntimeException("Unknonw element: " + elementName);
		}

		return m;
	
	}
	
	/**
	 * The first matching instanceof branch wins, so a subclass of a listed type is written under
	 * its ancestor's name. Decimal and date templates, and types not listed, throw
	 * RuntimeException.
	 */
	private String getElementName(PropertyTemplate t) {
		
		String elementName = null;
		
		if (t instanceof TextPropertyTemplate) {
			elementName = "textProperty";
		} else if (t instanceof SelectListPropertyTemplate) {
			elementName = "selectListProperty";
		} else if (t instanceof AttachmentPropertyTemplate) {
			elementName = "attachmentProperty";

		} else if (t instanceof BooleanPropertyTemplate) {
			elementName = "booleanProperty";

		} else if (t instanceof DecimalPropertyTemplate) {
			throw new RuntimeException("Mapping for element not supported yet: " + t.getClass().getSimpleName());

		} else if (t instanceof IntegerPropertyTemplate) {
			elementName = "integerProperty";

		} else if (t instanceof DatePropertyTemplate) {
			throw new RuntimeException("Mapping for element not supported yet: " + t.getClass().getSimpleName());

		} else if (t instanceof ExtensionPackagePropertyTemplate) {
			elementName = "extensionPackageProperty";
		} else if (t instanceof OptionPropertyTemplate) {
			elementName = "optionProperty";

		}  else {
			throw new RuntimeException("Unknonw property: " + t.getClass().getSimpleName());
		}

		return elementName;
	}
	
	
}
