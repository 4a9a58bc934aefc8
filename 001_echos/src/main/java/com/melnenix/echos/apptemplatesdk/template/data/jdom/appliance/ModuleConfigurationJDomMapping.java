/*
 * Maps one ModuleConfiguration to and from a JDOM element. Scalar fields go through the inherited
 * helpers. Configured properties are built inline rather than through a separate mapper: each one
 * becomes a propertyValue element with name and value children inside a configuredProperties
 * wrapper. A null object gives no element, and a null element gives no object.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyValue;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ModuleConfigurationJDomMapping extends CommonJDomMapping {

    @Override
    public Object fromElement(final Element e) {
        return loadModuleConfiguration(e);
    }

    @Override
    public Element toElement(final String elementName, final Object o) {
        return toElement(null, elementName, o);
    }

    @Override
    public Element toElement(final Element parent, final String elementName,
            final Object o) {
        // The cast fails for any other type; a null o passes through to the null check below.
        return addModuleConfigurationContent(parent, elementName,
                (ModuleConfiguration) o);
    }

    private Element addModuleConfigurationContent(final Element parent,
            final String name, final ModuleConfiguration o) {
        if (o == null) {
            return null;
        }
        Element e = new Element(name);
        addContent(e, "moduleName", o.getModuleName());
        addContent(e, "moduleShortName", o.getModuleShortName());
        addContent(e, "label", o.getLabel());
        addContent(e, "description", o.getDescription());
        addContent(e, "helpText", o.getHelpText());
        addContent(e, "moduleTemplateName", o.getModuleTemplateName());
        addContent(e, "targetHostConfigurationName",
                o.getTargetHostConfigurationName());
        addContent(e, "targetHostIpAddressIndex",
                o.getTargetHostIpAddressIndex());
        // Booleans and integers go through the matching addContent overloads and are read back
        // with getBoolean and getInteger.
        addContent(e, "selectedByDefault", o.isSelectedByDefault());
        addContent(e, "required", o.isRequired());
        addContent(e, "doStart", o.isDoStart());
        // The element is named installationOrder, not after the getter; the read side uses the
        // same name, and the two must stay in step.
        addContent(e, "installationOrder", o.getInstallationOrderNumber());
        addConfiguredPropertiesContent(e, "configuredProperties",
                o.getConfiguredProperties());
        if (parent != null) {
            parent.addContent(e);
        }
        return e;
    }

    private Element addConfiguredPropertiesContent(final Element parent,
            final String name, final List<PropertyValue> values) {

        // A null list leaves out the wrapper; an empty list gives an empty wrapper.
        if (values == null) { return null; }

        Element properties = new Element(name);

        for (PropertyValue pv : values) {
            // For example, a property named port with value 8080 becomes a propertyValue element
            // with a name child "port" and a value child "8080".
            Element pvEl = new Element("propertyValue");
            addContent(pvEl, "name", pv.getName());
            addContent(pvEl, "value", pv.getValue());
            properties.addContent(pvEl);
        }

        // Unlike the other wrapper helpers, there is no null check on parent, since the only
        // caller passes the module element it has just built.
        parent.addContent(properties);

        return properties;
    }

    private ModuleConfiguration loadModuleConfiguration(final Element e) {
        if (e == null) { return null; }
        ModuleConfiguration t = new ModuleConfiguration();
        t.setModuleName(getString(e, "moduleName"));
        t.setModuleShortName(getString(e, "moduleShortName"));
        t.setLabel(getString(e, "label"));
        t.setDescription(getString(e, "description"));
        t.setHelpText(getString(e, "helpText"));
        t.setModuleTemplateName(getString(e, "moduleTemplateName"));
        t.setTargetHostConfigurationName(getString(e,
                "targetHostConfigurationName"));
        t.setTargetHostIpAddressIndex(getInteger(e, "targetHostIpAddressIndex"));
        // Uses the two-argument getBoolean for each of the three flags.
        t.setRequired(getBoolean(e, "required"));
        t.setDoStart(getBoolean(e, "doStart"));
        t.setInstallationOrder(getInteger(e, "installationOrder"));
        t.setSelectedByDefault(getBoolean(e, "selectedByDefault"));
        List<PropertyValue> configuredProperties = loadConfiguredProperties(e
                .getChild("configuredProperties"));
        t.setConfiguredProperties(configuredProperties);
        return t;
    }

    /**
     * A missing wrapper gives null; otherwise each propertyValue child becomes one PropertyValue,
     * and any other children are ignored.
     */
    private List<PropertyValue> loadConfiguredProperties(final Element e) {
        if (e == null) { return null; }

        List<PropertyValue> list = new ArrayList<PropertyValue>();

        for (Object o : e.getChildren("propertyValue")) {
            Element pvEl = (Element) o;
            PropertyValue v = new PropertyValue();
            v.setName(getString(pvEl, "name"));
            v.setValue(getString(pvEl, "value"));
            list.add(v);
        }

        return list;
    }
}
