/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom;

public class ExtensionTemplateJDomValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExtensionTemplateJDomValidationException(final String msg) {
        super(msg);
    }

}
