package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.BooleanPropertyTemplate;

import org.jdom.Element;

/**
 * Maps a BooleanPropertyTemplate. It has no fields beyond the shared property fields, so load and
 * save only call the superclass helpers.
 */
public class BooleanPropertyTemplateJDomMapping extends PropertyTemplateJDomMapping {

	public Object fromElement(Element e) {
		return loadBooleanProperty(e);
	}

	public Element toElement(String name, Object o) {
		return toElement(null, name, o);
	}

	/**
	 * Adds a BooleanPropertyTemplate to the JDOM Element indicated.
	 * 
	 * @param parent
	 *            The JDOM Element to add the resulting data to. May be null if
	 *            only the return value is needed.
	 * @param name
	 *            The name to give the parent element for the resulting data.
	 * @param o
	 *            The BooleanPropertyTemplate to convert. May be null, in which
	 *            case no content will be added.
	 * @return An Element which contains the contents of the original
	 *         BooleanPropertyTemplate in JDOM form. The Element will have the
	 *         name specified in the name parameter. Will return null if
	 *         <code>o</code> is null.
	 */
	public Element toElement(Element parent, String name, Object o) {
		return addBooleanPropertyContent(parent, name, (BooleanPropertyTemplate) o);
	}

	BooleanPropertyTemplate loadBooleanProperty(Element e) {
		if (e == null)
			return null;

		BooleanPropertyTemplate t = new BooleanPropertyTemplate();

		// Every field of this type is handled by the shared loader.
		loadProperty(t, e);

		return t;
	}

	private Element addBooleanPropertyContent(Element parent, String name, BooleanPropertyTemplate t) {
		if (t == null)
			return null;

		Element e = new Element(name);

		// No type-specific children follow the shared ones.
		addPropertyContent(e, t);

		if (parent != null)
			parent.addContent(e);

		return e;
	}
}
