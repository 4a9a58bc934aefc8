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
     * @param receiverComposerPath - slash separated id1/id2..../idN path of first children acceptable composers at the path
     * @param listenerComposerPath - slash separated id1/id2..../idN path of the composer id to inform about change
     * @param composer - any composer instance capable to receive event
     */
    void registerDependentProperty(String receiverComposerPath, String listenerComposerPath, Composer composer);

    /**
     * notification sent by a child to inform parents that a child values changed
     * @param event as the change event
     * @param composerId - the id path of the child composer whose value changed
     */
    void childValueChanged(PropertyChangeEvent event, List<Integer> composerId, boolean b);
}
