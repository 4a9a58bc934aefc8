/*
 * Wraps a combo box in a horizontal layout with a side label. The label shows the annotation
 * mapped to the selected value and is hidden when the map has no entry for that value. Required
 * state is kept in a local flag and checked in isValid before the wrapped field's own validity is
 * consulted.
 */
package com.melnenix.echos.installer.ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.Map;

import org.vaadin.addon.customfield.FieldWrapper;

public class AnnotatedComboBox extends FieldWrapper<String> {
	private HorizontalLayout layout = new HorizontalLayout();
	private Label label;
	private boolean required;

	public AnnotatedComboBox(ComboBox combo, final Map<String, String> annotations) {
		super(combo, null, String.class);
		layout.setSpacing(true);
		// A single space keeps the label non-empty while it is hidden; setAnnotation restores this
		// value whenever no annotation matches.
		label = new Label(" ");
		label.setVisible(false);
		ComboBox wrappedCombo = (ComboBox) this.getWrappedField();
		wrappedCombo.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				String value = (String) event.getProperty().getValue();
				String annotation = (String) annotations.get(value);
				setAnnotation(annotation);
			}
		});
		layout.addComponent(wrappedCombo);
		layout.addComponent(label);
		layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
		setCompositionRoot(layout);
	}

	private void setAnnotation(String annotation) {
		if (annotation != null) {
			label.setValue(annotation);
			label.setVisible(true);
		} else {
			label.setValue(" ");
			label.setVisible(false);
		}
	}

	@Override
	public void setRequired(boolean required) {
		this.required = required;
	}
	
	public boolean isRequired() {
		return required;
	}

	@Override
	public boolean isValid() {
		boolean valid = true;
		// An empty value fails only when required; a non-empty value falls through to the
		// wrapper's own validation.
		if (isEmpty()) {
			if (isRequired()) {
				valid = false;
			} else {
				valid = true;
			}
		}
		if (valid && super.isValid()) {
			return true;
		}
		return false;
	}
}
