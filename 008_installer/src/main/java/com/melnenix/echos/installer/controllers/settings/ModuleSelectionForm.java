/*
 * Builds a Vaadin form with one checkbox per ModuleBean and relays checkbox changes to registered
 * ModuleSelectionListeners. buildComponent creates each field through buildField, adds it to the
 * form and sets its initial value. Each checkbox's change listener writes the checked state into
 * the bean's visible flag and then notifies every listener with that bean. The change listener is
 * attached before the initial value is set, so any change event raised by that first setValue
 * already updates the bean and reaches the listeners registered by then.
 */
package com.melnenix.echos.installer.controllers.settings;

import com.melnenix.echos.installer.ui.DescCheckBox;
import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.Form;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;

public class ModuleSelectionForm {

    private final Form form;
    private List<ModuleSelectionListener> listeners = new ArrayList<ModuleSelectionListener>();

    public ModuleSelectionForm() {
        form = new Form();
        form.setWidth("100%");
        // Write-through and immediate mode let a checkbox change reach the server, and so the
        // listeners, as soon as the user clicks.
        form.setWriteThrough(true);
        form.setImmediate(true);
    }

    public Component getView() {
        return form;
    }

    public void buildComponent(List<ModuleBean> modules) {

        for (final ModuleBean moduleDTO : modules) {
            DescCheckBox checkBox = buildField(moduleDTO);
            form.addField(moduleDTO.getModuleLabel(), checkBox);
            // A required module is forced on and made read-only so it cannot be deselected; the
            // default-selection flag only matters for optional modules.
            if (moduleDTO.isRequired()) {
                checkBox.setValue(true);
                checkBox.setReadOnly(true);
            } else {
                checkBox.setValue(moduleDTO.isSelectedByDefault());
            }
        }
    }

    private DescCheckBox buildField(final ModuleBean moduleDTO) {
        DescCheckBox checkBox = new DescCheckBox();
        checkBox.setCaption(moduleDTO.getModuleLabel());
        checkBox.setDescription(moduleDTO.getDescription());
        checkBox.addListener(new Property.ValueChangeListener() {

            public void valueChange(Property.ValueChangeEvent event) {
                Boolean value = (Boolean)event.getProperty().getValue();
                // BooleanUtils maps a null checkbox value to false, so the bean is marked not
                // visible.
                moduleDTO.setVisible(BooleanUtils.toBoolean(value));
                fireEvent(moduleDTO);
            }
        });
        return checkBox;
    }

    private void fireEvent(ModuleBean module) {
        for (ModuleSelectionListener listener : listeners) {
            listener.checkModule(module);
        }
    }

    /**
     * Null listeners are ignored; the same listener added twice stays in the list twice and is
     * notified twice per change.
     */
    public void addListener(ModuleSelectionListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * List.remove drops only the first matching entry.
     */
    public void removeListener(ModuleSelectionListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
}
