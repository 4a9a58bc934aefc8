package com.melnenix.echos.server.api.domain.model.environment;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

/**
 * A key and value of the server's environment settings, in a group and subgroup.
 */
public class Properties extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String group;
    private String subGroup;
    private String key;
    private String value;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getSubGroup() {
        return subGroup;
    }

    public void setSubGroup(String subGroup) {
        this.subGroup = subGroup;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
