/*
 * Shared helpers for the JDOM mappings. Typed writers add a child element only for non-null
 * values, and typed readers return null when the child is missing. The node layer covers id, name,
 * label, description, enabled and a messages list, and the component layer adds a screens list
 * handled by PropertyScreenJDomMapping. Subclasses call the node or component writer before
 * writing their own fields and the matching loader before reading theirs, so each write/load pair
 * must stay in step.
 */
package com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyScreen;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessageType;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

abstract class CommonJDomMapping implements JDomMapping {
    
    public CommonJDomMapping() {
    }
    
    /**
     * Null values are skipped entirely, so an absent child on read means null, not zero or false.
     */
    protected void addContent(Element parent, String name, Integer value) {
    	if (value != null) {
	        Element e = new Element(name);
	        e.setText(String.valueOf(value));
	        parent.addContent(e);
    	}
    }
    
    protected void addContent(Element parent, String name, Long value) {
    	if (value != null) {
	        Element e = new Element(name);
	        e.setText(String.valueOf(value));
	        parent.addContent(e);
    	}
    }
    
    protected void addContent(Element parent, String name, Boolean value) {
    	if (value != null) {
	        Element e = new Element(name);
	        e.setText(value.toString());
	        parent.addContent(e);
    	}
    }
    
    /**
     * A new SimpleDateFormat is built from the pattern on each call, so calls share no state.
     * getDate needs the same pattern to read the text back.
     */
    protected void addContent(Element parent, String name, Date value, String format) {
    	if (value != null) {
	        Element e = new Element(name);
	        DateFormat fmt = new SimpleDateFormat(format);
	        String text = fmt.format(value);
	        e.setText(text);
	        parent.addContent(e);
    	}
    }
    
    protected void addContent(Element parent, String name, String value) {
    	if (value != null) {
	        Element e = new Element(name);
	        e.setText(value);
	        parent.addContent(e);
    	}
    }
    
    /**
     * Writes a nested element with templateName, templateVersion and templatePackageType children,
     * storing the package type by its enum constant name.
     */
    protected void addContent(Element parent, String name, TemplateKey value) {
    	if (value != null) {
	        Element e = new Element(name);
	        addContent(e, "templateName", value.getName());
	        addContent(e, "templateVersion", value.getVersion());
	        addContent(e, "templatePackageType", value.getPackageType().name());
	        parent.addContent(e);
    	}
    }
    
    /**
     * getChildText yields null when the named child is absent, and that null is returned as is.
     */
    protected String getString(Element e, String name) {
    	if (e == null) { return null; }
        return e.getChildText(name);
    }
    
    protected Long getLong(Element e, String name) {
    	if (e == null) { return null; }
        // An empty child gives an empty string, which parseLong rejects with
        // NumberFormatException, as it does any non-numeric text; only a missing child gives null.
        String value = e.getChildText(name);
        if (value == null) { return null; }
        return Long.parseLong(value);
    }
    
    protected Integer getInteger(Element e, String name) {
    	if (e == null) { return null; }
        String value = e.getChildText(name);
        if (value == null) { return null; }
        return Integer.parseInt(value);
    }
    
    protected Boolean getBoolean(Element e, String name) {
    	if (e == null) { return null; }
        String value = e.getChildText(name);
        if (value == null) { return null; }
        // parseBoolean gives true only for true in any letter case, so every other text, including
        // an empty child, gives false.
        return Boolean.parseBoolean(value);
    }

    protected Boolean getBoolean(Element e, String name, boolean defaultValue) {
    	Boolean result = getBoolean(e, name);
    	// Only a missing child falls back to the default, because a present but unrecognised value
    	// has already become false.
    	return result == null ? new Boolean(defaultValue) : result;
    }
    
    protected Date getDate(Element e, String name, String format) {
    	if (e == null) { return null; }
        String value = e.getChildText(name);
        if (value == null) { return null; }
        DateFormat fmt = new SimpleDateFormat(format);
        try {
            // Text that doesn't match the pattern is rethrown as a RuntimeException naming both
            // the value and the pattern.
            return fmt.parse(value);
        } catch (ParseException x) {
            throw new RuntimeException("Failed to parse date value: "+value+", using format: "+format, x);
        }
    }
    
