package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

/**
 * Defines UI control length which is used for fine-tuning the width of controls on UI.
 */
public enum UiControlLength {
	/** Small size control */
	SMALL,
	/** Medium size control */
	MEDIUM,
	/** Large size control */
	LARGE;
}
