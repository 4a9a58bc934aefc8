/*
 * Receives the Step whose sidebar menu button was clicked.
 */
package com.melnenix.echos.installer.framework;

public interface SidebarMenuSelectionListener {

	void selectMenuItem(Step step);
	
}
