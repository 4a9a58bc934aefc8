/*
 * Abstract base for the per-type property mappings. loadProperty and addPropertyContent read and
 * write the fields every PropertyTemplate shares, and a subclass calls them on its own element
 * before adding its type-specific children. The template name travels in a "key" child, not
 * "name". Annotations are written as repeated "annotation" children directly under the property
 * element and read back from there.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.UiControlLength;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Annotation;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public abstract class PropertyTemplateJDomMapping extends CommonJDomMapping {

	

	protected void loadProperty(PropertyTemplate t, Element e) {
		// The name is stored under "key", and addPropertyContent writes it under the same child
		// name.
		t.setName(getString(e, "key"));	
		t.setLabel(getString(e, "label"));
		t.setDescription(getString(e, "description"));
		t.setHelpText(getString(e, "helpText"));
		t.setUiControlLength(getUiControlLength(e, "uiControlLength"));
		t.setDefaultValue(getString(e, "defaultValue"));
		t.setEnableIfExpression(getString(e, "enableIfExpression"));	
		t.setEnabled(getBoolean(e, "enabled", true));
		t.setVisibleWhenDisabled(getBoolean(e, "visibleWhenDisabled", false));
		t.setAllowDeployedPropertyChange(getBoolean(e, "allowDeployedPropertyChange", false));
		t.setOptional(getBoolean(e, "optional", false));
		t.setValidators(getValidators(e, "validators"));
		// getAnnotations never returns null: with no annotation children it gives an empty list.
		t.setAnnotations(getAnnotations(e));
		t.setSecure(getBoolean(e, "secure"));
		t.setEnvironmentAware(getBoolean(e, "environmentAware", false));
		t.setHideInUI(getBoolean(e, "hideInUI", false));
		t.setReadonly(getBoolean(e, "readonly", false));
	}

	protected void addPropertyContent(Element e, PropertyTemplate t) {
	
		// Simple data types
		addContent(e, "key", t.getName());	
		addContent(e, "label", t.getLabel());
		addContent(e, "description", t.getDescription());
		addContent(e, "helpText", t.getHelpText());
		addContent(e, "uiControlLength", t.getUiControlLength());
		
		
		addContent(e, "enableIfExpression", t.getEnableIfExpression());	
		addContent(e, "enabled", t.getEnabled());
		addContent(e, "visibleWhenDisabled", t.getVisibleWhenDisabled());
		addContent(e, "defaultValue", t.getDefaultValue());
		addContent(e, "allowDeployedPropertyChange", t.getAllowDeployedPropertyChange());
		addContent(e, "optional", t.getOptional());
		
		//Custom for validators
		addContent(e, "validators", t.getValidators());
		
		//Custom for annotations
		addContent(e, t.getAnnotations());
		
		//Secure
		addContent(e, "secure", t.getSecure());
		
		addContent(e, "environmentAware", t.getEnvironmentAware());
		addContent(e, "hideInUI", t.getHideInUI());
		addContent(e, "readonly", t.isReadonly());
		
	}

	/**
	 * Missing or blank text yields null. Otherwise the text is upper-cased and matched to a
	 * UiControlLength constant name, so any letter case is accepted. Text matching no constant
	 * throws RuntimeException carrying the raw value. The writer below stores name(), which reads
	 * back to the same constant.
	 */
	private UiControlLength getUiControlLength(Element e, String elementName) {
		String value = getString(e, elementName);
		if (value == null || value.trim().length() == 0) { return null; }
		
		UiControlLength ucl = null;
		try {
			ucl = UiControlLength.valueOf(value.toUpperCase());
		} catch (IllegalArgumentException x) {
			throw new RuntimeException("Unsupported value for uiControlLength; value: " + value); 
		}
		return ucl;
	}
	
	/**
	 * Writes nothing for a null value, so an absent length loads back as null.
	 */
	protected void addContent(Element parent, String name, UiControlLength value) {
		if (value != null) {
			Element e = new Element(name);
			e.setText(value.name());
			parent.addContent(e);
		}
	}

	private List<Annotation> getAnnotations(Element e) {
		List<Annotation> annotations = new ArrayList<Annotation>();
		// Only direct children named "annotation" are read.
		for (Object o : e.getChildren("annotation")) {
			Annotation a = toAnnotation((Element)o);
			annotations.add(a);
		}
		return annotations;
	}
	
	private Annotation toAnnotation(Element e) {
		if (e == null) { return null; }
		Annotation a = new Annotation();
		// A missing name or value child leaves that field null.
		a.setName(e.getChildText("name"));
		a.setValue(e.getChildText("value"));
		
		return a;
	}
	
	private Element addContent(Element parent, Annotation a) {
		if (a == null) { return null; }
		Element e = new Element("annotation");
		
		addContent(e, "name", a.getName());
		addContent(e, "value", a.getValue());
		
		 if (parent != null ) { parent.addContent(e); }
		return e;
	}	
	
	private void addContent(Element parent, List<Annotation> annotationList) {
		for (Annotation a : annotationList) {
			addContent(parent, a);
		}	
	}
	
}
