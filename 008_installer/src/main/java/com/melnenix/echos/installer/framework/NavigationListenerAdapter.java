/*
 * No-op NavigationListener base: ignores step changes and approves every press, so subclasses
 * override only what they need.
 */
package com.melnenix.echos.installer.framework;

public abstract class NavigationListenerAdapter implements NavigationListener {

	public void setActiveStep(Step activeStep){
		// Do nothing 
	}
	
	public boolean previousePressed(){
		return true;
	}
	
	public boolean nextPressed(){
		return true;
	}
	
}
