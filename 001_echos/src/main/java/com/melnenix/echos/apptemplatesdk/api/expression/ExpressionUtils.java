package com.melnenix.echos.apptemplatesdk.api.expression;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Property values may be expressions: text with references <code>#{name}</code> to other
 * properties, such as <code>jdbc:mysql://#{host}:#{port}/#{database}</code>. A reference is
 * replaced by the value given for that name, or else by the value of the property of that
 * name nearest to the evaluated property: in its own module, then its application, then the
 * appliance. A reference that nothing resolves gives an empty text.
 */
public class ExpressionUtils {

	private static final Pattern REFERENCE = Pattern.compile("#\\{([^}]+)\\}");

	private ExpressionUtils() {
	}

	public static boolean isExpression(String value) {
		return value != null && REFERENCE.matcher(value).find();
	}

	/**
	 * @param expression the text to evaluate
	 * @param context the property the expression belongs to; may be null
	 * @param values values by name that take precedence over the properties; may be null
	 */
	public static String evaluateExpression(String expression, Property context, Map<String, String> values) {
		if (expression == null) {
			return null;
		}
		Matcher m = REFERENCE.matcher(expression);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String name = m.group(1).trim();
			String value = null;
			if (values != null) {
				value = values.get(name);
			}
			if (value == null && context != null) {
				value = findPropertyValue(context, name);
			}
			m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : ""));
		}
		m.appendTail(result);
		return result.toString();
	}

	private static String findPropertyValue(Property context, String name) {
		Node node = context.findParentNode(context, Component.class);
		while (node != null) {
			for (Property p : ((Component) node).getAllLocalProperties()) {
				if (name.equals(p.getName()) && p != context) {
					return p.getValue();
				}
			}
			node = node.getParent() != null ? node.findParentNode(node.getParent(), Component.class) : null;
		}
		return null;
	}
}
