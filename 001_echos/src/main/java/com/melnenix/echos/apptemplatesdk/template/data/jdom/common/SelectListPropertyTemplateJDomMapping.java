/*
 * Converts a select list property template to and from a JDOM element. The shared property fields
 * go through the base class first. Then come minLength, maxLength, pattern, an "options" list of
 * "selectOption" children, an optional "optionsProviderConfig" element and two boolean flags. The
 * provider configuration carries name, description and implClass children plus repeated "property"
 * elements whose name and value sit in attributes.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.PluginConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectListPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class SelectListPropertyTemplateJDomMapping extends PropertyTemplateJDomMapping {

	

	public Object fromElement(Element e) {
		SelectListPropertyTemplate t = loadSelectListProperty(e);
		return t;
	}

	public Element toElement(String name, Object o) {
		return this.toElement(null, name, o);
	}

	public Element toElement(Element parent, String name, Object o) {
		// Throws ClassCastException unless o is a SelectListPropertyTemplate; a null object
		// returns null.
		Element e = addSelectListPropertyContent(parent, name, (SelectListPropertyTemplate)o);
		return e;
	}

	SelectListPropertyTemplate loadSelectListProperty(Element e) {
		if (e == null) return null;

		SelectListPropertyTemplate t = new SelectListPropertyTemplate();
		// Common fields are filled first, then the select-list children are read from the same
		// element.
		loadProperty(t, e);
		
		// Simple data types
		t.setMinLength(getInteger(e, "minLength"));
		t.setMaxLength(getInteger(e, "maxLength"));
		t.setPattern(getString(e, "pattern"));
	    	
		// Custom for list of options
		t.setOptions(getOptions(e, "options"));
		// Custom for options provider
		t.setOptionsProviderConfig(getOptionsProviderConfig(e, "optionsProviderConfig"));
		// Custom for allow custom values
		t.setAllowCustomValues(getBoolean(e, "allowCustomValues", false));
                 
		// Custom for show selected values
		t.setShowSelectedValue(getBoolean(e, "showSelectedValue", false));
		
		return t;
	}

	private Element addSelectListPropertyContent(Element parent, String name, SelectListPropertyTemplate t) {
		if (t == null) return null;
		Element e = new Element(name);

		// Common fields are written first, under the same child names loadProperty reads.
		addPropertyContent(e, t);

		// Simple data types
		addContent(e, "minLength", t.getMinLength());
		addContent(e, "maxLength", t.getMaxLength());
		addContent(e, "pattern", t.getPattern());

		// Custom for list of options
		_addContent(e, "options", t.getOptions());
		// Custom for options provider
		addContent(e, "optionsProviderConfig", t.getOptionsProviderConfig());
                
		// Custom for allow custom values
		addContent(e, "allowCustomValues", t.getAllowCustomValues());
                 
		// Custom for show selected values
		addContent(e, "showSelectedValue", t.getShowSelectedValue());
                 
		if (parent != null) {
			parent.addContent(e);
		}
		
		return e;
	}

	//Get Options.
	
	 private List<SelectOption> getOptions(Element e, String name) {

		// A missing "options" child gives null options; an empty one gives an empty list.
		Element optionsElement = e.getChild(name);
		if (optionsElement == null) {
			return null;
		}
		
		List<SelectOption> options = new ArrayList<SelectOption>();
		
		// Every child element counts as an option whatever its name, so the "selectOption" name
		// written by _addContent is not checked on load. Each option reads value, valueLabel and a
		// "default" flag.
		for (Object o : optionsElement.getChildren()) {
			Element optionElement = (Element)o;
			SelectOption so = new SelectOption();
			
			so.setValue(getString(optionElement, "value"));
			so.setValueLabel(getString(optionElement, "valueLabel"));
			so.setDefaultValue(getBoolean(optionElement, "default", false));
			
			options.add(so);
		}
		
		return options;
	}
	
	 
	 
	 //Add options

	 protected void _addContent(Element parent, String name, List<SelectOption> options) {
	
		// A null list writes no "options" element, matching the null that getOptions returns when
		// it is absent.
		if (options == null) { return ; }
		Element optionsElement = new Element(name);
		
		//Add toXML for each one of them...
		for (SelectOption   o  :  options) { 
			Element optionElement = new Element("selectOption");
			addContent(optionElement, "value", o.getValue() ) ;
			addContent(optionElement, "valueLabel", o.getValueLabel() ) ;
			addContent(optionElement, "default", o.isDefaultValue() ) ;
			
			optionsElement.addContent(optionElement);
		}
				
		parent.addContent(optionsElement);
	}
	
	
	

	private Element addContent(Element parent, String name, PluginConfiguration vc) {
		if (vc == null) return null;

		Element e = new Element(name);

		addContent(e, "name", vc.getName());
		addContent(e, "description", vc.getDescription());
		addContent(e, "implClass", vc.getImplClass());

		if(vc.getProperties()!=null) {
			// The list of maps is flattened: [{a=1}, {b=2}] writes two "property" elements, and a
			// single map holding both entries writes the same two elements.
			for (Map<String,String> mapping : vc.getProperties()) {
				for (Map.Entry<String,String> p : mapping.entrySet()) {
					Element pE  = new Element("property");
					pE.setAttribute("name", p.getKey());
					pE.setAttribute("value", p.getValue());
					e.addContent(pE);
				}
			}
		}

		if (parent != null ) {
			parent.addContent(e);
		}

		return e;
	}
	
	/**
	 * Returns null when the element or its named child is missing. Each "property" element becomes
	 * its own single-entry map, so the two elements above read back as [{a=1}, {b=2}] in document
	 * order, even if they were written from one map. With no property elements the configuration
	 * gets an empty list, not null.
	 */
	@SuppressWarnings("rawtypes")
	protected PluginConfiguration getOptionsProviderConfig(Element e, String name) {
		    
			if (e == null) return null;
			
			Element child = e.getChild(name);
			
			if( child == null ) return null;
			
			PluginConfiguration c = new PluginConfiguration();
			
			c.setName(getString(child, "name"));
			c.setDescription(getString(child, "description"));
			c.setImplClass(getString(child, "implClass"));
			
			List<Map<String,String>> propsMap = new ArrayList<Map<String,String>>();		
			List properties = child.getChildren("property");
			if(properties!=null) {
				for (Object o : properties) {
					Element propertyElement = (Element)o;
					// A missing attribute yields null for that key or value.
					String pName = propertyElement.getAttributeValue("name");
					String pValue = propertyElement.getAttributeValue("value");
					
					// Capacity 2 with load factor 1 holds the single entry without resizing.
					Map<String,String> m = new HashMap<String, String>(2, 1);
					m.put(pName, pValue);
					
					propsMap.add(m);
				}
				c.setProperties(propsMap);
			}
			
				
			return c;
		}

	

}
