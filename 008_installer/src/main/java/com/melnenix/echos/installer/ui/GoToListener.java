/*
 * Callback that receives an element index and a view id to go to.
 */
package com.melnenix.echos.installer.ui;

public interface GoToListener {
	public void gotoElement(Integer elementIndex, String viewId);
}
