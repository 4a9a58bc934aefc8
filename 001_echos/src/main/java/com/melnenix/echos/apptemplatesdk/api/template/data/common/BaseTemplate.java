package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The name, texts and validators that every part of a template has.
 */
public abstract class BaseTemplate implements Template {

    protected String name;
    private String label;
    private String description;
    private String helpText;
    private List<ValidatorConfiguration> validators = new ArrayList<ValidatorConfiguration>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public List<ValidatorConfiguration> getValidators() {
        return validators;
    }

    public void setValidators(List<ValidatorConfiguration> validators) {
        this.validators = validators;
    }

    public void addValidator(ValidatorConfiguration validator) {
        if (validators == null) {
            validators = new ArrayList<ValidatorConfiguration>();
        }
        validators.add(validator);
    }
}
