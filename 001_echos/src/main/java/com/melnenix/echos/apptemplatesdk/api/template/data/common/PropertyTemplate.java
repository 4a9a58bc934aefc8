package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.UiControlLength;

import java.util.ArrayList;
import java.util.List;

/**
 * The template of one property: its key (the name), texts, default value and the rules of
 * its editing (enabled, optional, secure, read-only, validators, annotations).
 */
public abstract class PropertyTemplate extends BaseTemplate {

    private UiControlLength uiControlLength;
    private String defaultValue;
    private String enableIfExpression;
    private Boolean enabled = Boolean.TRUE;
    private Boolean visibleWhenDisabled = Boolean.FALSE;
    private Boolean allowDeployedPropertyChange = Boolean.FALSE;
    protected Boolean optional = Boolean.FALSE;
    private List<Annotation> annotations = new ArrayList<Annotation>();
    private Boolean secure;
    private Boolean environmentAware = Boolean.FALSE;
    protected Boolean hideInUI = Boolean.FALSE;
    private Boolean readonly = Boolean.FALSE;

    public UiControlLength getUiControlLength() {
        return uiControlLength;
    }

    public void setUiControlLength(UiControlLength uiControlLength) {
        this.uiControlLength = uiControlLength;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getEnableIfExpression() {
        return enableIfExpression;
    }

    public void setEnableIfExpression(String enableIfExpression) {
        this.enableIfExpression = enableIfExpression;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getVisibleWhenDisabled() {
        return visibleWhenDisabled;
    }

    public void setVisibleWhenDisabled(Boolean visibleWhenDisabled) {
        this.visibleWhenDisabled = visibleWhenDisabled;
    }

    public Boolean getAllowDeployedPropertyChange() {
        return allowDeployedPropertyChange;
    }

    public void setAllowDeployedPropertyChange(Boolean allowDeployedPropertyChange) {
        this.allowDeployedPropertyChange = allowDeployedPropertyChange;
    }

    public Boolean getOptional() {
        return optional;
    }

    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    /**
     * @return the annotation of that name, or null
     */
    public Annotation findAnnotation(String name) {
        if (annotations != null && name != null) {
            for (Annotation a : annotations) {
                if (name.equals(a.getName())) {
                    return a;
                }
            }
        }
        return null;
    }

    public Boolean getSecure() {
        return secure;
    }

    public void setSecure(Boolean secure) {
        this.secure = secure;
    }

    public Boolean getEnvironmentAware() {
        return environmentAware;
    }

    public void setEnvironmentAware(Boolean environmentAware) {
        this.environmentAware = environmentAware;
    }

    public Boolean getHideInUI() {
        return hideInUI;
    }

    public void setHideInUI(Boolean hideInUI) {
        this.hideInUI = hideInUI;
    }

    public Boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(Boolean readonly) {
        this.readonly = readonly;
    }
}
