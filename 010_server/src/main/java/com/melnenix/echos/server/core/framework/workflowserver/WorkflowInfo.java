package com.melnenix.echos.server.core.framework.workflowserver;

import com.melnenix.echos.server.api.core.service.workflow.WorkflowResult;

import java.util.Date;
import java.util.concurrent.Future;

/**
 * A workflow the workflow server has submitted: its key, its future and when it expires.
 */
class WorkflowInfo
{
  private String key;
  private Future<WorkflowResult> future;
  private Date expirationDate;
  private final Date created = new Date();

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public Future<WorkflowResult> getFuture() {
    return future;
  }

  public void setFuture(Future<WorkflowResult> future) {
    this.future = future;
  }

  public Date getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(Date expirationDate) {
    this.expirationDate = expirationDate;
  }

  public Date getCreated() {
    return created;
  }
}
