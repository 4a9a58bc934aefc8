/*
 * Two password fields that must match, with the form acting as its own field factory and as the
 * validator on both fields. Each text change, debounced by 500 ms, copies the typed text into its
 * field and, once both fields hold values, validates the form. Every validation reports its result
 * to the callback. getPassword returns the first field's value only while the form is visible and
 * valid.
 */
package com.melnenix.echos.installer.controllers;

import com.vaadin.data.Item;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.PasswordField;

public class PasswordForm extends Form implements FormFieldFactory, Validator {

	private static final long serialVersionUID = 1L;
	private PasswordField pword1Field;
	private PasswordField pword2Field;

	private final PasswordFormValidationCallback callback;

	public PasswordForm(String desc, PasswordFormValidationCallback callback) {
		setDescription(desc);
		setImmediate(true);
		setFormFieldFactory(this);
		// The factory is set before the data source so that the pword1 and pword2 bean properties
		// get their fields from createField.
		BeanItem<PasswordBean> pwordBean = new BeanItem<PasswordBean>(new PasswordBean());
		setItemDataSource(pwordBean);
		this.callback = callback;
	}

	public String getPassword() {
		// Returns null when the form is hidden or the two entries don't match.
		return isVisible() && isValid() ? (String) pword1Field.getValue() : null;
	}

	// FormFieldFactory for customizing the fields and adding validators
	public Field createField(Item item, Object propertyId, Component uiContext) {

		// Any other property gets null, so no field is made for it.
		if ("pword1".equals(propertyId)) {
			pword1Field = createPasswordField(this, "File password:");
			return pword1Field;
		} else if ("pword2".equals(propertyId)) {
			pword2Field = createPasswordField(this, "Reenter password:");
			return pword2Field;
		}
		return null;
	}

	private PasswordField createPasswordField(final PasswordForm form, final String txt) {
		final PasswordField pwordField = new PasswordField(txt);
		pwordField.setNullRepresentation("");
		pwordField.setRequired(true);
		pwordField.addValidator(this);
		// Lazy mode with a 500 ms timeout sends a change only after typing pauses.
		pwordField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
		pwordField.setTextChangeTimeout(500);
		pwordField.addListener(new FieldEvents.TextChangeListener() {
			private static final long serialVersionUID = 1L;

			public void textChange(final FieldEvents.TextChangeEvent event) {
				// Copying the in-progress text into the value lets the match check compare what is
				// typed now rather than the last committed value.
				pwordField.setValue(event.getText());
				if (pword1Field.getValue() != null && pword2Field.getValue() != null) {
					try {
						// A failed check is already shown through validation visibility and
						// reported to the callback, so the exception is dropped here.
						form.validate();
					} catch (final InvalidValueException e) {
						// Do nothing...
					}
				} else {
					clearValidationError();
				}
			}
		});
		return pwordField;
	}

	// BEGIN Validator interface

	public void validate(Object value) throws InvalidValueException {
		// Starts as false so the callback receives false if isValid throws.
		boolean valid = false;
		try {
			valid = isValid(value);
			if (!valid) {
				throw new InvalidValueException("Passwords must match.");
			}
		} finally {
			// The finally block reports the result whether validation passes or throws.
			callback.isPasswordFieldValid(valid);
		}
	}

	/**
	 * When the form is hidden, this always returns true. If a field isn't created yet, it returns
	 * false without showing an error. "abc" and "abd" return false and show validation; "abc" and
	 * "abc" return true and clear both field errors.
	 */
	public boolean isValid(Object value) {
		if (isVisible()) {
			if (pword1Field == null || pword2Field == null) {
				setValidationVisible(false);
				return false;
			}
			//
			// Validate both fields are not null and make sure they match.
			//
			Object v1 = pword1Field.getValue(); // get the value from first field

			Object v2 = pword2Field.getValue(); // get the value from second
												// field

			if (v1 == null || v2 == null || !v1.equals(v2)) {
				setValidationVisible(true);
				return false;
			}
		}

		setValidationVisible(false);
		clearValidationError();
		return true;
	}

	// END Validator interface

	private void clearValidationError() {
		pword1Field.setComponentError(null);
		pword2Field.setComponentError(null);
	}

	public static class PasswordBean {
		String pword1;
		String pword2;

		public String getPword1() {
			return pword1;
		}

		public void setPword1(String pword1) {
			this.pword1 = pword1;
		}

		public String getPword2() {
			return pword2;
		}

		public void setPword2(String pword2) {
			this.pword2 = pword2;
		}
	}

	/**
	 * Receives the result of each validate call, true or false.
	 */
	public interface PasswordFormValidationCallback {

		void isPasswordFieldValid(final boolean valid);

	}
}
