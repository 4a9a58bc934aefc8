package com.melnenix.echos.apptemplatesdk.util;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyContainer;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;

import org.apache.commons.lang.StringUtils;

/**
 * Tells whether a screen, group or property of a configuration is enabled: the node itself is, and
 * its template's enable-if expression <code>name=value</code> holds, that is the enabled property
 * of that name in the same component has that value.
 */
public class ComponentEnablementHelper {

	private ComponentEnablementHelper() {
	}

	public static boolean isEnabled(Node node) {
		if (!node.isEnabled()) {
			return false;
		}
		String expression = getEnableIfExpression(node.getTemplate());
		if (StringUtils.isBlank(expression)) {
			return true;
		}
		String[] split = expression.split("=");
		if (split.length != 2) {
			return true;
		}
		Component component = (Component) node.findParentNode(node, Component.class);
		String value = component.getEnabledPropertiesMap().get(split[0]);
		return split[1].equals(value);
	}

	private static String getEnableIfExpression(Template template) {
		if (template instanceof PropertyTemplate) {
			return ((PropertyTemplate) template).getEnableIfExpression();
		} else if (template instanceof PropertyContainer) {
			return ((PropertyContainer) template).getEnableIfExpression();
		}
		return null;
	}
}
