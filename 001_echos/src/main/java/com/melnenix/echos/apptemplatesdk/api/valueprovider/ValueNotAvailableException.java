/*
 * Unchecked exception declared by the value provider methods when no value can be given.
 */
package com.melnenix.echos.apptemplatesdk.api.valueprovider;

public class ValueNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 4387438955845917023L;

}
