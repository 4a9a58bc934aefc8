package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import java.util.List;

/**
 * A part of a template that has a name, a label and validators.
 */
public interface Template {

    String getName();

    String getLabel();

    List<ValidatorConfiguration> getValidators();
}
