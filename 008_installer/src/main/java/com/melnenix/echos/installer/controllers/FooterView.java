package com.melnenix.echos.installer.controllers;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

public class FooterView extends HorizontalLayout {
    private Label copyright;
    private Label version;
	
	public FooterView()
	{
		// Full width with a fixed 70 px height, so the two labels share one row.
		setWidth(100, UNITS_PERCENTAGE);
        setHeight(70, UNITS_PIXELS);
        
        
        copyright = new Label(); 
        copyright.setWidth(-1, UNITS_PIXELS);
        copyright.addStyleName("copyright-style");
        addComponent(copyright);
        setComponentAlignment(copyright, Alignment.MIDDLE_LEFT);
        
        version = new Label();
        version.setWidth(-1, UNITS_PIXELS);
        version.addStyleName("version-style");
        addComponent(version);
        setComponentAlignment(version, Alignment.MIDDLE_RIGHT);
        
	}

	public Label getCopyright()
	{
    	return copyright;
    }

	public Label getVersion()
	{
    	return version;
    }

}
