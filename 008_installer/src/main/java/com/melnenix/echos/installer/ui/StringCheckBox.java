/*
 * Wraps a CheckBox as a Boolean field that takes its value as a string.
 */
package com.melnenix.echos.installer.ui;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.addon.customfield.FieldWrapper;

public class StringCheckBox extends FieldWrapper<Boolean> {

	private VerticalLayout layout = new VerticalLayout();
	
	public StringCheckBox() {
		super(new CheckBox(), null, Boolean.class);
		layout.setSpacing(false);
		layout.setMargin(false);
		CheckBox field = (CheckBox)getWrappedField();
		layout.addComponent(field);
		setCompositionRoot(layout);
	}

	@Override
	public void setValue(Object newValue) throws Property.ReadOnlyException,	Property.ConversionException {
		Boolean bool = null;
		if (newValue != null) {
			// The value is cast to String, so a non-string argument throws ClassCastException.
			// parseBoolean gives true only for "true" in any case, and false for any other text.
			// null stays null.
			bool = Boolean.parseBoolean((String)newValue);
		}
		super.setValue(bool);
	}
}
