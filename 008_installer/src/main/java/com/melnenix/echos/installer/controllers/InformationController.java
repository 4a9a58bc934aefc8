/*
 * Shows one label naming the appliance being installed. The constructor only sizes the label, to
 * full width and 40 pixels high. Each refresh reads the main controller's current appliance again,
 * so the label follows any replaced appliance.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.framework.AbstractController;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InformationController extends AbstractController
{
	private final static Logger logger = LoggerFactory.getLogger(InformationController.class);
    
    private Label info = new Label();

    public InformationController()
    {
        super();
        info.setWidth(-1, Label.UNITS_PERCENTAGE);
        info.setWidth(100, Label.UNITS_PERCENTAGE);
        info.setHeight(40, Label.UNITS_PIXELS);
    }
    
    public Component getView()
    {
        return info;
    }

    public Logger getLogger()
    {
        return logger;
    }
    
    public void refresh()
    {
    	super.refresh();
    	Appliance appliance = InstallerApplication.getMainApplicationController().getAppliance();
    	String desc = appliance.getDescription();
        
        // The description appears in quotes in the label text and again as its tooltip. A null
        // description shows in the text as null.
        info.setValue("You are installing '" + desc + "'");
        info.setDescription(desc);
    }
}
