/*
 * Turns one property group into a Vaadin form. build() first collects the group's UI validators,
 * then picks a field composer for each property by its template type, builds it as a child and
 * adds its field to the form under the property id. isValid() checks the children through the
 * superclass, and only if they pass does it run the group validators, showing the first message as
 * an error on the form. getView() returns a disclosure panel around the form for collapsible
 * groups and the bare form otherwise, so it gives the final view only after build().
 */
package com.melnenix.echos.installer.controllers.settings.generic;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyGroup;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.BooleanPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DatePropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DecimalPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.IntegerPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.OptionPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectListPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TextPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ValidatorConfiguration;
import com.melnenix.echos.apptemplatesdk.api.validation.Validator;
import com.melnenix.echos.apptemplatesdk.api.validation.ValidatorFactory;
import com.melnenix.echos.installer.controllers.settings.generic.prop.AttachmentPropertyComposer;
import com.melnenix.echos.installer.controllers.settings.generic.prop.BooleanPropertyComposer;
import com.melnenix.echos.installer.controllers.settings.generic.prop.DatePropertyComposer;
import com.melnenix.echos.installer.controllers.settings.generic.prop.DecimalPropertyComposer;
import com.melnenix.echos.installer.controllers.settings.generic.prop.ExtensionPackagePropertyComposer;
import com.melnenix.echos.installer.controllers.settings.generic.prop.IntegerPropertyComposer;
import com.melnenix.echos.installer.controllers.settings.generic.prop.OptionPropertyComposer;
import com.melnenix.echos.installer.controllers.settings.generic.prop.PropertyComposer;
import com.melnenix.echos.installer.controllers.settings.generic.prop.SelectListPropertyComposer;
import com.melnenix.echos.installer.controllers.settings.generic.prop.TextPropertyComposer;
import com.melnenix.echos.installer.ui.DisclosurePanel;
import com.vaadin.terminal.Sizeable;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;

public class GroupComposer extends ContainerComposer {

    /**
     * Created in the constructor and filled with child fields in build(); for collapsible groups
     * it becomes the content of disclosurePanel.
     */
    private Form form;
    private DisclosurePanel disclosurePanel;
    /**
     * Filled by build() with only those configured validators that are UI validators and support
     * PropertyGroup; empty until then.
     */
    private List<Validator> validators = new ArrayList<Validator>();
    private static final Logger LOG = Logger.getLogger(GroupComposer.class);

    public GroupComposer() {
        this.form = new Form();
        form.setWidth(100, Sizeable.UNITS_PERCENTAGE);
        // Write-through and immediate mode push each field edit to its data source at once, while
        // setInvalidCommitted(false) keeps values that fail validation from being committed.
        form.setWriteThrough(true);
        form.setImmediate(true);
        form.setInvalidCommitted(false);
        form.setValidationVisible(true);
    }

    @Override
    public AbstractComponent getView() {
        if (disclosurePanel != null) {
            return disclosurePanel;
        } else {
            return form;
        }
    }

    @Override
    public boolean isValid() {
        // Clears the previous group error first, so a stale message does not stay on the form once
        // the group passes or a child fails.
        form.setComponentError(null);
        // Group validators run only when every child is valid; a child failure returns false
        // without touching the form error.
        boolean isValid = super.isValid();
        if (isValid) {
            PropertyGroup group = (PropertyGroup) getBaseNode();
            ValidationMessages errors = new ValidationMessages();
            for (Validator v : validators) {
                v.validate(group, errors);
                // The same ValidationMessages object collects output from every validator, so the
                // check runs after each one, and the loop stops at the first validator that
                // reports anything, showing only its first message.
                isValid = errors.getMessages() == null || errors.getMessageCount() == 0;
                if (!isValid) {
                    form.setComponentError(new UserError(errors.getMessages().get(0).getMessage()));
                    break;
                }
            }
        }
        return isValid;
    }

