/*
 * Contract for recording audit data for a task under an operation name such as the four constants
 * below, plus setting an error message.
 */
package com.melnenix.echos.server.api.core.service.audit;

import com.melnenix.echos.server.api.core.service.task.Task;

public interface ITaskAuditEvent {
    public static String SUBMITTED_OP = "submitted";
    public static String STARTED_OP = "started";
    public static String SUCCEEDED_OP = "succeeded";
    public static String FAILED_OP = "failed";
    public void saveAuditData(String operation, Task task);
    public void setErrorMessage(String message);
}
