package com.melnenix.echos.agent.client.messages;

import java.util.Map;

/**
 * Run validators on the remote host.
 * 
 */
public class RunValidator extends EchosAgentRequest {
	
	/**
	 * Only a class name travels with the request; nothing here loads or checks that class.
	 */
	private String validatorClassName;
	
	private Map<String, String> validatorArguments;

	/**
	 * @return the validatorClass
	 */
	public String getValidatorClassName() {
		return validatorClassName;
	}

	/**
	 * @param validatorClassName
	 *            the validatorClass to set
	 */
	public void setValidatorClassName(String validatorClassName) {
		this.validatorClassName = validatorClassName;
	}

	/**
	 * @return the validatorArguments
	 */
	public Map<String, String> getValidatorArguments() {
		return validatorArguments;
	}

	/**
	 * @param validatorArguments
	 *            the validatorArguments to set
	 */
	public void setValidatorArguments(Map<String, String> validatorArguments) {
		// Stores the given map itself. Null is allowed and is the starting value.
		this.validatorArguments = validatorArguments;
	}

}
