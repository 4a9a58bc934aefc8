package com.melnenix.echos.installer.controllers.settings.generic;

import java.util.List;

/**
 * Interface for a composer that hosts other composers using 
 * PropertyChangeEvent instances. Alternative to sending events to each child. 
 * Messages come up only.
 *
 */
public interface ParentContainer {
    
    /**
     * register a changeListener for this composer id to be registered at the receiver composer
     * @param dependentOnPropertyName - name of the property the composer depends on
     * @param enabledIfValue - value of that property which enables the composer
     * @param dependentComposer - the composer whose enabling depends on that property
     */
    void registerDependentProperty(String dependentOnPropertyName, String enabledIfValue, Composer dependentComposer);

    /**
     * notification sent by a child to inform parents that a child values changed
     * @param event as the change event
     * @param idPath - the id path of the child composer whose value changed
     */
    void childValueChanged(PropertyChangeEvent event, List<Integer> idPath, boolean parentValid);
}
