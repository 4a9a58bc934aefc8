/*
 * Contract for UI pieces that are each bound to a configuration node. Implementations build and
 * refresh a Vaadin view, report their title, visibility, build state and validity, accept
 * enablement changes, route global validation errors down by an id queue, and contribute help
 * entries.
 */
package com.melnenix.echos.installer.controllers.settings.generic;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.BaseNode;
import com.melnenix.echos.installer.framework.ApplicationException;
import com.melnenix.echos.installer.framework.help.HelpItemImpl;
import com.vaadin.ui.Component;

import java.util.Queue;

public interface Composer {

    Component getView();

    void build();

    void refresh();

    BaseNode getBaseNode();

    boolean isVisible();

    void adjustEditabilityAndVisibility(boolean enabled);

    boolean isBuilt();

    String getTitle();

    String getEnableIfExpressionElementValue();

    void introduceGlobalValidationError(Queue<Integer> idQueue, String msg) throws ApplicationException;

    boolean isValid();
    
    void collectHelp(HelpItemImpl help);
}
