/*
 * Stand-in for CustomField of the Vaadin 6 add-on "CustomField" (org.vaadin.addon.customfield),
 * which is not served by Maven Central. A field whose look is a composition of other components
 * (set with setCompositionRoot), holding its own value, data source, validators and required
 * state like com.vaadin.ui.AbstractField does. Only server side: it paints as a CustomComponent.
 */
package org.vaadin.addon.customfield;

import com.vaadin.data.Buffered;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.terminal.CompositeErrorMessage;
import com.vaadin.terminal.ErrorMessage;
import com.vaadin.terminal.PaintException;
import com.vaadin.terminal.PaintTarget;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Field;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;

public abstract class CustomField extends CustomComponent implements Field {

    private static final Method VALUE_CHANGE_METHOD;

    static {
        try {
            VALUE_CHANGE_METHOD = Property.ValueChangeListener.class.getDeclaredMethod("valueChange",
                    Property.ValueChangeEvent.class);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Internal error finding methods in CustomField", e);
        }
    }

    private Object value;
    private Property dataSource;
    private LinkedList<Validator> validators;
    private boolean writeThrough = true;
    private boolean readThrough = true;
    private boolean modified;
    private boolean invalidAllowed = true;
    private boolean invalidCommitted;
    private boolean required;
    private String requiredError = "";
    private int tabIndex;
    private Buffered.SourceException currentBufferedSourceException;

