/*
 * Resolves a public task key back to vCenter task details. findTask splits the key into a VM name
 * and a vCenter task key, finds the VM through VirtualMachineApi, then pages through that VM's
 * task history until the task key matches. It converts the match with the inherited
 * TaskInfoBuilder.
 */
package com.melnenix.echos.virtualization.vmware;

import com.melnenix.echos.virtualization.api.TaskInfo;
import com.melnenix.echos.virtualization.api.VirtualizationApiException;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskFilterSpecByEntity;
import com.vmware.vim25.TaskFilterSpecRecursionOption;
import com.vmware.vim25.mo.TaskHistoryCollector;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.VirtualMachine;

import org.apache.log4j.Logger;

class TaskApi extends BaseApi {
    VirtualMachineApi vmService = null;

    TaskApi(Configuration cfg, ConnectionManager connectionManager) {
        super(cfg, connectionManager);
        // Builds its own VirtualMachineApi over the same connection; setVirtualMachineApi can
        // replace it.
        this.vmService = new VirtualMachineApi(cfg, connectionManager);
    }

    private static final Logger logger = Logger.getLogger(TaskApi.class);

    public void setVirtualMachineApi(VirtualMachineApi vmService) {
        this.vmService = vmService;
    }

    public TaskInfo findTask(String taskKey) {

        TaskManager taskManager = getConnection().getTaskManager();

        TaskKey key = new TaskKey(taskKey);

        TaskFilterSpec tfs = new TaskFilterSpec();
        TaskFilterSpecByEntity entFilter = new TaskFilterSpecByEntity();

        VirtualMachine vm = vmService.findVM(key.getVmName());
        entFilter.setEntity(vm.getMOR());
        // Recursion "all" takes in tasks on the VM entity and on any entities beneath it.
        entFilter.setRecursion(TaskFilterSpecRecursionOption.all);
        tfs.setEntity(entFilter);

        TaskInfo taskInfo = null;

        TaskHistoryCollector thc = null;
        try {
            thc = taskManager.createCollectorForTasks(tfs);
            // Reads pages of up to 100 tasks and stops on a match or on a null or empty page; with
            // no match, null is returned. The inner break leaves only the for loop, and the while
            // test then ends because taskInfo is set.
            while (taskInfo == null) {
                com.vmware.vim25.TaskInfo[] tasks = thc.readNextTasks(100);
                if (tasks == null || tasks.length == 0) {
                    break;
                }
                for (com.vmware.vim25.TaskInfo viTask : tasks) {
                    if (key.getViTaskKey().equals(viTask.getKey())) {
                        taskInfo = getTaskInfoBuilder().createTaskInfo(key.getVmName(), viTask);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new VirtualizationApiException(e);
        } finally {
            // The collector is destroyed on every path. A failure here is only logged, so it
            // cannot replace the result or the original exception.
            if (thc != null) {
                try {
                    thc.destroyCollector();
                } catch (Exception logOnly) {
                    logger.info("Failed to destroy TaskHistoryCollector:", logOnly);
                }
            }
        }

        return taskInfo;
    }
}
