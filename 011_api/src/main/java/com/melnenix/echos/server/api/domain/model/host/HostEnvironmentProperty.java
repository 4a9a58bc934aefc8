package com.melnenix.echos.server.api.domain.model.host;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

/**
 * A setting of a host's environment.
 */
public class HostEnvironmentProperty extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
