package com.melnenix.echos.server.api.core.service.workflow;

import java.util.Date;

/**
 * What the workflow server tells about a submitted workflow: whether it is done or cancelled,
 * when it was created and expires, and its result once it has one.
 */
public class WorkflowState
{
    private String key;
    private boolean done;
    private boolean cancelled;
    private Date expirationDate;
    private Date workflowCreated;
    private WorkflowResult result;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Date getWorkflowCreated() {
        return workflowCreated;
    }

    public void setWorkflowCreated(Date workflowCreated) {
        this.workflowCreated = workflowCreated;
    }

    public WorkflowResult getResult() {
        return result;
    }

    public void setResult(WorkflowResult result) {
        this.result = result;
    }
}
