package com.melnenix.echos.apptemplatesdk.api.validation;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.plugin.TemplatePlugin;

/**
 * An interface that can be implemented to allow user-definable validation of bean values.
 */
public interface Validator extends TemplatePlugin {

    String getName();

    /**
     * Whether validate() accepts targets of the given class.
     */
    boolean supports(Class<?> beanClass);

    /**
     * Failures are added to errors; nothing is thrown for a failed check.
     */
    void validate(Object target, ValidationMessages errors);

    boolean isUiValidator();

    void setAttachmentProvider( AttachmentProvider attProvider );

}
