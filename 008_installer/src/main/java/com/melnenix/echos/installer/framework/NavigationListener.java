/*
 * Hooks NavigationController calls on each step change; a false from either press method vetoes
 * the move.
 */
package com.melnenix.echos.installer.framework;

public interface NavigationListener {
	
	void setActiveStep(Step step);
	
	boolean previousePressed();
	
	boolean nextPressed();
}
