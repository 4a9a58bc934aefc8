/*
 * QueryFilter compares its filter string to these labels with equalsIgnoreCase, so "starts with"
 * also matches.
 */
package com.melnenix.echos.server.api.core.framework.query;

public interface FilterType {

	public static final String FILTER_EQUALS = "Equals";
	
	public static final String FILTER_CONTAINS = "Contains";
	
	public static final String FILTER_STARTS_WITH = "Starts With";
	
	public static final String FILTER_ENDS_WITH = "Ends With";
	
	public static final String FILTER_GREATER_THAN = "Greater Than";
	
	public static final String FILTER_BETWEEN = "Between";
}
