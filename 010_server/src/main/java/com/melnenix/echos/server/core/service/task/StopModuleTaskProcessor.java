/*
 * Supplies the stop-specific values that ModuleTaskProcessor asks its subclasses for: the command
 * word, the runtime state to record on success, the state to record on error, and whether remote
 * disk space is allocated.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;

/**
 * The Class StopModuleTaskProcessor implements stop module task processor.
 */
public class StopModuleTaskProcessor extends ModuleTaskProcessor {

    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#getCommandType()
     */
    @Override
    protected String getCommandType() {
        // The command word for this task; the start processor returns "start" here.
        return "stop";
    }

    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#onTaskSuccess()
     */
    @Override
    protected void onTaskSuccess() {
        // After a successful stop, the module is recorded as INSTALLED.
        updateModuleRuntimeStatus(ModuleRuntimeState.INSTALLED);
    }
    
    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#getErrorState()
     */
    @Override
    protected ModuleRuntimeState getErrorState() {
        // A failed stop is reported as ERROR_STOP, not as ERROR_START.
        return ModuleRuntimeState.ERROR_STOP;
    }

    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#allocatesDiskSpaceOnRemoteHost()
     */
    @Override
    protected boolean allocatesDiskSpaceOnRemoteHost() {
        // Stopping a module is declared not to allocate disk space on the remote host.
        return false;
    }
}
