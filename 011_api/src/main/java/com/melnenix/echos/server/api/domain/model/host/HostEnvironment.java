package com.melnenix.echos.server.api.domain.model.host;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

import java.util.HashSet;
import java.util.Set;

/**
 * The environment settings of a host, which an appliance can be given.
 */
public class HostEnvironment extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private Set<HostEnvironmentProperty> properties;

    public Set<HostEnvironmentProperty> getProperties() {
        return properties;
    }

    public void setProperties(Set<HostEnvironmentProperty> properties) {
        this.properties = properties;
    }

    public void addProperty(HostEnvironmentProperty property) {
        if (properties == null) {
            properties = new HashSet<HostEnvironmentProperty>();
        }
        properties.add(property);
    }
}
