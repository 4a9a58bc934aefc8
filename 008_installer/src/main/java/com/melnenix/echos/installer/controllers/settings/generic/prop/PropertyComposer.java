package com.melnenix.echos.installer.controllers.settings.generic.prop;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.installer.controllers.settings.generic.AbstractComposer;
import com.melnenix.echos.installer.controllers.settings.generic.PropertyChangeEvent;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Field;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * PropertyComposer superclass. Binds a single property of the data model to
 * a UI field.
 */
public abstract class PropertyComposer extends AbstractComposer {

	private boolean globalValidationErrorPresent = false;

	/**
	 * Returns Property data object of the ApplianceConfig data object model.
	 */
	public Property getProperty() {
		return (Property) getBaseNode();
	}

	/**
	 * Returns property template for the data model.
	 */
	protected PropertyTemplate getPropertyTemplate() {
		return getProperty().getPropertyTemplate();
	}

	@Override
	public String getEnableIfExpressionElementValue() {
		return getProperty().getPropertyTemplate().getEnableIfExpression();
	}

	@Override
	abstract public Field getView();

	public void buildCommon(final Field field) {

		// bind property id from data model to local variable so it can be
		// referenced in an anonymous class
		final Integer id = getProperty().getId();

		/* Craft label for UI billboard */
		String caption = field.getCaption();
		if (StringUtils.isBlank(caption)) {
			field.setCaption(getProperty().getLabel());
		}

		/* Propagate property value into UI billboard */
		String value = StringUtils.trimToNull(getProperty().getValue());
		if (value != null) {
			if (field instanceof AbstractSelect && ((AbstractSelect) field).isMultiSelect()) {
				field.setValue(new HashSet<String>(Arrays.asList(value.split(","))));
			} else {
				field.setValue(value);
			}
		}

		PropertyTemplate template = getPropertyTemplate();

		/* Detect property description text */
		field.setDescription(template.getDescription());

		/* Determine if the field is required */
		boolean required = isRequiredProperty();
		if (required) {
			field.setRequired(required);
			field.setRequiredError(caption != null ? caption + " is required!" : getProperty().getLabel() + " is required!");
		}

		// bind property name from data model to local variable so it can be
		// referenced in an anonymous class
		final String propertyName = getProperty().getName();

		// hook a notification listener that will propagate value changes to the
		// data model
		field.addListener(new com.vaadin.data.Property.ValueChangeListener() {

			@Override
			public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {

				Property p = PropertyComposer.this.getProperty();
				String value = extractStringRepresentation(event);
				boolean didChange = false;

				// handle new value assignment depending on the mode
				// (expression or not) that a property is operating at the
				// moment
				if (!p.isExpression()) {

					// set new value in the data model's property node
					// in a non-expression mode
					getProperty().setValue(value);

					didChange = true;

				} else if (p.isExpression() && p.isEnabled()) {

					// set new value for the raw value, don't touch property node
					// in expression mode
					p.setRawValue(value);

					didChange = true;
				}

				// there was a change -- fire child value changed event to inform
				// parent composer to rebuild element value for possible future
				// expression update for the elements that might reference
				// change element
				if (didChange) {

					// clear global validation error that was set before on the field,
					// if present
					clearGlobalValidationError(getView());

					boolean valid = isValid();

					List<Integer> idPath = new ArrayList<Integer>();
					idPath.add(id);

					childValueChanged(new PropertyChangeEvent(id,
							propertyName, value, valid), idPath, valid);
				}
			}
		});

		// set the connector field to be immediate
		((AbstractComponent) field).setImmediate(true);

		// update editability and visibility status
		adjustEditabilityAndVisibility(getProperty().isEnabled());

	}

	private String extractStringRepresentation(com.vaadin.data.Property.ValueChangeEvent event) {

		String value = null;

		if (event.getProperty() != null && event.getProperty().getValue() != null) {
			if(event.getProperty().getValue() instanceof String){
				value = event.getProperty().getValue().toString();
			} else if(event.getProperty().getValue() instanceof Set){
				value = buildCommaSeparatedString((Set)event.getProperty().getValue());
			} else if(event.getProperty().getValue() instanceof Date){
				// the text form that a date field parses when the value is set back
				value = new SimpleDateFormat().format((Date) event.getProperty().getValue());
			} else {
				value = event.getProperty().getValue().toString();
			}
		}


		return value;
	}

	private String buildCommaSeparatedString(Set<?> set)
    {
        StringBuilder result = new StringBuilder("");

        if(set != null && set.size() > 0)
        {
            for(Object e : set)
            {
                result.append(e.toString());
                result.append(",");
            }
            result.deleteCharAt( result.length()-1 );
        }
        return result.toString();
    }

	@Override
	public void adjustEditabilityAndVisibility(boolean enable) {

		super.adjustEditabilityAndVisibility(enable);

		PropertyTemplate propertyTemplate = getPropertyTemplate();

		boolean readonly = BooleanUtils.toBoolean(propertyTemplate.isReadonly());
		boolean enabledUIControl = (!readonly) && enable;
		getView().setEnabled(enabledUIControl);

		// set visibility of UI control
		boolean visibleWhenDisabled = BooleanUtils.toBoolean(getPropertyTemplate().getVisibleWhenDisabled());
		boolean hideInUI = BooleanUtils.toBoolean(propertyTemplate.getHideInUI());
		boolean visibleUIControl = (!hideInUI) && (enabledUIControl || visibleWhenDisabled);
		getView().setVisible(visibleUIControl);

		// propagate visibility status into container
		setVisible(visibleUIControl);

		logger.debug(getBaseNode().getLabel() + " set enable to " + enabledUIControl + ", visible to " + visibleUIControl);

		// adjust required flag depending on whether UI control is enabled or
		// not (required flag has no effect if UI control is turned off)
		if (!getView().isEnabled()) {
			getView().setRequired(false);
		} else {
			getView().setRequired(isRequiredProperty());
		}


	}

	private void clearGlobalValidationError(Field field){
		if(globalValidationErrorPresent){
			((AbstractComponent) field).setComponentError(null);
			globalValidationErrorPresent = false;
		}
	}

	@Override
	public void introduceGlobalValidationError(Queue<Integer> idQueue, String msg){

		// set global validation error on the field
		globalValidationErrorPresent = true;
		((AbstractComponent) getView()).setComponentError(new UserError(msg));

		final Integer id = getProperty().getId();

		List<Integer> idPath = new ArrayList<Integer>();
		idPath.add(id);
		childValueChanged(new PropertyChangeEvent(id,
				getProperty().getName(), getProperty()
				.getValue(), false), idPath, false);
	}

	@Override
	public boolean isValid() {
		try {
			getView().validate();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void refresh() {
		// Do nothing
	}

	protected boolean isRequiredProperty() {
		PropertyTemplate template = getPropertyTemplate();
		return ! (BooleanUtils.toBoolean(template.getOptional()));
	}
}
