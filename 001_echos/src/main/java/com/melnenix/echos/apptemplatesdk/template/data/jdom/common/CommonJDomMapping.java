package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.ValidatorConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Base class of null-tolerant helpers. Writing a null value adds no child, and reading a missing
 * child returns null, so null and absent map onto each other.
 */
public abstract class CommonJDomMapping implements JDomMapping {

    /**
     * Adds a content element to the selected parent element. If content is null
     * then nothing will be added.
     * 
     * @param parent
     *            The JDOM parent element
     * @param name
     *            The name of the child element to create
     * @param value
     *            The content of the child element
     */
    protected void addContent(Element parent, String name, Integer value) {
        if (value != null) {
            Element e = new Element(name);
            // Written in decimal, e.g. 42 becomes "42", which getInteger parses back.
            e.setText(String.valueOf(value));
            parent.addContent(e);
        }
    }

    /**
     * Adds a content element to the selected parent element. If content is null
     * then nothing will be added.
     * 
     * @param parent
     *            The JDOM parent element
     * @param name
     *            The name of the child element to create
     * @param value
     *            The content of the child element
     */
    protected void addContent(Element parent, String name, Long value) {
        if (value != null) {
            Element e = new Element(name);
            e.setText(String.valueOf(value));
            parent.addContent(e);
        }
    }

    /**
     * Adds a content element to the selected parent element. If content is null
     * then nothing will be added.
     * 
     * @param parent
     *            The JDOM parent element
     * @param name
     *            The name of the child element to create
     * @param value
     *            The content of the child element
     */
    protected void addContent(Element parent, String name, Boolean value) {
        if (value != null) {
            Element e = new Element(name);
            // Writes "true" or "false", which getBoolean reads back unchanged.
            e.setText(value.toString());
            parent.addContent(e);
        }
    }

    /**
     * Adds a content element to the selected parent element. If content is null
     * then nothing will be added.
     * 
     * @param parent
     *            The JDOM parent element
     * @param name
     *            The name of the child element to create
     * @param value
     *            The content of the child element
     */
    protected void addContent(Element parent, String name, String value) {
        if (value != null) {
            Element e = new Element(name);
            e.setText(value);
            parent.addContent(e);
        }
    }

    /**
     * Extracts a String from the selected child if available. If no element
     * exists, then defaultValue is returned.
     * 
     * @param e
     *            The JDOM parent element
     * @param name
     *            The name of the child element to get
     * @return The String value contained in the element or if null
     *         <code>defaultValue</code>
     */
    protected String getString(Element e, String name, String defaultValue) {
        String returnVal = getString(e, name);

        // Only a missing child gives defaultValue. A present but empty child returns "".
        return returnVal == null ? defaultValue : returnVal;
    }

    /**
     * Extracts a String from the selected child if available. If no element
     * exists, then null is returned.
     * 
     * @param e
     *            The JDOM parent element
     * @param name
     *            The name of the child element to get
     * @return The String value contained in the element or null
     */
    protected String getString(Element e, String name) {
        if (e == null)
            return null;

        // Uses the first child with this name. Returns null when there is none.
        return e.getChildText(name);
    }

    protected Long getLong(Element e, String name) {
        if (e == null)
            return null;

        String value = e.getChildText(name);

        if (value == null)
            return null;

        // parseLong accepts no surrounding whitespace, so text such as " 5 " throws
        // NumberFormatException.
        return Long.parseLong(value);
    }

    protected Integer getInteger(Element e, String name) {
        if (e == null)
            return null;

        String value = e.getChildText(name);

        if (value == null)
            return null;

        // Whitespace throws NumberFormatException, and so does a value outside the int range, e.g.
        // "3000000000".
        return Integer.parseInt(value);
    }

    protected Boolean getBoolean(Element e, String name) {
        if (e == null)
            return null;

        String value = e.getChildText(name);

        if (value == null)
            return null;

        // True only for "true" in any case. Other text such as "yes", "1" or "" gives false and
        // never throws.
        return Boolean.parseBoolean(value);
    }

    protected Boolean getBoolean(Element e, String name, Boolean defaultValue) {
        Boolean returnVal = getBoolean(e, name);

        return returnVal == null ? defaultValue : returnVal;
    }

    protected List<ValidatorConfiguration> getValidators(Element e, String name) {
        // The list is empty, never null, when the named child is missing. e itself must not be
        // null.
        List<ValidatorConfiguration> validators = new ArrayList<ValidatorConfiguration>();
        Element validatorsE = e.getChild(name);

        if (validatorsE != null) {
            for(Object o : validatorsE.getChildren("validator")) {
                Element validatorE = (Element) o;
                ValidatorConfiguration vc = loadValidatorConfigurationFromElement(validatorE);

                validators.add(vc);
            }
        } else {
            return validators;
        }

        return validators;
    }

    private ValidatorConfiguration loadValidatorConfigurationFromElement(Element e) {
        if (e == null)
            return null;

        ValidatorConfiguration vc = new ValidatorConfiguration();

        vc.setName(getString(e, "name"));
        vc.setDescription(getString(e, "description"));
        vc.setImplClass(getString(e, "implClass"));

        // Load properties (if any exist)
        List<Map<String, String>> propsMap = new ArrayList<Map<String, String>>();
        // Each property becomes its own single-entry map, so document order and duplicate names
        // are kept. A missing name or value attribute is stored as null.
        List<Object> properties = e.getChildren("property");

        if (properties != null) {
            for(Object o : properties) {
                Element e1 = (Element) o;
                String name = e1.getAttributeValue("name");
                String value = e1.getAttributeValue("value");

                // A capacity of 2 with load factor 1.0 holds the single entry without resizing.
                Map<String, String> m = new HashMap<String, String>(2, 1.0f);
                m.put(name, value);

                propsMap.add(m);
            }

            vc.setProperties(propsMap);
        } else {
            return vc;
        }

        return vc;
    }

    /**
     * A null list returns null and adds nothing. An empty list still writes an empty wrapper,
     * which reads back as an empty list.
     */
    public Element addContent(Element parent, String name, List<ValidatorConfiguration> list) {
        if (list == null)
            return null;

        Element e = new Element(name);

        for(ValidatorConfiguration vc : list) {
            // Null entries are skipped and are not written.
            addContent(e, "validator", vc);
        }

        if (parent != null)
            parent.addContent(e);

        return e;
    }

    private Element addContent(Element parent, String name, ValidatorConfiguration vc) {
        if (vc == null)
            return null;

        Element e = new Element(name);

        addContent(e, "name", vc.getName());
        addContent(e, "description", vc.getDescription());
        addContent(e, "implClass", vc.getImplClass());

        if (vc.getProperties() != null) {
            // Each map entry becomes one "property" element, so a map with several entries reads
            // back as several single-entry maps.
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

}
