package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

/**
 * Validation message severity types
 */
public enum ValidationMessageType {
	/**
	 * The constants are lowercase, so name() and valueOf use these exact spellings.
	 */
	error,
	warning,
	info;
}
