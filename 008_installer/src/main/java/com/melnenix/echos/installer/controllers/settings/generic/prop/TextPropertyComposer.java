package com.melnenix.echos.installer.controllers.settings.generic.prop;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TextPropertyTemplate;
import com.vaadin.data.Validator;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Field;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class TextPropertyComposer extends PropertyComposer {

	private AbstractTextField field;
	private AbstractTextField field2;

	/**
	 * Maps length limits to column widths: a max length up to 30 gives 20 columns, up to 60 gives
	 * 40, and anything above gives 65.
	 */
	private static enum Interval {

		SMALL(0, 30, 20), MEDIUM(30, 60, 40), LARGE(60, 90, 65);

		int min, max, width;

		private Interval(int min, int max, int width) {
			this.min = min;
			this.max = max;
			this.width = width;
		}

		public int getMin() {
			return min;
		}

		public int getMax() {
			return max;
		}

		public int getWidth() {
			return width;
		}
	}

	@Override
	public void build() {

		super.build();

		/* Property UI control is text field */
		TextPropertyTemplate template = (TextPropertyTemplate) getProperty().getTemplate();


		String label = template.getLabel();

		// create text field based on whether the text input is secure or not
		boolean secure = BooleanUtils.toBoolean(template.getSecure());

		if (secure) {
			// Every setValue is routed through the two-argument form with true, which in
			// AbstractField skips requesting a client repaint.
			field = new PasswordField() {

				@Override
				public void setValue(Object newValue) {
					setValue(newValue, true);
				}

			};

			String reenterCaption = "Re-enter " + label;
			field2 = new PasswordField() {

				@Override
				public void setValue(Object newValue) {
					setValue(newValue, true);

				}
			};

			field2.setCaption(reenterCaption);

			// Compares against the first field's current value, so it must be rechecked whenever
			// the first field changes.
			field2.addValidator(new AbstractValidator(reenterCaption
					+ " doesn't match " + label) {
				public boolean isValid(Object value) {
					Object firstValue = field.getValue();
					return value.equals(firstValue);
				}
			});
		} else {
			field = new TextField() {

				@Override
				public void setValue(Object newValue) {
					setValue(newValue, true);
				}
			};
		}

		// LAZY mode with a 1000 ms timeout sends the text after a one-second pause in typing. The
		// listener pushes it through setValue, so the model updates without the user leaving the
		// field.
		field.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
		field.setTextChangeTimeout(1000);
		field.addListener(new FieldEvents.TextChangeListener() {

			@Override
			public void textChange(FieldEvents.TextChangeEvent event) {
				String changedValue = event.getText();
				field.setValue(changedValue);
			}
		});


		// field2 is already assigned at this point, so the adjustEditabilityAndVisibility override
		// reached from buildCommon syncs it too.
		buildCommon(field);

		if (field2 != null) {

			field2.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
			field2.setTextChangeTimeout(1000);

			field2.addListener(new FieldEvents.TextChangeListener() {

				@Override
				public void textChange(FieldEvents.TextChangeEvent event) {
					String changedValue = event.getText();
					field2.setValue(changedValue);
				}
			});
			// field2 keeps its "Re-enter" caption because buildCommon replaces only blank
			// captions. Its edits go through the same value-change path into the same property.
			buildCommon(field2);
		}

		// validate length constrains using one composite validator
		Validator limitValidator = composeLimitLengthValidator(
				template.getMinLength(), template.getMaxLength(), label);
		if (limitValidator != null) {
			field.addValidator(limitValidator);
		}

		// addField optional validators as the value of the field is changed
		if (StringUtils.isNotBlank(template.getPattern())) {
			field.addValidator(new RegexpValidator(template.getPattern(), label
					+ " contains an invalid value."));
		}

		// adjust field width according to property constraints
		adjustFieldWidth(template.getMinLength(), template.getMaxLength());
	}

	/**
	 * With respect to the length constraints adjust component width. Min and
	 * max and the width are unified in a set of admittance intervals. If no
	 * length constraint is set, the default width is used.
	 */
	private void adjustFieldWidth(Integer minLength, Integer maxLength) {

		int width = -1;

		// determine width as per max length
		if (maxLength != null && maxLength > 0) {

			// determine field width as per static intervals
			if (maxLength <= Interval.SMALL.getMax()) {
				width = Interval.SMALL.getWidth();
			} else if (maxLength <= Interval.MEDIUM.getMax()) {
				width = Interval.MEDIUM.getWidth();
			} else if (maxLength <= Interval.LARGE.getMax()) {
				width = Interval.LARGE.getWidth();
			}
			// if the max length is out of bounds (larger than the upper
			// boundary) -- use the last interval's estimate
			else {
				width = Interval.LARGE.getWidth();
			}

			// set max length on the field to match maxLength set by user in the
			// template
			field.setMaxLength(maxLength);

		}
		// min length is constraint only if the max length is not set
		else if (minLength != null && minLength > 0) {

			// determine field width as per static intervals
			if (minLength <= Interval.SMALL.getMin()) {
				width = Interval.SMALL.getWidth();
			} else if (minLength <= Interval.MEDIUM.getMin()) {
				width = Interval.MEDIUM.getWidth();
			} else if (minLength <= Interval.LARGE.getMin()) {
				width = Interval.LARGE.getWidth();
			}
			// if the min length is out of bounds (larger than the upper
			// boundary) -- use the last interval's estimate
			else {
				width = Interval.LARGE.getWidth();
			}

			// set max length on the field to visually accommodate
			// specific scenario against unconstrained max length
			field.setMaxLength(500);

		}

		// if width variable was set according to the property constraint
		// propagate change to the actual field
		if (width > 0) {
			field.setColumns(width);

			if (field2 != null) {
				field2.setColumns(width);
			}
		} else {

			// for unlimited property set max length of the field to some value
			// against unlimited length
			field.setMaxLength(500);
			field.setColumns(Interval.SMALL.getWidth());

			if (field2 != null) {
				field2.setColumns(Interval.SMALL.getWidth());
			}
		}
	}

	/**
	 * Compose length constrain validator using regular expressions
	 *
	 */
	private Validator composeLimitLengthValidator(Integer minLength,
			Integer maxLength, String label) {

		String regEx = null;
		String errorMessage = null;
		Validator validator = null;

		// max length was specified
		if (maxLength != null) {

			// constraint min length is absent or 0 -- hence set simple version
			if (minLength == null || minLength == 0) {
				// Example: maxLength 20 with no minimum gives ".{0,20}".
				regEx = ".{0," + maxLength + "}";
				errorMessage = label + " : Number of characters exceeded the max length["
						+ maxLength
						+ "].";
			}
			// min length larger than 0 is also constrained, hence
			// this is compound range
			else {
				// Example: min 5, max 20 gives ".{5,20}".
				regEx = ".{" + minLength + "," + maxLength + "}";
				errorMessage = label
						+ " : Number of character should be within the permitted range min["
						+ minLength
						+ "] and max["
						+ maxLength + "].";
			}
		}
		// only minimum length was specified
		else if (minLength != null) {
			// Example: min 8 gives ".{8,}". With both limits null, no validator is returned.
			regEx = ".{" + minLength + ",}";
			errorMessage = label + " should contain at least ["
					+ minLength
					+ "] characters.";
		}

		if (regEx != null) {
			validator = new RegexpValidator(regEx, errorMessage);
		}

		return validator;
	}

	@Override
	public Field getView() {
		return field;
	}

	public Field getView2() {
		return field2;
	}

	@Override
	public void adjustEditabilityAndVisibility(boolean enable) {

		super.adjustEditabilityAndVisibility(enable);

		if (field2 != null) {
			// field2 copies the state that super has just computed for the first field.
			field2.setEnabled(field.isEnabled());
			field2.setVisible(field.isVisible());
		}

	}

	@Override
	public boolean isValid() {
		try {
			field.validate();
			// field2 is validated only when the first field passes; the repaint makes its mismatch
			// message show.
			if (field2 != null) {
				field2.validate();
				field2.requestRepaint();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void refresh() {
                Property p = getProperty();
		String value = StringUtils.trimToNull(p.getValue());
		if (value != null) {
                field.setValue(value);

			// Copies the value into the re-entry field as well, so the match validator passes
			// after a refresh.
			if (p.isSecure()) {
                      field2.setValue(value);
			}
		}
	}
}
