/*
 * Converts a vCenter task record into the API's TaskInfo, building the public key from the VM name
 * and the vCenter task key.
 */
package com.melnenix.echos.virtualization.vmware;

import com.melnenix.echos.virtualization.api.TaskInfo;
import com.vmware.vim25.LocalizableMessage;

import java.util.Calendar;
import java.util.Date;

class TaskInfoBuilder {

    public TaskInfo createTaskInfo(String vmName,
            com.vmware.vim25.TaskInfo viTaskInfo) {
        TaskInfo taskInfo = new TaskInfo();

        TaskKey taskKey = new TaskKey();
        taskKey.setVmName(vmName);
        taskKey.setViTaskKey(viTaskInfo.getKey());

        // For vmName "web01" and vCenter key "task-42", the key is "web01:task-42".
        taskInfo.setKey(taskKey.getTaskKey());
        taskInfo.setName(viTaskInfo.getName());
        // State is the name of the vim enum constant; the description is set only when the task
        // has one.
        taskInfo.setState(viTaskInfo.getState().name());

        LocalizableMessage lm = viTaskInfo.getDescription();
        if (lm != null) {
            taskInfo.setDescription(lm.getMessage());
        }
        taskInfo.setCompleteTime(toDate(viTaskInfo.getCompleteTime()));
        taskInfo.setQueueTime(toDate(viTaskInfo.getQueueTime()));
        taskInfo.setStartTime(toDate(viTaskInfo.getStartTime()));
        return taskInfo;
    }

    /**
     * Unset calendars map to null dates instead of throwing.
     */
    private static Date toDate(Calendar c) {
        return c != null ? c.getTime() : null;
    }
}
