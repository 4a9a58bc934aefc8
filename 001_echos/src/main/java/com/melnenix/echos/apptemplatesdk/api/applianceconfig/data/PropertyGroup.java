/*
 * Represents a property group node that holds Property children and sits under a PropertyScreen.
 * newInstance builds a group from its template, with one Property per property template, and
 * passes in any inherited value looked up by property name. After loading,
 * assignTemplatesAfterLoad re-links each child Property to the template with the same name.
 * saveToMap flattens the group's properties into name/value pairs.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyGroupTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

/**
 * User appliance property group
 */
public class PropertyGroup extends LicensedNode {


	public Property findPropertyByName(String name) {
		return (Property) findNode(name, Property.class);
	}

	public PropertyScreen getScreen() {
		return (PropertyScreen) this.parent;
	}

	public void setScreen(PropertyScreen screen) {
		this.setParent(screen);
	}

	public PropertyGroupTemplate getPropertyGroupTemplate() {
		return (PropertyGroupTemplate) getTemplate();
	}

	private void setPropertyGroupTemplate(PropertyGroupTemplate propertyGroupTemplate) {
		setTemplate(propertyGroupTemplate);
	}

	void assignTemplatesAfterLoad(PropertyGroupTemplate t) {
		setPropertyGroupTemplate(t);

		// Each property is matched to its template by name, so renaming a template entry breaks
		// the link for loaded properties.
		for (Property p : getProperties()) {
			PropertyTemplate pt = t.findPropertyTemplateByName(p.getName());
			p.assignTemplatesAfterLoad(pt);
		}
	}

	public List<Property> getProperties() {
		List<Property> properties = new ArrayList<Property>();

		// A new list is built on each call, so adding to or removing from the returned list does
		// not change the group's children.
		List<Node> children = selectChildren(Property.class);
		for (Node n : children) {
			properties.add((Property) n);
		}

		return properties;
	}

	public void setProperties(List<Property> properties) {
		for (Property p : properties) {
			addProperty(p);
		}
	}

	public void addProperty(Property p) {
		addChild(p);
	}

	/**
	 * Returns the properties of this group contained within a Map object.
	 *
	 * @return a map object with the properties of this group as key-value pairs
	 */
	public Map<String, String> saveToMap() {
		Map<String, String> props = new HashMap<String, String>();
		saveToMap(props);
		return props;
	}

	/**
	 * Puts the properties of this group into the provided Map object.
	 *
	 * @param props map object where to put the properties into
	 */
	public void saveToMap(Map<String, String> props) {
		// Properties whose value resolves to null are left out, and a later property with the same
		// name overwrites an earlier one's entry.
		for (Property p : getProperties()) {
			p.saveToMap(props);
		}
	}


	public static PropertyGroup newInstance(PropertyGroupTemplate groupTemplate, IdGenerator idGenerator, Map<String, String> inheritedValues) {
		PropertyGroup group = new PropertyGroup();
		group.setName(groupTemplate.getName());
		group.setLabel(groupTemplate.getLabel());
		group.setEnabled(groupTemplate.getEnabled());
		group.setPropertyGroupTemplate(groupTemplate);
		group.setId(idGenerator.generateNodeId());

		List<Property> props = new ArrayList<Property>();
		for (PropertyTemplate propertyTemplate : groupTemplate.getProperties()) {
			// inheritedValues must not be null; a missing or blank entry makes
			// Property.newInstance fall back to the template default value.
			Property p = Property.newInstance(propertyTemplate, idGenerator, inheritedValues.get(propertyTemplate.getName()));
			props.add(p);
		}
		group.setProperties(props);

		return group;
	}


	@Override
	public boolean allowsChildren() {
		return true;
	}

	@Override
	public void checkParentNodeType(Node node) {
		if (!(node instanceof PropertyScreen)) {
			throw new IllegalArgumentException("Only " + PropertyScreen.class.getSimpleName() + " allowed as parent node.");
		}
	}
	
	public boolean isCollapsible() {		
		// A null collapsible setting counts as false.
		return BooleanUtils.toBoolean(getPropertyGroupTemplate().getCollapsible());
	}
}
