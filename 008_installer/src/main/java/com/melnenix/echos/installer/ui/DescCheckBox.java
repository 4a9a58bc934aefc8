/*
 * Check box field wrapper that shows a styled description label next to the box in a horizontal
 * layout.
 */
package com.melnenix.echos.installer.ui;

import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import org.vaadin.addon.customfield.FieldWrapper;

public class DescCheckBox extends FieldWrapper<Boolean> {
	private Label desc;
	private CheckBox check;
	
	public DescCheckBox() {
		super(new CheckBox(), null, Boolean.class);
		HorizontalLayout layout = new HorizontalLayout();
		layout.setMargin(false);
		layout.setSpacing(true);
		check = (CheckBox) getWrappedField();
		layout.addComponent(check);
		desc = new Label();
		desc.addStyleName(Echos.MODULE_DESC_STYLE);
		layout.addComponent(desc);
		setCompositionRoot(layout);
	}
	
	/**
	 * Overrides the component description, normally a tooltip, to set the label text instead, so
	 * the text appears inline beside the box.
	 */
	@Override
	public void setDescription(String desc) {
		this.desc.setValue(desc);
	}

}
