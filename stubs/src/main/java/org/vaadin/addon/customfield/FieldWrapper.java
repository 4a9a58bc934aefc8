/*
 * Stand-in for FieldWrapper of the Vaadin 6 add-on "CustomField" (org.vaadin.addon.customfield),
 * which is not served by Maven Central. A custom field built around another field: value, data
 * source, buffering, validators, required state and focus are those of the wrapped field, and its
 * value changes are passed on as changes of the wrapper. The subclass puts the wrapped field into
 * its own layout and sets that as the composition root.
 */
package org.vaadin.addon.customfield;

import com.vaadin.data.Buffered;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.ui.Field;

import java.util.Collection;

public class FieldWrapper<T> extends CustomField {

    private final Field wrappedField;
    private final Class<T> type;

    /**
     * @param wrappedField the field that holds the value
     * @param converter stands for the add-on's converter between the wrapper's type and the wrapped
     *            field's; the callers use none (the value passes unchanged), so only null is taken
     * @param propertyType the type of the value
     */
    protected FieldWrapper(Field wrappedField, Void converter, Class<T> propertyType) {
        this.wrappedField = wrappedField;
        this.type = propertyType;
        wrappedField.addListener(new Property.ValueChangeListener() {
            public void valueChange(Property.ValueChangeEvent event) {
                fireValueChange();
            }
        });
    }

    public Field getWrappedField() {
        return wrappedField;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return wrappedField.getValue();
    }

    @Override
    public void setValue(Object newValue) throws Property.ReadOnlyException, Property.ConversionException {
        wrappedField.setValue(newValue);
    }

    @Override
    public boolean isReadOnly() {
        return wrappedField.isReadOnly();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        wrappedField.setReadOnly(readOnly);
    }

    @Override
    public Property getPropertyDataSource() {
        return wrappedField.getPropertyDataSource();
    }

    @Override
    public void setPropertyDataSource(Property newDataSource) {
        wrappedField.setPropertyDataSource(newDataSource);
    }

    @Override
    public void commit() throws Buffered.SourceException, Validator.InvalidValueException {
        wrappedField.commit();
    }

    @Override
    public void discard() throws Buffered.SourceException {
        wrappedField.discard();
    }

    @Override
    public boolean isModified() {
        return wrappedField.isModified();
    }

    @Override
    public boolean isWriteThrough() {
        return wrappedField.isWriteThrough();
    }

    @Override
    public void setWriteThrough(boolean writeThrough) throws Buffered.SourceException,
            Validator.InvalidValueException {
        wrappedField.setWriteThrough(writeThrough);
    }

    @Override
    public boolean isReadThrough() {
        return wrappedField.isReadThrough();
    }

    @Override
    public void setReadThrough(boolean readThrough) throws Buffered.SourceException {
        wrappedField.setReadThrough(readThrough);
    }

    @Override
    public void addValidator(Validator validator) {
        wrappedField.addValidator(validator);
    }

    @Override
    public void removeValidator(Validator validator) {
        wrappedField.removeValidator(validator);
    }

    @Override
    public Collection<Validator> getValidators() {
        return wrappedField.getValidators();
    }

    @Override
    public boolean isInvalidAllowed() {
        return wrappedField.isInvalidAllowed();
    }

    @Override
    public void setInvalidAllowed(boolean invalidAllowed) throws UnsupportedOperationException {
        wrappedField.setInvalidAllowed(invalidAllowed);
    }

    @Override
    public boolean isInvalidCommitted() {
        return wrappedField.isInvalidCommitted();
    }

    @Override
    public void setInvalidCommitted(boolean isCommitted) {
        wrappedField.setInvalidCommitted(isCommitted);
    }

    @Override
    public boolean isRequired() {
        return wrappedField.isRequired();
    }

    @Override
    public void setRequired(boolean required) {
        wrappedField.setRequired(required);
        requestRepaint();
    }

    @Override
    public String getRequiredError() {
        return wrappedField.getRequiredError();
    }

    @Override
    public void setRequiredError(String requiredMessage) {
        wrappedField.setRequiredError(requiredMessage);
    }

    @Override
    public void focus() {
        wrappedField.focus();
    }

    @Override
    public int getTabIndex() {
        return wrappedField.getTabIndex();
    }

    @Override
    public void setTabIndex(int tabIndex) {
        wrappedField.setTabIndex(tabIndex);
    }
}
