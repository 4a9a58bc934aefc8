/*
 * Maps a Property to a JDOM element and back: node content first, then value and valueLabel. For
 * secure properties the value passes through the encryptor held in the field.
 */
package com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.common.EchosSecureFieldEncryptor;

import org.jdom.Element;

class PropertyJDomMapping extends CommonJDomMapping {
    /**
     * One encryptor instance per mapping, used for both writing and reading.
     */
    EchosSecureFieldEncryptor encryptor = new EchosSecureFieldEncryptor();
    
    public PropertyJDomMapping() {
    }

    public Object fromElement(Element e) {
        return loadProperty(e);
    }

	@Override
	public Element toElement(String elementName, Object o) {
		return toElement(null, elementName, o);
	}

    public Element toElement(Element parent, String elementName, Object o) {
    	return addPropertyContent(parent, elementName, (Property)o);
    }

    private Element addPropertyContent(Element parent, String name, Property o) {
    	if (o == null) { return null; }
        Element e = new Element(name);
        loadElementContentFromNode(e, o);
        if (o.isSecure()) {
        	// The raw value is decrypted and then encrypted again, so what is written is a new
        	// encryption of the plain value.
        	addContent(e, "value", encryptor.encrypt(encryptor.decrypt(o.getRawValue())));
        } else {
        	addContent(e, "value", o.getRawValue());
        }
        addContent(e, "valueLabel", o.getValueLabel());
        if (parent != null) {
            parent.addContent(e);
        }
        return e;
    }

    private Property loadProperty(Element e) {
    	if (e == null) { return null; }
    	Property p = new Property();
    	loadNodeFromElement(p, e);
        String value = getString(e, "value");
        // Every non-null value is decrypted on load, without checking whether the property is
        // secure.
        value = value != null ? encryptor.decrypt(value) : value;
        p.setRawValue(value);
        p.setValueLabel(getString(e, "valueLabel"));
    	return p;
    }
    
}
