/*
 * Lays out the summary page as a grid of 3 columns and 5 rows. A rich text area spans the top row,
 * followed by a labelled name field with a Save button and a Print View button. The class only
 * builds the widgets; controllers reach them through the getters to fill the text and attach click
 * handlers.
 */
package com.melnenix.echos.installer.controllers;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.TextField;

public class SummaryView extends GridLayout {

    private RichTextArea info;
    private TextField saveField;
    private Label saveLabel;
    private Button saveButton;

    private Button printButton;

    public SummaryView() {
        super(3, 5);

        setMargin(true);
        setSpacing(true);
        setWidth("100%");

        info = new RichTextArea();
        info.setWidth("100%");
        // Not immediate, so edits reach the server only with the next immediate event rather than
        // on each change.
        info.setImmediate(false);

        saveLabel = new Label("Save Configuration with Name");
        saveLabel.setWidth("200px");
        saveField = new TextField();
        saveField.setWidth("350px");
        saveField.setMaxLength(200);

        saveButton = new Button("Save");
        saveButton.setWidth("150px");

        printButton = new Button("Print View");
        printButton.setWidth("150px");

        // Spans columns 0 to 2 of row 0; row 1 is left empty as spacing.
        addComponent(info, 0, 0, 2, 0);
        setComponentAlignment(info, Alignment.TOP_LEFT);

        addComponent(saveLabel, 0, 2);
        setComponentAlignment(saveLabel, Alignment.TOP_RIGHT);

        addComponent(saveField, 1, 2);
        setComponentAlignment(saveField,  Alignment.TOP_LEFT);

        // Save sits under the name field in column 1, with Print View to its left in column 0 of
        // the same row.
        addComponent(saveButton, 1, 3);
        setComponentAlignment(saveButton, Alignment.TOP_LEFT);

        addComponent(printButton, 0, 3);
        setComponentAlignment(printButton, Alignment.TOP_LEFT);

        // Only column 2 expands, so it takes all the width left after the fixed-width label and
        // field.
        setColumnExpandRatio(2, 1);
    }

    public RichTextArea getInfo() {
        return info;
    }

    public Button getSaveButton() {
        return saveButton;
    }

    public TextField getSaveField() {
        return saveField;
    }

    public Button getPrintButton() {
        return printButton;
    }

}
