/*
 * Normalizes a boolean property's default: expressions pass through unchanged, and any other text
 * becomes "true" or "false".
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import com.melnenix.echos.apptemplatesdk.api.expression.ExpressionUtils;

import org.apache.commons.lang.BooleanUtils;

public class BooleanPropertyTemplate extends PropertyTemplate {
	
	public String getDefaultValue() {

		if (ExpressionUtils.isExpression(super.getDefaultValue())) {
			return super.getDefaultValue();
		} else {
			// BooleanUtils.toBoolean maps "yes" to true and null to false.
			boolean v = BooleanUtils.toBoolean(super.getDefaultValue());
			return BooleanUtils.toStringTrueFalse(v);
		}
	}	
}