    public abstract Class<?> getType();

    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        super.paintContent(target);
        if (getTabIndex() != 0) {
            target.addAttribute("tabindex", getTabIndex());
        }
        if (isModified()) {
            target.addAttribute("modified", true);
        }
        if (!isReadOnly() && isRequired()) {
            target.addAttribute("required", true);
        }
        // an empty required field shows no error until the user has been told about it
        if (isRequired() && isEmpty() && getComponentError() == null && getErrorMessage() != null) {
            target.addAttribute("hideErrors", true);
        }
    }

    public Object getValue() {
        if (dataSource == null || !isReadThrough() || isModified()) {
            return value;
        }
        return dataSource.getValue();
    }

    public void setValue(Object newValue) throws Property.ReadOnlyException, Property.ConversionException {
        if (newValue == null ? value == null : newValue.equals(value)) {
            return;
        }
        if (isReadOnly()) {
            throw new Property.ReadOnlyException();
        }
        if (!isInvalidAllowed() && getValidators() != null) {
            for (Validator validator : getValidators()) {
                validator.validate(newValue);
            }
        }
        setInternalValue(newValue);
        modified = dataSource != null;
        if (isWriteThrough() && dataSource != null && (isInvalidCommitted() || isValid())) {
            try {
                dataSource.setValue(newValue);
                modified = false;
            } catch (Throwable e) {
                currentBufferedSourceException = new Buffered.SourceException(this, e);
                requestRepaint();
                throw currentBufferedSourceException;
            }
        }
        if (currentBufferedSourceException != null) {
            currentBufferedSourceException = null;
            requestRepaint();
        }
        fireValueChange();
    }

    /**
     * Sets the value held by the field without checks, data source or events.
     */
    protected void setInternalValue(Object newValue) {
        value = newValue;
        requestRepaint();
    }

    protected boolean isEmpty() {
        return getValue() == null;
    }

    @Override
    public String toString() {
        Object v = getValue();
        return v == null ? null : v.toString();
    }

    @Override
    public boolean isReadOnly() {
        return super.isReadOnly() || (dataSource != null && dataSource.isReadOnly());
    }

    public Property getPropertyDataSource() {
        return dataSource;
    }

    public void setPropertyDataSource(Property newDataSource) {
        Object oldValue = getValue();
        if (dataSource instanceof Property.ValueChangeNotifier) {
            ((Property.ValueChangeNotifier) dataSource).removeListener(this);
        }
        dataSource = newDataSource;
        modified = false;
        currentBufferedSourceException = null;
        if (dataSource != null) {
            setInternalValue(dataSource.getValue());
            if (dataSource instanceof Property.ValueChangeNotifier) {
                ((Property.ValueChangeNotifier) dataSource).addListener(this);
            }
        }
        Object newValue = getValue();
        if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
            fireValueChange();
        }
    }

    /**
     * Takes a new value of the data source, unless the field holds a value not yet committed.
     */
    public void valueChange(Property.ValueChangeEvent event) {
        if (isReadThrough() && !isModified()) {
            setInternalValue(event.getProperty().getValue());
            fireValueChange();
        }
    }

    public void commit() throws Buffered.SourceException, Validator.InvalidValueException {
        if (dataSource != null && !dataSource.isReadOnly()) {
            if (!isInvalidCommitted() && !isValid()) {
                validate();
            }
            try {
                dataSource.setValue(getValue());
            } catch (Throwable e) {
                currentBufferedSourceException = new Buffered.SourceException(this, e);
                requestRepaint();
                throw currentBufferedSourceException;
            }
        }
        modified = false;
        if (currentBufferedSourceException != null) {
            currentBufferedSourceException = null;
            requestRepaint();
        }
    }

    public void discard() throws Buffered.SourceException {
        if (dataSource != null) {
            Object oldValue = value;
            modified = false;
            setInternalValue(dataSource.getValue());
            if (oldValue == null ? value != null : !oldValue.equals(value)) {
                fireValueChange();
            }
        }
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isWriteThrough() {
        return writeThrough;
    }

    public void setWriteThrough(boolean writeThrough) throws Buffered.SourceException,
            Validator.InvalidValueException {
        if (this.writeThrough == writeThrough) {
            return;
        }
        this.writeThrough = writeThrough;
        if (writeThrough) {
            commit();
        }
    }

    public boolean isReadThrough() {
        return readThrough;
    }

    public void setReadThrough(boolean readThrough) throws Buffered.SourceException {
        if (this.readThrough == readThrough) {
            return;
        }
        this.readThrough = readThrough;
        if (readThrough && !isModified() && dataSource != null) {
            setInternalValue(dataSource.getValue());
            fireValueChange();
        }
    }

    public void addValidator(Validator validator) {
        if (validators == null) {
            validators = new LinkedList<Validator>();
        }
        validators.add(validator);
        requestRepaint();
    }

    public void removeValidator(Validator validator) {
        if (validators != null) {
            validators.remove(validator);
        }
        requestRepaint();
    }

    public Collection<Validator> getValidators() {
        return validators;
    }

    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (Validator.InvalidValueException e) {
            return false;
        }
    }

    /**
     * An empty field is valid unless it is required; a value is checked by every validator.
     */
    public void validate() throws Validator.InvalidValueException {
        if (isEmpty()) {
            if (isRequired()) {
                throw new Validator.EmptyValueException(getRequiredError());
            }
            return;
        }
        if (getValidators() == null) {
            return;
        }
        Object v = getValue();
        for (Validator validator : getValidators()) {
            validator.validate(v);
        }
    }

    public boolean isInvalidAllowed() {
        return invalidAllowed;
    }

    public void setInvalidAllowed(boolean invalidAllowed) throws UnsupportedOperationException {
        this.invalidAllowed = invalidAllowed;
    }

    public boolean isInvalidCommitted() {
        return invalidCommitted;
    }

    public void setInvalidCommitted(boolean isCommitted) {
        this.invalidCommitted = isCommitted;
    }

    /**
     * The component error, the validation error and a failure of the data source, if any.
     */
    @Override
    public ErrorMessage getErrorMessage() {
        ErrorMessage validationError = null;
        try {
            validate();
        } catch (Validator.InvalidValueException e) {
            if (!e.isInvisible()) {
                validationError = e;
            }
        }
        ErrorMessage superError = super.getErrorMessage();
        if (superError == null && validationError == null && currentBufferedSourceException == null) {
            return null;
        }
        return new CompositeErrorMessage(new ErrorMessage[] { superError, validationError,
                currentBufferedSourceException });
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        requestRepaint();
    }

    public String getRequiredError() {
        return requiredError;
    }

    public void setRequiredError(String requiredMessage) {
        this.requiredError = requiredMessage;
        requestRepaint();
    }

    public void addListener(Property.ValueChangeListener listener) {
        addListener(Property.ValueChangeEvent.class, listener, VALUE_CHANGE_METHOD);
    }

    public void removeListener(Property.ValueChangeListener listener) {
        removeListener(Property.ValueChangeEvent.class, listener, VALUE_CHANGE_METHOD);
    }

    /**
     * Tells the value change listeners that the value of this field changed.
     */
    protected void fireValueChange() {
        fireEvent(new Field.ValueChangeEvent(this));
        requestRepaint();
    }

    @Override
    public void focus() {
        super.focus();
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
        requestRepaint();
    }
}
