package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

/**
 * Generates unique ID's for {@link Node appliance node} objects.
 */
public interface IdGenerator {
	
	/**
	 * Each call must return an id no other node uses; Module.newInstance also passes the generator
	 * on to its screens.
	 */
	public Integer generateNodeId();
	
}
