package com.melnenix.echos.agent.client.messages;

/**
 * Represents a RunValidator response object.
 * 
 *
 */
public class RunValidatorResponse extends EchosAgentResponse {
	
	/**
	 * Typed as Object, so readers must check the runtime type before casting. It is null until
	 * set.
	 */
	private Object validationMessages = null;

	/**
	 * @return the validationMessages
	 */
	public Object getValidationMessages() {
		return validationMessages;
	}

	/**
	 * @param validationMessages the validationMessages to set
	 */
	public void setValidationMessages(Object validationMessages) {
		this.validationMessages = validationMessages;
	}

}
