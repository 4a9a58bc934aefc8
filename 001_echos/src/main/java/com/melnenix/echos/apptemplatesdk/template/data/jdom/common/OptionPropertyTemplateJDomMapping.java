/*
 * Converts an option-choice property template between its Java form and a JDOM element, in both
 * directions. Reading and writing both begin with the shared property fields handled by the parent
 * class through loadProperty and addPropertyContent. They then handle the exclusive flag, the
 * option list, an optional options-provider plugin configuration and the showSelectedValue flag.
 * The option list and the provider configuration have their own helpers here, which return null or
 * write nothing when that data is absent. The public entry points cast the given object to the
 * template type before delegating.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.Option;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.OptionPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PluginConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class OptionPropertyTemplateJDomMapping extends PropertyTemplateJDomMapping {

	public Object fromElement(Element e) {
		return loadOptionProperty(e);
	}

	public Element toElement(String name, Object o) {
		return toElement(null, name, o);
	}

	/**
	 * Adds a OptionPropertyTemplate to the JDOM Element indicated.
	 * 
	 * @param parent
	 *            The JDOM Element to add the resulting data to. May be null if
	 *            only the return value is needed.
	 * @param name
	 *            The name to give the parent element for the resulting data.
	 * @param o
	 *            The OptionPropertyTemplate to convert. May be null, in which
	 *            case no content will be added.
	 * @return An Element which contains the contents of the original
	 *         OptionPropertyTemplate in JDOM form. The Element will have the
	 *         name specified in the name parameter. Will return null if
	 *         <code>o</code> is null.
	 */
	public Element toElement(Element parent, String name, Object o) {
		return addOptionPropertyContent(parent, name, (OptionPropertyTemplate) o);
	}

	OptionPropertyTemplate loadOptionProperty(Element e) {
		if (e == null)
			return null;

		OptionPropertyTemplate t = new OptionPropertyTemplate();

		loadProperty(t, e);

		// A missing exclusive element leaves the flag null, while showSelectedValue below falls
		// back to FALSE when it is absent.
		t.setExclusive(getBoolean(e, "exclusive"));
		t.setOptions(getOptions(e, "options"));
		t.setOptionsProviderConfig(getOptionsProviderConfig(e, "optionsProviderConfig"));
		t.setShowSelectedValue(getBoolean(e, "showSelectedValue", Boolean.FALSE));

		return t;
	}

	private Element addOptionPropertyContent(Element parent, String name, OptionPropertyTemplate t) {
		if (t == null)
			return null;

		Element e = new Element(name);

		addPropertyContent(e, t);

		addContent(e, "exclusive", t.getExclusive());
		// The list overload has its own name because an addContent overload taking List<Option>
		// would share its erasure with the inherited List<ValidatorConfiguration> overload, which
		// Java rejects.
		_addContent(e, "options", t.getOptions());
		addContent(e, "optionsProviderConfig", t.getOptionsProviderConfig());
		addContent(e, "showSelectedValue", t.getShowSelectedValue());

		if (parent != null)
			parent.addContent(e);

		return e;
	}

	/**
	 * Returns null rather than an empty list when the named child is absent, matching _addContent,
	 * which writes nothing for a null list.
	 */
	private List<Option> getOptions(Element e, String name) {
		Element optionsElement = e.getChild(name);
		if (optionsElement == null) {
			return null;
		}

		ArrayList<Option> options = new ArrayList<Option>();
		// Every child element is read as an option whatever its name, though writing always names
		// them "option"; a missing selected element reads as FALSE.
		for(Object o : optionsElement.getChildren()) {

			Element optionElement = (Element) o;
			Option op = new Option();
			op.setValue(getString(optionElement, "value"));
			op.setValueLabel(getString(optionElement, "valueLabel"));
			op.setSelected(getBoolean(optionElement, "selected", Boolean.FALSE));

			options.add(op);
		}

		return options;
	}

	protected void _addContent(Element parent, String name, List<Option> options) {
		if (options != null) {
			Element optionsElement = new Element(name);

			for(Option o : options) {
				Element optionElement = new Element("option");
				addContent(optionElement, "value", o.getValue());
				addContent(optionElement, "valueLabel", o.getValueLabel());
				addContent(optionElement, "selected", o.isSelected());

				optionsElement.addContent(optionElement);
			}

			parent.addContent(optionsElement);
		}
	}

	/**
	 * Each map entry becomes its own property element with name and value attributes, so a map
	 * holding two entries writes two sibling property elements.
	 */
	private Element addContent(Element parent, String name, PluginConfiguration vc) {
		if (vc == null)
			return null;

		Element e = new Element(name);

		addContent(e, "name", vc.getName());
		addContent(e, "description", vc.getDescription());
		addContent(e, "implClass", vc.getImplClass());

		if (vc.getProperties() != null) {
			for(Map<String, String> mapping : vc.getProperties()) {

				for(Map.Entry<String, String> p : mapping.entrySet()) {
					Element pE = new Element("property");

					pE.setAttribute("name", p.getKey());
					pE.setAttribute("value", p.getValue());
					e.addContent(pE);
				}

			}
		}

		if (parent != null)
			parent.addContent(e);

		return e;
	}

	/**
	 * Reading back turns each property element into a one-entry map, so the two-entry map from the
	 * writer returns as two single-entry maps in the list.
	 */
	protected PluginConfiguration getOptionsProviderConfig(Element e, String name) {
		if (e == null)
			return null;

		Element child = e.getChild(name);

		if (child == null)
			return null;

		PluginConfiguration c = new PluginConfiguration();

		c.setName(getString(child, "name"));
		c.setDescription(getString(child, "description"));
		c.setImplClass(getString(child, "implClass"));

		List<Map<String, String>> propsMap = new ArrayList<Map<String, String>>();
		// JDOM returns an empty list when there are no property children, so the configuration
		// then gets an empty property list.
		List<Object> properties = child.getChildren("property");

		if (properties != null) {
			for(Object o : properties) {
				Element e1 = (Element) o;
				String pName = e1.getAttributeValue("name");
				String pValue = e1.getAttributeValue("value");

				Map<String, String> m = new HashMap<String, String>(2, 1.0f);
				m.put(pName, pValue);

				propsMap.add(m);
			}

			c.setProperties(propsMap);
		} else {
			return c;
		}

		return c;
	}

}
