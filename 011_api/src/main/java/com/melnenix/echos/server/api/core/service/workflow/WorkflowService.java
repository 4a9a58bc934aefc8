package com.melnenix.echos.server.api.core.service.workflow;

/**
 * submit returns nothing; progress is read later through getState by key.
 */
public interface WorkflowService
{
    /**
     * Submits a workflow for execution.
     * @param w  The workflow to execute.
     */
    public void submit( Workflow w );

    //Returns the state of the workflow registered under the given key.
    public WorkflowState getState( String WorkflowKey );
}
