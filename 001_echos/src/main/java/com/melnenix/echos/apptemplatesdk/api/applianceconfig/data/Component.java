package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor.AttachmentPropertyFinder;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor.EnvAwarePropertyValueRemover;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor.SecurePropertyValueRemover;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor.ValidationMessageFinder;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor.ValidationMessageRemover;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A node of an appliance configuration that has property screens of its own: the appliance,
 * an application or a module.
 */
public abstract class Component extends BaseNode {

	/** the directory on the agent that a module's attachments are downloaded into */
	private static final String ATTACHMENTS_DIR_REFERENCE = "${attachments.dir}/";

	public List<PropertyScreen> getScreens() {
		List<PropertyScreen> screens = new ArrayList<PropertyScreen>();
		for (Node n : selectChildren(PropertyScreen.class)) {
			screens.add((PropertyScreen) n);
		}
		return screens;
	}

	public void setScreens(List<PropertyScreen> screens) {
		for (PropertyScreen s : screens) {
			addChild(s);
		}
	}

	protected void assignScreenTemplatesAfterLoad(List<PropertyScreenTemplate> screenTemplates) {
		for (PropertyScreen screen : getScreens()) {
			PropertyScreenTemplate match = null;
			for (PropertyScreenTemplate t : screenTemplates) {
				if (t.getName().equals(screen.getName())) {
					match = t;
					break;
				}
			}
			if (match == null) {
				throw new RuntimeException("Could not find property screen [" + screen.getName() + "].  "
						+ "Incompatibility with loaded appliance detected.");
			}
			screen.assignTemplatesAfterLoad(match);
		}
	}

	/**
	 * @return the properties of this component's own screens (not those of the components under it)
	 */
	public List<Property> getAllLocalProperties() {
		List<Property> properties = new ArrayList<Property>();
		for (PropertyScreen screen : getScreens()) {
			for (PropertyGroup group : screen.getGroups()) {
				properties.addAll(group.getProperties());
			}
		}
		return properties;
	}

	/**
	 * @return the local properties by name
	 */
	public Map<String, Property> getLocalProperties() {
		Map<String, Property> properties = new HashMap<String, Property>();
		for (Property p : getAllLocalProperties()) {
			properties.put(p.getName(), p);
		}
		return properties;
	}

	/**
	 * @return the local properties whose screen, group and own state are enabled
	 */
	public List<Property> getEnabledProperties() {
		List<Property> properties = new ArrayList<Property>();
		for (PropertyScreen screen : getScreens()) {
			if (!screen.isEnabled()) {
				continue;
			}
			for (PropertyGroup group : screen.getGroups()) {
				if (!group.isEnabled()) {
					continue;
				}
				for (Property p : group.getProperties()) {
					if (p.isEnabled()) {
						properties.add(p);
					}
				}
			}
		}
		return properties;
	}

	/**
	 * @return name and value of each enabled local property that has a value
	 */
	public Map<String, String> getEnabledPropertiesMap() {
		Map<String, String> props = new HashMap<String, String>();
		for (Property p : getEnabledProperties()) {
			p.saveToMap(props);
		}
		return props;
	}

	/**
	 * As {@link #getEnabledPropertiesMap()}, where an attachment property gives the path that
	 * its file has on the agent instead of the attachment's id.
	 */
	public Map<String, String> getEnabledPropertiesMapWithModifiedAttachmentValues() {
		Map<String, String> props = getEnabledPropertiesMap();
		for (Property p : getEnabledAttachmentProperties()) {
			String value = p.getValue();
			if (value != null && value.length() > 0) {
				String filename = ((AttachmentPropertyTemplate) p.getPropertyTemplate()).getFilename();
				props.put(p.getName(), ATTACHMENTS_DIR_REFERENCE + filename);
			}
		}
		return props;
	}

	public Properties getEnabledPropertiesWithModifiedAttachmentValues() {
		Properties props = new Properties();
		props.putAll(getEnabledPropertiesMapWithModifiedAttachmentValues());
		return props;
	}

	public List<Property> getEnabledAttachmentProperties() {
		List<Property> attachments = new ArrayList<Property>();
		for (Property p : getEnabledProperties()) {
			if (p.getTemplate() instanceof AttachmentPropertyTemplate) {
				attachments.add(p);
			}
		}
		return attachments;
	}

	/**
	 * @return the attachment properties of this component and of the components under it
	 */
	public List<Property> findAttachments() {
		AttachmentPropertyFinder finder = new AttachmentPropertyFinder();
		visit(finder);
		return finder.getCollectedProperties();
	}

	/**
	 * @return the value of the local property of that name, or null if there is none
	 */
	public String getPropertyValue(String name) {
		Property p = getLocalProperties().get(name);
		return p != null ? p.getValue() : null;
	}

	/**
	 * Sets the value of the local property of that name, if there is one.
	 */
	public void setPropertyValue(String name, String value) {
		for (Property p : getAllLocalProperties()) {
			if (p.getName().equals(name)) {
				p.setRawValue(value);
				p.setUseInheritedValue(false);
			}
		}
	}

	/**
	 * @return the validation messages of this component and of every node under it
	 */
	public List<ValidationMessage> findAllValidationMessages() {
		ValidationMessageFinder finder = new ValidationMessageFinder();
		visit(finder);
		return finder.getCollectedMessages();
	}

	public void clearAllValidationMessages() {
		visit(new ValidationMessageRemover());
	}

	/**
	 * Empties the values of secure properties, so that they are not kept.
	 */
	public void clearSecurePropertyValues() {
		visit(new SecurePropertyValueRemover());
	}

	/**
	 * Empties the values of environment aware properties, which another environment sets anew.
	 */
	public void clearEnvironmentAwarePropertyValues() {
		visit(new EnvAwarePropertyValueRemover());
	}
}