    protected TemplateKey getTemplateKey(Element e, String name) {
    	if (e == null) { return null; }
        TemplateKey templateKey = null;
        Element keyE = e.getChild(name);
        // Without the nested element the key is null. With it, a key is built even if some of the
        // three children are missing, and those values are passed on as null.
        if (keyE != null) {
        	String templateName = getString(keyE, "templateName");
        	String templateVersion = getString(keyE, "templateVersion");
        	String templatePackageType = getString(keyE, "templatePackageType");
        	templateKey = new TemplateKey(templateName, templateVersion, TemplatePackageType.stringToType(templatePackageType));
        }
        return templateKey;
    }
    
    /**
     * Reads the node fields, then rebuilds each screen child through a new
     * PropertyScreenJDomMapping and adds it to the component; a missing screens wrapper adds none.
     */
    protected void loadComponentFromElement(Component c, Element e) {
        loadNodeFromElement(c, e);
        PropertyScreenJDomMapping m = new PropertyScreenJDomMapping();
        Element screensE = e.getChild("screens");
        if (screensE != null) {
            for (Object o : screensE.getChildren("screen")) {
                PropertyScreen s = (PropertyScreen)m.fromElement((Element)o);
                c.addChild(s);
            }
        }
    }
    
    protected void loadNodeFromElement(Node node, Element e) {
        if (e == null || node == null) { return; }
        node.setId(getInteger(e, "id"));
        node.setName(getString(e, "name"));
        node.setLabel(getString(e, "label"));
        node.setDescription(getString(e, "description"));
        node.setEnabled(getBoolean(e, "enabled"));
        // The list always goes to addMessages, and is empty when the messages wrapper is absent.
        List<ValidationMessage> messages = new ArrayList<ValidationMessage>();
        Element messagesE = e.getChild("messages");
        if (messagesE != null) {
            for (Object o : messagesE.getChildren("message")) {
                ValidationMessage m = getMessage((Element)o);
                messages.add(m);
            }
        }
        node.addMessages(messages);
    }

    private ValidationMessage getMessage(Element e) {
    	if (e == null) { return null; }
        ValidationMessage m = new ValidationMessage();
        m.setMessage(getString(e, "text"));
        // The severity text must match a ValidationMessageType constant name exactly, because
        // valueOf throws for anything else.
        m.setSeverity(ValidationMessageType.valueOf(getString(e, "severity")));
        m.setValidatorName(getString(e, "source"));
        m.setTargetId(getInteger(e, "targetNodeId"));
        m.setInternalMessage(getString(e, "internalMessage"));
        return m;
    }
    
    protected void addContent(Element parent, String name, ValidationMessage m) {
    	if (m == null) { return; }
        Element e = new Element(name);
        addContent(e, "text", m.getMessage());
        // Severity is stored by enum name so that getMessage can turn it back with valueOf.
        addContent(e, "severity", m.getSeverity().name());
        addContent(e, "source", m.getValidatorName());
        addContent(e, "targetNodeId", m.getTargetId());
        addContent(e, "internalMessage", m.getInternalMessage());
        if (parent != null) {
            parent.addContent(e);
        }
    }
    
    protected void loadElementContentFromNode(Element e, Node node) {
        addContent(e, "id", node.getId());
        addContent(e, "name", node.getName());
        addContent(e, "label", node.getLabel());
        addContent(e, "description", node.getDescription());
        addContent(e, "enabled", node.isEnabled());
        List<ValidationMessage> messages = node.getMessages();
        // A null list writes no messages wrapper and an empty list writes an empty one; both read
        // back as an empty list.
        if (messages != null) {
            Element messagesE = new Element("messages");
            for (ValidationMessage m : messages) {
                addContent(messagesE, "message", m);
            }
            e.addContent(messagesE);
        }
    }
    
    protected void loadElementContentFromComponent(Element e, Component c) {
        loadElementContentFromNode(e, c);
        PropertyScreenJDomMapping m = new PropertyScreenJDomMapping();
        // The screens wrapper is always added and is empty when no screen is licensed, so
        // unlicensed screens do not survive a round trip.
        Element propertiesE = new Element("screens");
        for (PropertyScreen s : c.getScreens()) {
            // non-licensed screens are not exported
            if (s.isLicensed()) {
                m.toElement(propertiesE, "screen", s);
            }
        }
        e.addContent(propertiesE);
    }
    
}
