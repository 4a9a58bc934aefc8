/*
 * A named, keyed unit of work that runs as a Callable returning a WorkflowResult; this is the type
 * WorkflowService.submit accepts.
 */
package com.melnenix.echos.server.api.core.service.workflow;

import java.util.concurrent.Callable;

public interface Workflow extends Callable<WorkflowResult>
{
    public final static String WORKFLOW_SUCCESSFUL = "SUCCESSFULL";

    public final static String WORKFLOW_FAILED = "FAILED";

    public String getKey();
    
    public String getWorflowName();
}
