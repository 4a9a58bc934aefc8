/*
 * Checked exception that holds a list of validation error messages, built from either one message
 * or a caller's list.
 */
package com.melnenix.echos.appbuilder;

import java.util.Collections;
import java.util.List;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;
    private final List<String> errors;

    public ValidationException(String msg) {
        errors = Collections.singletonList(msg);
    }

    /**
     * The list is kept by reference, not copied.
     */
    public ValidationException(List<String> msgs) {
        errors = msgs;
    }

    public List<String> getValidationErrors() {
        return errors;
    }
}
