/*
 * TaskRule whose evaluate accepts every task without looking at it.
 */
package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.Task;

public class AlwaysTrueTaskRule implements TaskRule {

    public AlwaysTrueTaskRule () {

    }

    /**
     * Always returns true.
     */
    public boolean evaluate(Task task) {
        return true;
    }
}
