/*
 * Maps an ApplicationTemplate to and from a JDOM element tree, using helpers inherited from
 * CommonJDomMapping for the simple text fields. Writing emits the scalar fields first, then passes
 * each property screen and module to its own mapper inside a container element, and writes
 * maintenance info inline. Reading mirrors that walk: it finds each container by name and maps its
 * children back. A null list or maintenance object on output means the element is left out, and a
 * missing element on input gives null again, so absence survives a round trip while an empty list
 * becomes an empty container.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.application;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.MaintenanceInfoTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.PropertyScreenTemplateJDomMapping;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ApplicationTemplateJDomMapping extends CommonJDomMapping {

	@Override
	public Object fromElement(Element e) {
		return loadApplicationTemplate(e);
	}

	@Override
	public Element toElement(final String elementName, final Object o) {
		// Passing a null parent returns a detached element, which the document mapping then sets
		// as its root.
		return toElement(null, elementName, o);
	}

	@Override
	public Element toElement(final Element parent, final String elementName, final Object o) {
		Element e = new Element(elementName);
		// The cast throws ClassCastException if anything other than an ApplicationTemplate is
		// passed.
		ApplicationTemplate t = (ApplicationTemplate)o;
		// Children are appended in this order, which is the order in which they appear in the
		// written XML.
		addContent(e, "name", t.getName());
		addContent(e, "label", t.getLabel());
		addContent(e, "description", t.getDescription());
		addContent(e, "helpText", t.getHelpText());
		addContent(e, "templateVersion", t.getTemplateVersion());
		addContent(e, "templateFormatVersion", t.getTemplateFormatVersion());
		addContent(e, "validators", t.getValidators());
		addApplicationScreensContent(e, "propertyScreens", t.getPropertyScreens());
		addModulesContent(e, "moduleTemplates", t.getModuleTemplates());
		addMaintenanceInfoContent(e, "maintenanceInfo", t.getMaintenanceInfoTemplates());
		// When a parent is given, the new element is attached to it as well as returned.
		if (parent!=null) {
			parent.addContent(e);
		}
		return e;
	}
	
	private void addApplicationScreensContent(final Element parent, final String name, final List<PropertyScreenTemplate> value) {
		// A null list writes nothing; an empty list still writes an empty container element.
		if (value==null) {
			return;
		}
		PropertyScreenTemplateJDomMapping m = new PropertyScreenTemplateJDomMapping();
		Element screens = new Element(name);
		for (PropertyScreenTemplate t : value) {
			// Each screen element is attached to the container through the parent argument, so the
			// return value is not needed.
			m.toElement(screens, "propertyScreen", t);
		}
		parent.addContent(screens);
	}

	private void addModulesContent(final Element parent, final String name, final List<ModuleTemplate> value) {
		if (value==null) {
			return;
		}
		ModuleTemplateJDomMapping m = new ModuleTemplateJDomMapping();
		Element modules = new Element(name);
		for (ModuleTemplate t : value) {
			m.toElement(modules, "moduleTemplate", t);
		}
		parent.addContent(modules);
	}

	/**
	 * Writes the same three fields as MaintenanceInfoJDomMapping, but inline, and leaves the
	 * element out entirely when the value is null.
	 */
	private void addMaintenanceInfoContent(final Element parent, final String name, final MaintenanceInfoTemplate value) {
		if (value==null) {
			return;
		}
		Element mi = new Element(name);
		addContent(mi, "packageType", value.getPackageType());
		addContent(mi, "prereqMinVersion", value.getPrereqMinVersion());
		addContent(mi, "prereqMaxVersion", value.getPrereqMaxVersion());
		parent.addContent(mi);
	}
	
	@SuppressWarnings("unchecked")
	private ApplicationTemplate loadApplicationTemplate(final Element e) {
		ApplicationTemplate t = new ApplicationTemplate();
		t.setName(getString(e,"name"));
		t.setLabel(getString(e,"label"));
		t.setDescription(getString(e,"description"));
		t.setHelpText(getString(e,"helpText"));
		t.setTemplateVersion(getString(e,"templateVersion"));
		t.setTemplateFormatVersion(getString(e,"templateFormatVersion"));
		t.setValidators(getValidators(e,"validators"));
		// getChild returns null when the container is absent, and the loaders then return null
		// lists rather than empty ones.
		Element propertyScreensElement = e.getChild("propertyScreens");
		t.setPropertyScreens(loadApplicationPropertyScreens(propertyScreensElement)); 
		Element modulesElement = e.getChild("moduleTemplates");
		t.setModuleTemplates(loadModules(modulesElement));
		Element maintenanceInfoElement = e.getChild("maintenanceInfo");
		t.setMaintenanceInfoTemplates(loadMaintenanceInfo(maintenanceInfoElement));
		return t;
	}

	private MaintenanceInfoTemplate loadMaintenanceInfo(Element e) {
		// Starts as null so that a missing maintenanceInfo element yields no object at all.
		MaintenanceInfoTemplate t = null;
		if (e!=null) {  //Optional element
			t = new MaintenanceInfoTemplate();
			t.setPackageType(getString(e, "packageType"));
			t.setPrereqMinVersion(getString(e, "prereqMinVersion"));
			t.setPrereqMaxVersion(getString(e, "prereqMaxVersion"));
		}
		return t;
	}

	private List<ModuleTemplate> loadModules(Element e) {
		if (e==null) {
			return null;
		}
		ModuleTemplateJDomMapping m = new ModuleTemplateJDomMapping();
		ArrayList<ModuleTemplate> list = new ArrayList<ModuleTemplate>(); 
		// Only direct moduleTemplate children are read, and any other child names are ignored;
		// JDOM returns a raw list, so each entry is cast to Element.
		for (Object moduleElement : e.getChildren("moduleTemplate")) {
			ModuleTemplate t = (ModuleTemplate)m.fromElement((Element)moduleElement);
			list.add(t);
		}
		return list;
	}

	private List<PropertyScreenTemplate> loadApplicationPropertyScreens(Element e) {
		if (e==null) {
			return null;
		}
		PropertyScreenTemplateJDomMapping m = new PropertyScreenTemplateJDomMapping();
		ArrayList<PropertyScreenTemplate> list = new ArrayList<PropertyScreenTemplate>(); 
		// Only direct propertyScreen children are read, in document order, so list order matches
		// the XML.
		for (Object propertyScreenElement : e.getChildren("propertyScreen")) {
			PropertyScreenTemplate t = (PropertyScreenTemplate)m.fromElement((Element)propertyScreenElement);
			list.add(t);
		}
		return list;
	}

}
