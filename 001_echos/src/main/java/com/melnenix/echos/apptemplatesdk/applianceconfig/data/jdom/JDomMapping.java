/*
 * Contract for the mappings: read an object from an element, or write one, optionally under a
 * parent.
 */
package com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom;

import org.jdom.Element;

interface JDomMapping {
    public Object fromElement(Element e);
    public Element toElement(String elementName, Object o);
    public Element toElement(Element parent, String elementName, Object o);
}
