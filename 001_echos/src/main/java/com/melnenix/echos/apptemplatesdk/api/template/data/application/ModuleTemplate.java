package com.melnenix.echos.apptemplatesdk.api.template.data.application;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.BaseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * The template of a module of an application: what it needs and the property screens it shows.
 */
public class ModuleTemplate extends BaseTemplate {

    private Boolean managed;
    private Integer diskSpaceMB;
    private Integer minOccurs;
    private Integer maxOccurs;
    private List<PropertyScreenTemplate> propertyScreens = new ArrayList<PropertyScreenTemplate>();

    public Boolean getManaged() {
        return managed;
    }

    public void setManaged(Boolean managed) {
        this.managed = managed;
    }

    public Integer getDiskSpaceMB() {
        return diskSpaceMB;
    }

    public void setDiskSpaceMB(Integer diskSpaceMB) {
        this.diskSpaceMB = diskSpaceMB;
    }

    public Integer getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(Integer minOccurs) {
        this.minOccurs = minOccurs;
    }

    public Integer getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(Integer maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public List<PropertyScreenTemplate> getPropertyScreens() {
        return propertyScreens;
    }

    public void setPropertyScreen(List<PropertyScreenTemplate> propertyScreens) {
        this.propertyScreens = propertyScreens;
    }
}
