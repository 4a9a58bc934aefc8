/*
 * Holds a multiple-choice property whose default value is the selected option values joined by a
 * comma. setOptions rejects any option value that contains the delimiter and stores the joined
 * string as the default. getDefaultValue rebuilds the string from the current options on every
 * call.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import java.util.List;

import org.springframework.util.StringUtils;

/**
 * This is a list data corresponding to UI multiple check selections.
 */
public class OptionPropertyTemplate extends PropertyTemplate {
    private static final String DEFAULT_DELIMITER = ",";
    private Boolean exclusive;
    private Boolean showSelectedValue;
    // hold individual selections
    private List<Option> options;
    // separates the selected values in the joined value string
    private String valueDelimiter = DEFAULT_DELIMITER;
    private PluginConfiguration optionsProviderConfig;


    /**
     * @return the optionsProviderConfig
     */
    public PluginConfiguration getOptionsProviderConfig() {
        return optionsProviderConfig;
    }

    /**
     * @param optionsProviderConfig the optionsProviderConfig to set
     */
    public void setOptionsProviderConfig(PluginConfiguration optionsProviderConfig) {
        this.optionsProviderConfig = optionsProviderConfig;
    }
    
    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options =  options;
        checkOptionValues(options);
        this.setDefaultValue(toValue(options));
    }

    private void checkOptionValues(List<Option> options) {
        for (Option o : options) {
            assertValueDoesNotContainDelimiter(o.getValue());
        }
    }

    private void assertValueDoesNotContainDelimiter(String value) {
        // A value holding the delimiter would make one option look like two in the joined string;
        // for example, a single value "a,b" would match options "a" and "b".
        if (value.contains(this.valueDelimiter)) {
            throw new RuntimeException("Illegal option value. " + this.valueDelimiter + " is not allowed as part of option");
        }
    }

    public String toValue(List<Option> options) {
        List<String> values = Option.collectSelectedValues(options);
        // Joins whatever Option.collectSelectedValues returns: selected values x and y give "x,y",
        // and no selected values give an empty string.
        return StringUtils.collectionToDelimitedString(values, this.valueDelimiter);
    }

    public Boolean getShowSelectedValue() {
        return showSelectedValue;
    }

    public void setShowSelectedValue(Boolean showSelectedValue) {
        this.showSelectedValue = showSelectedValue;
    }

    public Boolean getExclusive() {
        return exclusive;
    }

    public void setExclusive(Boolean exclusive) {
        this.exclusive = exclusive;
    }

    public String getDefaultValue() {
        // The stored default from setDefaultValue is ignored here, so the result always follows
        // the options list.
        return this.toValue(this.options);
    }

}
