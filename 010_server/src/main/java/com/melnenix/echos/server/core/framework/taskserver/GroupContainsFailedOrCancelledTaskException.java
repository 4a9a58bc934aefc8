/*
 * Unchecked, message-only exception thrown when a task group holds a failed or cancelled task.
 */
package com.melnenix.echos.server.core.framework.taskserver;

public class GroupContainsFailedOrCancelledTaskException extends RuntimeException {

    public GroupContainsFailedOrCancelledTaskException (String msg) {
        super (msg);
    }
}
