/*
 * Carries the modules to stop, a user context, and a parallel-execution flag that defaults to
 * true.
 */
package com.melnenix.echos.server.api.domain.service.command.type;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.service.command.Command;

import java.util.Collection;
import java.util.HashSet;

public class StopModulesCmd extends Command {

    private Collection<Module> toStop;
    private UserContext uc;
    private boolean executeInParallel = true;
    
    public StopModulesCmd() {
    }

    /**
     * Null until setToStop is called, and returns the internal set itself, not a copy.
     */
    public Collection<Module> getToStop() {
        return toStop;
    }

    /**
     * Required value.
     * @param toStop Collection of modules to stop.
     */
    public void setToStop(Collection<Module> toStop) {
        // Copies into a new HashSet, so duplicate modules collapse by equals and later changes to
        // the caller's collection have no effect; a null argument throws NullPointerException from
        // addAll.
        this.toStop = new HashSet<Module>();
        this.toStop.addAll(toStop);
    }

    public UserContext getUc() {
        return uc;
    }

    public void setUserContext(UserContext uc) {
        this.uc = uc;
    }
    
    public void setExecuteInParallel (boolean executeInParallel) {
        this.executeInParallel = executeInParallel;
    }
    
    public boolean isExecuteInParallel () {
        return executeInParallel;
    }

}
