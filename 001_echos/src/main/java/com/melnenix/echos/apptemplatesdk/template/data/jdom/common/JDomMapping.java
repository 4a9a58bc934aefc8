package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import org.jdom.Element;

/**
 * Interface used to represent schema and Java object conversions. Each type
 * that has JDOM support needs to implement this interface.
 * 
 */
public interface JDomMapping {

    /**
     * Converts a JDOM Element into the object it represents.
     * 
     * @param element
     *            The XML data to convert.
     * @return Java object representing the XML data.
     */
    Object fromElement(Element element);

    /**
     * Converts a Java object into a JDOM Element. The new element will have the
     * name specified.
     * 
     * @param name
     *            The name to give the new JDOM element. May not be null.
     * @param value
     *            The Java object to convert into JDOM.
     * @return The JDOM representation of the input Java object.
     */
    Element toElement(String name, Object value);

    /**
     * Converts a Java object into a JDOM Element. The new element will have the
     * name specified.
     * 
     * @param element
     *            The parent Element JDOM structure that the new values will be
     *            added to. May be null!
     * @param name
     *            The name to give the new JDOM element. May not be null.
     * @param value
     *            The Java object to convert into JDOM.
     * @return The JDOM representation of the input Java object.
     */
    Element toElement(Element element, String name, Object value);

}
