/*
 * Builds a full-width horizontal bar holding a theme error icon and a label, and exposes it as
 * this controller's view. The bar starts hidden, and nothing here shows it or changes the label
 * text.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.framework.AbstractController;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorPaneController extends AbstractController {
    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(ErrorPaneController.class);
    
    private Component view;

    
    public ErrorPaneController() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setSpacing(true);
        layout.addComponent(new Embedded(null, new ThemeResource("../echos/icons/16/error.png")));
        Label l = new Label("Error Panel");        
        layout.addComponent(l);
        // With the whole expand ratio, the label takes the spare width and the icon keeps its
        // natural size at the left.
        layout.setExpandRatio(l, 1.0f);
        view = layout;  
        layout.setVisible(false);
    }

    
    
    @Override
    public Component getView() {
        return view;
    }

    @Override
    public Logger getLogger() {
       return logger;
    }
    
}
