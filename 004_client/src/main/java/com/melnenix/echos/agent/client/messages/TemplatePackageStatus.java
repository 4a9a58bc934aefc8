/*
 * Two-state flag reporting whether a template package is available.
 */
package com.melnenix.echos.agent.client.messages;

public enum TemplatePackageStatus {
	
	AVAILABLE, UNAVAILABLE;

}
