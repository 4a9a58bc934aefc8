package com.melnenix.echos.installer.controllers;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class <code>PreviewArea</code> represents preview for installation process
 * 
 */
public class PreviewArea extends VerticalLayout {
    /** Logger for this class */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(PreviewArea.class);
    
    private static String previewHeader = "Install Preview";

    /**
     * Instantiates a new preview area.
     * 
     */
    public PreviewArea() {
        init();
        // XHTML content mode makes the bold tag render. The header is added first, so it stays
        // above all preview lines.
        Label header = new Label("<b>" + previewHeader + "</b>", Label.CONTENT_XHTML);
        header.addStyleName("progress-title-style");
        addComponent(header);
        setComponentAlignment(header, Alignment.TOP_LEFT);
    }

    /**
     * Inits the area.
     */
    private void init() {
        LOGGER.debug("Initialize progress area");

        addStyleName("progress-style");
        setSizeUndefined();
        setSpacing(true);
        setMargin(true);
    }
    
    /**
     * add preview text
     * @param text
     */
    public void addPreviewText(String text) {
        // With the default content mode the text is shown as given, so markup in step texts is not
        // rendered. Each call appends one line below the previous one.
        Label label = new Label(text);
        addComponent(label);
    }
}
