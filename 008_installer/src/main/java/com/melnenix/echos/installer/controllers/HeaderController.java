/*
 * Provides the page header as a vertical layout set to 90 percent height. It holds a single custom
 * layout whose HTML comes from the template named "header", so this class sets no text itself. The
 * logger is returned to the framework through getLogger.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.framework.AbstractController;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomLayout;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderController extends AbstractController
{
	private final static Logger logger = LoggerFactory.getLogger(HeaderController.class);
    
    private VerticalLayout view;
            
    public HeaderController()
    {
        super();
        view = new VerticalLayout();
    	view.setHeight(90, VerticalLayout.UNITS_PERCENTAGE);
    	// CustomLayout finds its HTML by this template name in the theme, so changing the name
    	// means renaming that template file.
    	CustomLayout custom = new CustomLayout("header");
    	view.addComponent(custom);
    }
    
    public Component getView()
    {
        return view;
    }

    public Logger getLogger()
    {
        return logger;
    }
}
