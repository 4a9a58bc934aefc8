/*
 * Marks a property as numeric; all behaviour comes from PropertyTemplate.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.common;

public class NumericPropertyTemplate extends PropertyTemplate {
}
