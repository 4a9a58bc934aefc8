/*
 * Maps an ApplianceTemplate to and from a JDOM element tree. Scalar fields go through the
 * addContent and getString helpers inherited from CommonJDomMapping. Each nested collection is
 * handed to its own mapper: hosts to HostConfigurationJDomMapping, applications to
 * ApplicationConfigurationJDomMapping and screens to PropertyScreenTemplateJDomMapping. Writing
 * and reading use the same element names. A null list is written as a missing wrapper element and
 * reads back as null. An empty list gives an empty wrapper and reads back as an empty list.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.PropertyScreenTemplateJDomMapping;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ApplianceTemplateJDomMapping extends CommonJDomMapping {

    /**
     * Load an appliance template instance from an xmlDoc element
     */
    @Override
    public Object fromElement(final Element e) {
        return loadApplianceTemplate(e);
    }

    /**
     * Convenience method to convert an appliance template instance (o) to a
     * JDOM element.
     */
    @Override
    public Element toElement(final String elementName, final Object o) {
        // A null parent means the new element is returned without being attached anywhere.
        return toElement(null, elementName, o);
    }

    /**
     * Convert an appliance template instance to a Jdom Element and add it to
     * the parent.
     */
    @Override
    public Element toElement(final Element parent, final String elementName,
            final Object o) {
        Element e = new Element(elementName);
        // Any other type fails here with a ClassCastException, and a null o fails at the first
        // getter below.
        ApplianceTemplate t = (ApplianceTemplate) o;

        // Children are appended in the order of these calls, which fixes the element order in the
        // written XML.
        addContent(e, "name", t.getName());
        addContent(e, "label", t.getLabel());
        addContent(e, "description", t.getDescription());
        addContent(e, "helpText", t.getHelpText());
        addContent(e, "templateVersion", t.getTemplateVersion());
        addContent(e, "templateFormatVersion", t.getTemplateFormatVersion());
        addContent(e, "validators", t.getValidators());

        // The three collection wrappers follow the scalar fields; each helper adds nothing when
        // its list is null.
        addHostConfigurationsContent(e, "configuredHosts",
                t.getConfiguredHosts());
        addApplicationConfigurationsContent(e, "configuredApplications",
                t.getConfiguredApplications());
        addApplianceScreensContent(e, "propertyScreens", t.getPropertyScreens());

        // The element is attached only after it is fully built.
        if (parent != null) {
            parent.addContent(e);
        }
        return e;
    }

    private void addApplicationConfigurationsContent(final Element parent,
            final String name, final List<ApplicationConfiguration> value) {
        // Returning without a wrapper, unlike an empty list, lets the reader tell null apart from
        // empty.
        if (value == null) {
            return;
        }
        ApplicationConfigurationJDomMapping m = new ApplicationConfigurationJDomMapping();

        Element apps = new Element(name);
        for (ApplicationConfiguration a : value) {
            // The child mapper gets apps as its parent and attaches each entry itself, so the
            // returned element is not used here.
            m.toElement(apps, "applicationConfiguration", a);
        }
        parent.addContent(apps);
    }

    private void addHostConfigurationsContent(final Element parent,
            final String name, final List<HostConfiguration> value) {
        if (value == null) {
            return;
        }
        HostConfigurationJDomMapping m = new HostConfigurationJDomMapping();

        Element hosts = new Element(name);
        for (HostConfiguration h : value) {
            // As with applications, each host element is attached to the wrapper by the host
            // mapper.
            m.toElement(hosts, "hostConfiguration", h);
        }
        parent.addContent(hosts);
    }

    private void addApplianceScreensContent(final Element parent,
            final String name, final List<PropertyScreenTemplate> value) {
        if (value == null) {
            return;
        }
        PropertyScreenTemplateJDomMapping m = new PropertyScreenTemplateJDomMapping();
        Element screens = new Element(name);
        for (PropertyScreenTemplate t : value) {
            // Each screen is attached to the wrapper by the screen mapper.
            m.toElement(screens, "propertyScreen", t);
        }
        parent.addContent(screens);
    }

    // load an appliance template from its element
    private ApplianceTemplate loadApplianceTemplate(final Element e) {
        // Reads each field back by the same child name it was written under; the order of the
        // lookups does not matter.
        ApplianceTemplate t = new ApplianceTemplate();
        t.setName(getString(e, "name"));
        t.setLabel(getString(e, "label"));
        t.setDescription(getString(e, "description"));
        t.setHelpText(getString(e, "helpText"));
        t.setTemplateVersion(getString(e, "templateVersion"));
        t.setTemplateFormatVersion(getString(e, "templateFormatVersion"));
        t.setValidators(getValidators(e, "validators"));

        // getChild with only a name matches children in no namespace, which is how toElement
        // writes them.
        Element configuredHostsElement = e.getChild("configuredHosts");
        t.setConfiguredHosts(loadHostConfigurations(configuredHostsElement));

        Element configuredApplicationsElement = e
                .getChild("configuredApplications");
        t.setConfiguredApplications(loadApplicationConfigurations(configuredApplicationsElement));

        Element propertyScreensElement = e.getChild("propertyScreens");
        t.setPropertyScreens(loadAppliancePropertyScreens(propertyScreensElement));
        return t;
    }

    // load a list of host configurations from a doc, or sub-doc
    private List<HostConfiguration> loadHostConfigurations(final Element e) {
        // A missing wrapper gives null rather than an empty list, mirroring the write side.
        if (e == null) {
            return null;
        }
        HostConfigurationJDomMapping m = new HostConfigurationJDomMapping();
        List<HostConfiguration> list = new ArrayList<HostConfiguration>();
        // JDOM returns a raw list, hence the Object loop variable and the cast; children with any
        // other name are ignored.
        for (Object hostConfigurationElement : e
                .getChildren("hostConfiguration")) {
            HostConfiguration h = (HostConfiguration) m
                    .fromElement((Element) hostConfigurationElement);
            list.add(h);
        }
        return list;
    }

    // load a list of application configurations from a doc, or sub-doc
    private List<ApplicationConfiguration> loadApplicationConfigurations(
            final Element e) {
        if (e == null) {
            return null;
        }
        ApplicationConfigurationJDomMapping m = new ApplicationConfigurationJDomMapping();
        List<ApplicationConfiguration> list = new ArrayList<ApplicationConfiguration>();
        // Only children named applicationConfiguration are read.
        for (Object appConfigurationElement : e
                .getChildren("applicationConfiguration")) {
            ApplicationConfiguration a = (ApplicationConfiguration) m
                    .fromElement((Element) appConfigurationElement);
            list.add(a);
        }
        return list;
    }

    private List<PropertyScreenTemplate> loadAppliancePropertyScreens(
            final Element e) {
        if (e == null) {
            return null;
        }
        PropertyScreenTemplateJDomMapping m = new PropertyScreenTemplateJDomMapping();
        List<PropertyScreenTemplate> list = new ArrayList<PropertyScreenTemplate>();
        // Only children named propertyScreen are read.
        for (Object propertyScreenElement : e.getChildren("propertyScreen")) {
            PropertyScreenTemplate t = (PropertyScreenTemplate) m
                    .fromElement((Element) propertyScreenElement);
            list.add(t);
        }
        return list;
    }
}
