/*
 * Carries one property change: the property's id and name, its new value and whether that value is
 * valid; fields are set once in the constructor and only read through getters.
 */
package com.melnenix.echos.installer.controllers.settings.generic;

import java.io.Serializable;

public class PropertyChangeEvent implements Serializable {

    private Integer id; 
    private String name;
    private Object value;
    private boolean valid;
    
    public PropertyChangeEvent(Integer id, String name, Object newValue, boolean valid) {
        this.id=id;
        this.name = name;
        this.value = newValue;
        this.valid = valid;
    }

    public Integer getId()
    {
        return id;
    }
    public String getName() {
        return name;
    }
    
    public Object getValue() {
        return value;
    }
    
    public boolean isValid() {
        return valid;
    }
    
}
