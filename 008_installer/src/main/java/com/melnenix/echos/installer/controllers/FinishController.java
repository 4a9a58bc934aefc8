/*
 * Final installer step that shows a fixed completion message in a FinishView.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.framework.AbstractController;
import com.vaadin.ui.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finish Controller populates view with instructions
 *
 */
public class FinishController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(FinishController.class);

    private FinishView view;

    public FinishController() {
        view = new FinishView();
    }

    @Override
    public void activate() {
        super.activate();
        // Next is enabled on every activation, not only the first, so the user can always leave
        // this step.
        getNavigationController().setNextEnabled(true);
    }

    @Override
    public Component getView() {
        return view;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