    @Override
    public void build() {
        super.build();
        PropertyGroup propertyGroup = (PropertyGroup) getBaseNode();
        // Each configuration names an implementation class; a class that cannot be found is logged
        // and skipped, while any other construction failure aborts the whole build as a
        // RuntimeException.
        List<ValidatorConfiguration> validatorConfigs = propertyGroup.getTemplate().getValidators();
        ValidatorFactory vf = new ValidatorFactory();
        for (ValidatorConfiguration config : validatorConfigs) {
            String className = config.getImplClass();
            try {
                Validator v = vf.getValidator(className, config.getProperties());
                // Validators that are not UI validators or do not support PropertyGroup are
                // dropped without a log entry.
                if (v.isUiValidator() && v.supports(PropertyGroup.class)) {
                    validators.add(v);
                }
            } catch (ClassNotFoundException e) {
                LOG.warn("Could not find validator class [" + className + "].  Skipping.");
            } catch (Exception e) {
                throw new RuntimeException("Error constructing validator.", e);
            }
        }

        form.setCaption(propertyGroup.getLabel());
        form.setDescription(propertyGroup.getDescription());

        List<Property> properties = propertyGroup.getProperties();
        boolean hasVisibleComposer = false;
        for (Property property : properties) {
            PropertyTemplate t = property.getPropertyTemplate();
            // A property without a template stops the build with an exception naming the property.
            if (t == null) {
                throw new NullPointerException("Property is not initialized properly - template is null. Property: "
                        + property.getName());
            }
            PropertyComposer childComposer = null;
            // Each template type maps to one composer class; a new template type needs its own
            // branch here, or build() throws on the unexpected type.
            if (t instanceof TextPropertyTemplate) {
            	childComposer = new TextPropertyComposer();
            } else if (t instanceof IntegerPropertyTemplate) {
            	childComposer = new IntegerPropertyComposer();
            }else if (t instanceof BooleanPropertyTemplate) {
            	childComposer = new BooleanPropertyComposer();
            }else if (t instanceof SelectListPropertyTemplate) {
            	childComposer = new SelectListPropertyComposer();
            }else if (t instanceof AttachmentPropertyTemplate) {
            	childComposer = new AttachmentPropertyComposer();
            }else if (t instanceof DecimalPropertyTemplate) {
                childComposer = new DecimalPropertyComposer();
            }else if (t instanceof DatePropertyTemplate) {
                childComposer = new DatePropertyComposer();
            }else if (t instanceof OptionPropertyTemplate) {
                childComposer = new OptionPropertyComposer();
            }else if (t instanceof ExtensionPackagePropertyTemplate) {
                childComposer = new ExtensionPackagePropertyComposer();
            }
            else {            	
                throw new RuntimeException("Unexpected template type: " + t.getClass().getName());
            }

            
            // The child must be built before its view is read, because each composer creates its
            // field inside build() and getView() would return null before that.
            buildChild(property, childComposer);
            
            form.addField(property.getId(), childComposer.getView());
            
            if(childComposer instanceof TextPropertyComposer && ((TextPropertyComposer)childComposer).getView2()!=null)
            {
            	Field secondView=((TextPropertyComposer)childComposer).getView2();
            	// The optional second text field gets a key of Integer.MAX_VALUE minus the
            	// property id, for example id 5 gives 2147483642, which keeps it apart from the
            	// small ids of ordinary fields.
            	form.addField(Integer.MAX_VALUE-property.getId(), secondView);
            }
            // The group stays visible if any child is visible; with no properties or only
            // invisible children it hides itself.
            hasVisibleComposer = hasVisibleComposer || childComposer.isVisible();
        }
        if (!hasVisibleComposer) {
            this.setVisible(false);
        }
        
        // isCollapsible() may return a null Boolean, which BooleanUtils.toBoolean treats as false.
        if (BooleanUtils.toBoolean(propertyGroup.isCollapsible())) {
            // open the disclosure initially if any subpanels are invalid
            boolean openDisclosure = !isSubComposersValid();
            disclosurePanel = new DisclosurePanel("Advanced Properties", openDisclosure);
            // From here on getView() returns the panel instead of the form.
            disclosurePanel.setContent(form);
        }
    }
}
