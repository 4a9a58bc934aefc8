package com.melnenix.echos.server.api.core.framework.configuration;

import java.util.HashMap;
import java.util.Map;

/*
 * This is a simple basic template replacement engine that does the following:
 * 
 * 1. Takes an input string that has a placeholder variable, e.g. "host is ${host}" 
 * 2. Takes a hash map of variable name and values, e.g. host = 192.168.1.30
 * 3. Substitutes the variable placeholder in the template by the value from the variable list
 *    e.g. with the input above: "host is 192.168.1.30" 
 * 
 * Note:
 * 1. Currently it does not support variables whose values themselves are variables. e.g. if the 
 *    the value of "host" itself is referencing e.g. ${echos.host}, then the value would be used 
 *    as is.  
 * 2. If the value of a variable is null, then the placeholder will be replaced by "null"
 * 
 */
public class BasicStringTemplate {

	private String template = null;
	private Map<String, String> variables = new HashMap<String, String>();

	public BasicStringTemplate() {
		this(null);
	}

	public BasicStringTemplate(String template) {
		this.template = template;
	}

	public void addValue(String varName, String varValue) {
		this.variables.put(varName, varValue);
	}

	public String parse() {
		// With no variables added the template is returned as it is, null included.
		String result = this.template;
		
		// Each variable is substituted into the result of the previous one, in the map's iteration
		// order, which a HashMap leaves unspecified.
		for (Map.Entry<String, String> e : variables.entrySet()) {
			String varName = e.getKey();
			String varValue = (e.getValue() == null) ? "null" : e.getValue();

			// The name is wrapped in escaped "${" and "}", e.g. host gives the pattern \$\{host\},
			// so only the whole placeholder is replaced.
			String regExForVarName = "\\$\\{" + varName + "\\}";
			result = result.replaceAll(regExForVarName, varValue);
		// TODO: what should we do if the variable was not substituted? is that an error condition or not?
		//       empty strings are not error condition usually, but unfilled template variables
		//       shouldn't be happening ...
		}

		return result;
	}

}
