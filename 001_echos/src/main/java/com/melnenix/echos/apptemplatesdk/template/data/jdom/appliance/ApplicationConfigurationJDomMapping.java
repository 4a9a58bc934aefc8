/*
 * Maps one ApplicationConfiguration to and from a JDOM element. Module configurations are nested
 * through ModuleConfigurationJDomMapping under a configuredModules wrapper. Allowed template
 * versions are written as repeated sibling elements, one per string, and read back by collecting
 * the text of each such child. A null object gives no element, and a null element gives no object.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ApplicationConfigurationJDomMapping extends CommonJDomMapping {

    @Override
    public Object fromElement(final Element e) {
        return loadApplicationConfiguration(e);
    }

    @Override
    public Element toElement(final String elementName, final Object o) {
        return toElement(null, elementName, o);
    }

    @Override
    public Element toElement(final Element parent, final String elementName,
            final Object o) {
        // The cast fails with a ClassCastException for any other type, while a null o passes
        // through and is handled below.
        return addApplicationConfigurationContent(parent,
                elementName,
                (ApplicationConfiguration) o);
    }

    private Element addApplicationConfigurationContent(final Element parent,
            final String name, final ApplicationConfiguration o) {
        // Nothing is attached to the parent when the object is null.
        if (o == null) {
            return null;
        }
        Element e = new Element(name);
        addContent(e, "applicationName", o.getApplicationName());
        addContent(e, "applicationShortName", o.getApplicationShortName());
        addContent(e, "label", o.getLabel());
        addContent(e, "description", o.getDescription());
        addContent(e, "helpText", o.getHelpText());
        addContent(e, "applicationTemplateName", o.getApplicationTemplateName());
        addContent(e, "required", o.isRequired());
        // Each version becomes its own sibling element, e.g. versions "1.0" and "1.1" give two
        // allowedApplicationTemplateVersions children in that order.
        for (String v : o.getAllowedApplicationTemplateVersions()) {
            addContent(e, "allowedApplicationTemplateVersions", v);
        }
        addModulesConfigurationContent(e, "configuredModules",
                o.getConfiguredModules());
        if (parent != null) {
            parent.addContent(e);
        }
        return e;
    }

    private Element addModulesConfigurationContent(final Element parent,
            final String name, final List<ModuleConfiguration> list) {
        // A null list leaves out the wrapper, so it reads back as null.
        if (list == null) {
            return null;
        }
        Element e = new Element(name);
        ModuleConfigurationJDomMapping m = new ModuleConfigurationJDomMapping();
        for (ModuleConfiguration mc : list) {
            // The module mapper attaches each module element to e itself.
            m.toElement(e, "moduleConfiguration", mc);
        }
        if (parent != null) {
            parent.addContent(e);
        }
        return e;
    }

    /**
     * Reads each moduleConfiguration child through the module mapper; a missing wrapper gives
     * null.
     */
    private List<ModuleConfiguration> loadModuleConfigurations(final Element e) {
        if (e == null) {
            return null;
        }
        List<ModuleConfiguration> list = new ArrayList<ModuleConfiguration>();
        ModuleConfigurationJDomMapping m = new ModuleConfigurationJDomMapping();
        for (Object o : e.getChildren("moduleConfiguration")) {
            Element mcEl = (Element) o;
            ModuleConfiguration mc = (ModuleConfiguration) m.fromElement(mcEl);
            list.add(mc);
        }
        return list;
    }

    private ApplicationConfiguration loadApplicationConfiguration(
            final Element e) {
        if (e == null) { return null; }
        ApplicationConfiguration t = new ApplicationConfiguration();
        t.setApplicationName(getString(e, "applicationName"));
        t.setApplicationShortName(getString(e, "applicationShortName"));
        t.setLabel(getString(e, "label"));
        t.setDescription(getString(e, "description"));
        t.setHelpText(getString(e, "helpText"));
        t.setApplicationTemplateName(getString(e, "applicationTemplateName"));
        // Passes false as the third argument, unlike ModuleConfigurationJDomMapping, which uses
        // the two-argument getBoolean.
        t.setRequired(getBoolean(e, "required", false));

        // Always built, so reading gives an empty list, never null, when no version elements
        // exist.
        List<String> allowedVersions = new ArrayList<String>();
        for (Object o : e.getChildren("allowedApplicationTemplateVersions")) {
            Element versionElement = (Element) o;
            // getText keeps the raw text, including any surrounding whitespace.
            allowedVersions.add(versionElement.getText());
        }
        t.setAllowedApplicationTemplateVersions(allowedVersions);
        // A missing configuredModules element gives null.
        List<ModuleConfiguration> configuredModules = loadModuleConfigurations(e
                .getChild("configuredModules"));
        t.setConfiguredModules(configuredModules);
        return t;
    }
}
