package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import java.util.List;

/**
 * A property whose value is chosen from a list, given by the template or by an options
 * provider, and possibly typed in.
 */
public class SelectListPropertyTemplate extends PropertyTemplate {

    private Integer minLength;
    private Integer maxLength;
    private String pattern;
    private List<SelectOption> options;
    private PluginConfiguration optionsProviderConfig;
    private Boolean allowCustomValues = Boolean.FALSE;
    private Boolean showSelectedValue = Boolean.FALSE;

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public List<SelectOption> getOptions() {
        return options;
    }

    public void setOptions(List<SelectOption> options) {
        this.options = options;
    }

    public PluginConfiguration getOptionsProviderConfig() {
        return optionsProviderConfig;
    }

    public void setOptionsProviderConfig(PluginConfiguration optionsProviderConfig) {
        this.optionsProviderConfig = optionsProviderConfig;
    }

    public Boolean getAllowCustomValues() {
        return allowCustomValues;
    }

    public void setAllowCustomValues(Boolean allowCustomValues) {
        this.allowCustomValues = allowCustomValues;
    }

    public Boolean getShowSelectedValue() {
        return showSelectedValue;
    }

    public void setShowSelectedValue(Boolean showSelectedValue) {
        this.showSelectedValue = showSelectedValue;
    }
}
