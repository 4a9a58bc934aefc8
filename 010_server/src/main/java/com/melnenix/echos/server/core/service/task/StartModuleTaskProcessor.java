/*
 * Supplies the start-specific values that ModuleTaskProcessor asks its subclasses for: the command
 * word, the runtime state to record on success, the state to record on error, and whether remote
 * disk space is allocated.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;

/**
 * The Class StartModuleTaskProcessor implements start module task processor.
 */
public class StartModuleTaskProcessor extends ModuleTaskProcessor {

    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#getCommandType()
     */
    @Override
    protected String getCommandType() {
        // The command word for this task; the stop processor returns "stop" here.
        return "start";
    }

    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#onTaskSuccess()
     */
    @Override
    protected void onTaskSuccess() {
        // After a successful start, the module is recorded as RUNNING.
        updateModuleRuntimeStatus(ModuleRuntimeState.RUNNING);
    }
    
    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#getErrorState()
     */
    @Override
    protected ModuleRuntimeState getErrorState() {
        // A failed start is reported as ERROR_START, not as ERROR_STOP.
        return ModuleRuntimeState.ERROR_START;
    }
    
    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#allocatesDiskSpaceOnRemoteHost()
     */
    @Override
    protected boolean allocatesDiskSpaceOnRemoteHost() {
        // Starting a module is declared not to allocate disk space on the remote host.
        return false;
    }
}
