/*
 * String-to-string property bag whose typed getters and setters convert through text, so every
 * value is stored in the map as a String.
 */
package com.melnenix.echos.server.api.core.service.task;

import java.util.HashMap;
import java.util.Map;

public class TaskProperties {

    private Map<String, String> map;

    public TaskProperties() {
        this.map = new HashMap<String, String>();
    }

    /**
     * Uses the given map itself, so later changes made through either reference are seen by both.
     */
    public TaskProperties(Map<String, String> map) {
        this.map = map;
    }

    public String getString(String name) {
        return map.get(name);
    }

    public void setString(String name, String value) {
        map.put(name, value);
    }

    /**
     * Throws NumberFormatException when the name is absent or its text is not a whole number.
     */
    public Integer getInteger(String name) {
        return Integer.valueOf(getString(name));
    }

    /**
     * A null value is stored as the text "null".
     */
    public void setInteger(String name, Integer value) {
        setString(name, String.valueOf(value));
    }

    /**
     * Gives true only for the text "true" in any letter case; an absent name gives false.
     */
    public Boolean getBoolean(String name) {
        return Boolean.valueOf(getString(name));
    }

    public void setBoolean(String name, Boolean value) {
        setString(name, String.valueOf(value));
    }

    public void addAll(TaskProperties properties) {
        map.putAll(properties.getPropertiesMap());
    }

    public Map<String, String> getPropertiesMap() {
        return map;
    }
}
