package com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyGroup;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyScreen;

import org.jdom.Element;

/**
 * Mapping of PropertyScreen&lt;--&gt;JDom. Licensed groups are written as
 * &lt;group&gt; children of a &lt;groups&gt; element.
 */
class PropertyScreenJDomMapping extends CommonJDomMapping {

	/**
	 * Groups are written and read through this one shared mapping instance, so both directions use
	 * the same group format.
	 */
	private PropertyGroupJDomMapping groupMapping = new PropertyGroupJDomMapping();

	/**
	 * @see CommonJDomMapping#fromElement(Element)
	 */
	public Object fromElement(Element e) {
		return loadScreen(e);
	}

	/**
	 * @see CommonJDomMapping#toElement(String, Object)
	 */
	public Element toElement(String elementName, Object o) {
		return toElement(null, elementName, o);
	}

	/**
	 * @see CommonJDomMapping#toElement(Element, String, Object)
	 */
	public Element toElement(Element parent, String elementName, Object o) {
		// Any other object type fails here with a ClassCastException.
		return addScreenContent(parent, elementName, (PropertyScreen) o);
	}

	// --- stuff - for object->element ----

	private Element addScreenContent(Element parent, String name,
			PropertyScreen o) {
		// A null screen yields null, and nothing is attached to the parent.
		if (o == null)
			return null;
		Element e = new Element(name);
		loadElementContentFromNode(e, o);

		// The groups element is always written, even when no group is licensed, so the reader
		// finds an empty list rather than no element.
		Element propertiesE = new Element("groups");
		for (PropertyGroup g : o.getGroups()) {
			// Unlicensed groups are dropped, so they do not survive a write/read round trip.
			if (g.isLicensed()) {
				groupMapping.toElement(propertiesE, "group", g);
			}
		}
		e.addContent(propertiesE);

		if (parent != null)
			parent.addContent(e);
		return e;
	}

	// --- stuff - for element->object ----
	/**
	 * Helper method used to create an instance of {@link PropertyScreen} from
	 * the contents of a specified element.
	 * 
	 * @param e
	 *            element from which to create the provided object
	 * @return the created object
	 */
	private PropertyScreen loadScreen(Element e) {
		if (e == null)
			return null;
		PropertyScreen screen = new PropertyScreen();
		loadNodeFromElement(screen, e);

		// A screen without a groups element loads with no groups rather than failing.
		Element groupsE = e.getChild("groups");
		if (groupsE != null) {
			for (Object o : groupsE.getChildren("group")) {
				PropertyGroup g = (PropertyGroup) groupMapping
						.fromElement((Element) o);
				screen.addChild(g);
			}
		}
		return screen;
	}
}
