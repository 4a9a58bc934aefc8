/*
 * Lifecycle states of a task, with a lookup from the stored name text.
 */
package com.melnenix.echos.server.api.core.service.task;

public enum TaskStatus {
    SUBMITTED, RUNNING, WAITING, COMPLETE;

    @Override
    public String toString() {
        return super.name();
    }

    /**
     * Matches the exact, case-sensitive constant name; unknown or null text returns null instead
     * of throwing as valueOf would.
     */
    public static TaskStatus getTaskStatusEnum(String taskStatusStr) {
        for (TaskStatus taskStatusEnum : TaskStatus.values()) {
            if (taskStatusEnum.toString().equals(taskStatusStr)) {
                return taskStatusEnum;
            }
        }
        return null;
    }
}
