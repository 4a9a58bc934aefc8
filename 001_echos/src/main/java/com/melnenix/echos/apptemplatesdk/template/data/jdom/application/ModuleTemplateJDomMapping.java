package com.melnenix.echos.apptemplatesdk.template.data.jdom.application;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.PropertyScreenTemplateJDomMapping;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Converts a ModuleTemplate to and from a JDOM element. Property screens are handed to
 * PropertyScreenTemplateJDomMapping.
 */
public class ModuleTemplateJDomMapping extends CommonJDomMapping {

    public Object fromElement(Element e) {
        return loadModule(e);
    }

    public Element toElement(String elementName, Object o) {
        return toElement(null, elementName, o);
    }

    /**
     * Adds an ModuleTemplate to the JDOM Element indicated.
     * 
     * @param parent
     *            The JDOM Element to add the resulting data to. May be null if
     *            only the return value is needed.
     * @param elementName
     *            The name to give the parent element for the resulting data.
     * @param o
     *            The ModuleTemplate to convert. May be null, in which case no
     *            content will be added.
     * @return An Element which contains the contents of the original
     *         ModuleTemplate in JDOM form. The Element will have the name
     *         specified in the elementName parameter. Will return null if
     *         <code>o</code> is null.
     */
    public Element toElement(Element parent, String elementName, Object o) {
        // Throws ClassCastException if o is not a ModuleTemplate. A null o passes the cast and
        // yields null.
        return addModuleContent(parent, elementName, (ModuleTemplate) o);
    }

    private Element addModuleContent(Element parent, String name, ModuleTemplate o) {
        if (o == null)
            return null;

        // Null fields are written as no child at all, so loading the element back gives null for
        // them again.
        Element e = new Element(name);

        addContent(e, "name", o.getName());
        addContent(e, "label", o.getLabel());
        addContent(e, "description", o.getDescription());
        addContent(e, "helpText", o.getHelpText());
        addContent(e, "managed", o.getManaged());
        addContent(e, "diskSpaceMB", o.getDiskSpaceMB());
        addContent(e, "minOccurs", o.getMinOccurs());
        addContent(e, "maxOccurs", o.getMaxOccurs());
        addContent(e, "validators", o.getValidators());
        // Screens are wrapped in one "propertyScreens" element with a "propertyScreen" child per
        // entry. A null list writes no wrapper.
        addModuleScreensContent(e, "propertyScreens", o.getPropertyScreens());

        // The parent is optional, so both toElement overloads can share this method.
        if (parent != null)
            parent.addContent(e);

        return e;
    }

    private ModuleTemplate loadModule(Element e) {
        if (e == null)
            return null;

        ModuleTemplate t = new ModuleTemplate();

        t.setName(getString(e, "name"));
        t.setLabel(getString(e, "label"));
        t.setDescription(getString(e, "description"));
        t.setHelpText(getString(e, "helpText"));
        t.setManaged(getBoolean(e, "managed"));
        // A missing child gives null. Text that is not a plain integer, e.g. "10MB", throws
        // NumberFormatException.
        t.setDiskSpaceMB(getInteger(e, "diskSpaceMB"));
        t.setMinOccurs(getInteger(e, "minOccurs"));
        t.setMaxOccurs(getInteger(e, "maxOccurs"));
        // Never null after loading: a missing validators element gives an empty list.
        t.setValidators(getValidators(e, "validators"));

        // A missing "propertyScreens" element leaves the screen list null rather than empty, which
        // matches the save side. An empty list round-trips as an empty wrapper.
        Element screensElement = e.getChild("propertyScreens");
        List<PropertyScreenTemplate> screens = loadModulePropertyScreens(screensElement);

        t.setPropertyScreen(screens);

        return t;
    }

    /***************************************************************************
     * Child Private Loading Methods
     **************************************************************************/

    /**
     * Loads the property screens of a ModuleTemplate from the given element.
     * 
     * @param e
     *            Element containing children for screens
     * @return null if no element is found, otherwise returns a populated List
     *         of PropertyScreenTemplate objects
     */
    private List<PropertyScreenTemplate> loadModulePropertyScreens(Element e) {
        if (e == null)
            return null;

        PropertyScreenTemplateJDomMapping m = new PropertyScreenTemplateJDomMapping();
        ArrayList<PropertyScreenTemplate> list = new ArrayList<PropertyScreenTemplate>();

        // Only children named "propertyScreen" are read, in document order. Other children are
        // ignored.
        for (Object propertyScreenElement : e.getChildren("propertyScreen")) {
            PropertyScreenTemplate t = (PropertyScreenTemplate) m.fromElement((Element) propertyScreenElement);
            list.add(t);
        }

        return list;
    }

    /***************************************************************************
     * Child Private Saving Methods
     **************************************************************************/
    private void addModuleScreensContent(Element parent, String name, List<PropertyScreenTemplate> value) {
        if (value == null)
            return;

        PropertyScreenTemplateJDomMapping m = new PropertyScreenTemplateJDomMapping();

        Element screens = new Element(name);
        for (PropertyScreenTemplate t : value) {
            m.toElement(screens, "propertyScreen", t);
        }
        parent.addContent(screens);
    }

}
