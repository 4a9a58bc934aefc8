package com.melnenix.echos.server.api.domain.model.host;

import java.io.Serializable;

/**
 * A virtual machine template that hosts are cloned from, with the customization specification applied to the clone.
 */
public class VMTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String templateName;
    private String customizationSpecName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getCustomizationSpecName() {
        return customizationSpecName;
    }

    public void setCustomizationSpecName(String customizationSpecName) {
        this.customizationSpecName = customizationSpecName;
    }
}
