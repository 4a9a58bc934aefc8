package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.IntegerPropertyTemplate;

import org.jdom.Element;

/**
 * Maps an IntegerPropertyTemplate, adding optional minValue and maxValue bounds to the shared
 * property fields.
 */
public class IntegerPropertyTemplateJDomMapping extends PropertyTemplateJDomMapping {

	public Object fromElement(Element e) {
		return loadIntegerProperty(e);
	}

	public Element toElement(String name, Object o) {
		return toElement(null, name, o);
	}

	/**
	 * Adds a IntegerPropertyTemplate to the JDOM Element indicated.
	 * 
	 * @param parent
	 *            The JDOM Element to add the resulting data to. May be null if
	 *            only the return value is needed.
	 * @param name
	 *            The name to give the parent element for the resulting data.
	 * @param o
	 *            The IntegerPropertyTemplate to convert. May be null, in which
	 *            case no content will be added.
	 * @return An Element which contains the contents of the original
	 *         IntegerPropertyTemplate in JDOM form. The Element will have the
	 *         name specified in the name parameter. Will return null if
	 *         <code>o</code> is null.
	 */
	public Element toElement(Element parent, String name, Object o) {
		return addIntegerPropertyContent(parent, name, (IntegerPropertyTemplate) o);
	}

	IntegerPropertyTemplate loadIntegerProperty(Element e) {
		if (e == null)
			return null;

		IntegerPropertyTemplate t = new IntegerPropertyTemplate();

		loadProperty(t, e);

		// Each bound is independent. A missing child leaves that bound null.
		t.setMinValue(getInteger(e, "minValue"));
		t.setMaxValue(getInteger(e, "maxValue"));

		return t;
	}

	private Element addIntegerPropertyContent(Element parent, String name, IntegerPropertyTemplate t) {
		if (t == null)
			return null;

		Element e = new Element(name);

		addPropertyContent(e, t);

		// A null bound writes no child, so an unset bound stays unset after reloading.
		addContent(e, "minValue", t.getMinValue());
		addContent(e, "maxValue", t.getMaxValue());

		if (parent != null)
			parent.addContent(e);

		return e;
	}

}
