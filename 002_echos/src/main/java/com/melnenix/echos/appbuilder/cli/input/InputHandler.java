/*
 * Contract for per-type property prompts: ask and validate a value, supply its default, and say
 * whether one instance may be reused.
 */
package com.melnenix.echos.appbuilder.cli.input;

import com.melnenix.echos.appbuilder.ValidationException;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;

public interface InputHandler {
    public String prompt(Property prop) throws ValidationException;
    public String getDefaultValue(Property prop);
    public boolean isCacheable();
}
