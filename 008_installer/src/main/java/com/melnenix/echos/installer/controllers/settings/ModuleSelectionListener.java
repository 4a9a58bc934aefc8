/*
 * Callback through which ModuleSelectionForm passes the bean whose checkbox value changed.
 */
package com.melnenix.echos.installer.controllers.settings;

public interface ModuleSelectionListener {

    void checkModule(ModuleBean moduleDTO);
}
