/*
 * Empty result object returned by a Workflow's call method.
 */
package com.melnenix.echos.server.api.core.service.workflow;

public class WorkflowResult
{

    public WorkflowResult()
    {
    }
}
