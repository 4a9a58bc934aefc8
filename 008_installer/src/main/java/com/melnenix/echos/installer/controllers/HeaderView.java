/*
 * Builds a full-width horizontal bar, 95 pixels high, with spacing on. It holds one H1 title
 * label, styled through the header-title style name and held to the middle left; callers reach
 * that label through getTitleLabel.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.ui.SmallUI;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;

public class HeaderView extends HorizontalLayout
{
    private SmallUI.H1 titleLabel;
	
	public HeaderView()
	{
		setSpacing(true);
		setWidth(100, UNITS_PERCENTAGE);
        setHeight(95, UNITS_PIXELS);
        
        
        titleLabel = new SmallUI.H1("Melnenix Suite Installer");
        titleLabel.addStyleName("header-title-style");
        addComponent(titleLabel);
        setComponentAlignment(titleLabel, Alignment.MIDDLE_LEFT);
	}

	public SmallUI.H1 getTitleLabel()
	{
		return titleLabel;
	}
	
	
	
}
