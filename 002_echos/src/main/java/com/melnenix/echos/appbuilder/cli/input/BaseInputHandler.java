/*
 * Shared base for property input handlers: holds the ConsoleUI, computes the default offered at
 * the prompt, and marks handlers reusable.
 */
package com.melnenix.echos.appbuilder.cli.input;

import com.melnenix.echos.appbuilder.cli.ConsoleUI;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.expression.ExpressionUtils;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;

public abstract class BaseInputHandler implements InputHandler {

    protected ConsoleUI cUI;

    protected BaseInputHandler(ConsoleUI cUI) {
        this.cUI = cUI;
    }

    /**
     * The property's current value wins; otherwise the template default is used unless it is an
     * expression, which gives no default. For a required property an empty default becomes null so
     * an empty answer is refused.
     */
    @Override
    public String getDefaultValue(Property prop) {
        PropertyTemplate pt = prop.getPropertyTemplate();
        String defaultValue = prop.getValue();
        if(defaultValue == null) {
            defaultValue = pt.getDefaultValue();
            if(ExpressionUtils.isExpression(defaultValue)) {
                defaultValue = null;
            }
        }
        if(!pt.getOptional() && "".equals(defaultValue)) {
            defaultValue = null;
        }

        return defaultValue;
    }

    @Override
    public boolean isCacheable()
    {
        return true; // Most implementations are stateless.
    }

}
