package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

/**
 * A message of a validator about a node of an appliance configuration.
 */
public class ValidationMessage {

	// the text shown to the user
	private String message;

	// the details for the log
	private String internalMessage;

	private ValidationMessageType severity;

	// id of the node the message is about
	private Integer targetId;

	private String validatorName;

	private String errorCode;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getInternalMessage() {
		return internalMessage;
	}

	public void setInternalMessage(String internalMessage) {
		this.internalMessage = internalMessage;
	}

	public ValidationMessageType getSeverity() {
		return severity;
	}

	public void setSeverity(ValidationMessageType severity) {
		this.severity = severity;
	}

	public Integer getTargetId() {
		return targetId;
	}

	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}

	public String getValidatorName() {
		return validatorName;
	}

	public void setValidatorName(String validatorName) {
		this.validatorName = validatorName;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return severity + ": " + message + " (targetId=" + targetId + ", validator=" + validatorName + ")";
	}
}
