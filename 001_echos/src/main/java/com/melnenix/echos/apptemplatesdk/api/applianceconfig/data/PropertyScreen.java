package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyGroupTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PropertyScreen extends LicensedNode {

	public PropertyScreenTemplate getPropertyScreenTemplate() {
		return (PropertyScreenTemplate) getTemplate();
	}

	private void setPropertyScreenTemplate(PropertyScreenTemplate propertyScreenTemplate) {
		setTemplate(propertyScreenTemplate);
	}

	void assignTemplatesAfterLoad(PropertyScreenTemplate t) {
		setPropertyScreenTemplate(t);

		for (PropertyGroup g : getGroups()) {
			PropertyGroupTemplate gt = t.findGroupTemplateByName(g.getName());
			// A group with no template in the loaded screen template stops the load. Groups
			// handled before it keep the templates already assigned.
			if (gt == null) {
				throw new RuntimeException("Could not find property group ["+g.getName()+"].  " +
						"Incompatibility with loaded appliance detected.");
			}
			g.assignTemplatesAfterLoad(gt);
		}
	}

	public List<PropertyGroup> getGroups() {
		List<PropertyGroup> groups = new ArrayList<PropertyGroup>();

		List<Node> children = selectChildren(PropertyGroup.class);
		for (Node n : children) {
			groups.add((PropertyGroup) n);
		}

		return groups;
	}

	public void setGroups(List<PropertyGroup> groups) {
		for (PropertyGroup g : groups) {
			addChild(g);
		}
	}

	/**
	 * Looks for the given property among the children of this node.
	 * A child that isn't a property with the given name is searched via findChildByName.
	 * It searches for the first match, and once found it returns the property object.
	 *
	 * @param name a property name
	 * @return a property found, or <code>null</code> if couldn't find a property with given name
	 */
	public Property findPropertyByName(String name) {
		Property found = null;
		if (name != null) {
			// A direct Property child is matched by name here. Every other child, including a
			// Property with a different name, is searched through findChildByName. The first
			// non-null result in child order wins, and a null name returns null.
			for (Node child : getChildren()) {
				if (child instanceof Property && name.equals(child.getName())) {
					found = (Property) child;
				} else {
					found = (Property) child.findChildByName(name);
				}
				if (found != null) {
					break;
				}
			}
		}
		return found;
	}
	
	public static PropertyScreen newInstance(PropertyScreenTemplate screenTemplate, IdGenerator idGenerator, Map<String, String> inheritedValues) {
		PropertyScreen screen = new PropertyScreen();
		screen.setName(screenTemplate.getName());
		screen.setLabel(screenTemplate.getLabel());
		screen.setPropertyScreenTemplate(screenTemplate);
		screen.setEnabled(screenTemplate.getEnabled());
		screen.setId(idGenerator.generateNodeId());

		List<PropertyGroup> groups = new ArrayList<PropertyGroup>();
		// Every group gets the same inheritedValues map, so a property name gets the same
		// inherited value in whichever group it appears.
		for (PropertyGroupTemplate groupTemplate : screenTemplate.getProperties()) {
			PropertyGroup group = PropertyGroup.newInstance(groupTemplate, idGenerator, inheritedValues);
			groups.add(group);
		}
		screen.setGroups(groups);

		return screen;

	}

	@Override
	public boolean allowsChildren() {
		return true;
	}

	@Override
	public void checkParentNodeType(Node node) {
		// A screen may only hang under a Component.
		if (!(node instanceof Component)) {
			throw new IllegalArgumentException("Only " + Component.class.getSimpleName() + " allowed as parent node.");
		}
	}

}
