package com.melnenix.echos.server.api.domain.model.environment;

/**
 * Pairs a group with an optional sub group; both stay null until set.
 */
public class PropertyGroup {
    private String group;
    private String subGroup;
    
    /**
     * @param group the group to set
     */
    public void setGroup(String group) {
        this.group = group;
    }
    
    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }
    
    /**
     * @param subGroup the subGroup to set
     */
    public void setSubGroup(String subGroup) {
        this.subGroup = subGroup;
    }
    
    /**
     * @return the subGroup
     */
    public String getSubGroup() {
        return subGroup;
    }
    
}
