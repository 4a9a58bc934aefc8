package com.melnenix.echos.apptemplatesdk.api.validation;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;

/**
 * A validator that an agent runs by itself, on its host: created by class name, given its
 * settings through String setters, then asked to validate.
 */
public interface BeanValidator {

    /**
     * @return the messages of the failed checks, or null when all passed
     */
    ValidationMessages validate();
}
