package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Decides whether a task may start, given the state of the other tasks in its group and partition.
 */
public class GroupTaskEvaluator {

    private static final Logger logger = LoggerFactory.getLogger(GroupTaskEvaluator.class);
    

    private TaskService taskService;
    private TaskController taskController;

    /**
     * Determines if the given task can be run within the "context" of its task group. <br><br>
     * 
     * Logic of this method is as follows:<br>
     * * a task in RUNNING or WAITING state can run.<br>
     * * a task in SUBMITTED state cannot run while not all tasks of its group exist yet.<br>
     * * if its partition still has unfinished tasks with a lower concurrentId, it cannot run.<br>
     * * if its group sequence number is greater than that of an in-progress task or of another submitted task in the same partition, it cannot run.<br>
     * * any other state is unexpected.<br>
     * 
     * @param task Task that needs to be evaluated (for run) within the "context" of the task group.
     * @return true if the task can be run, false otherwise.
     * @throws GroupContainsFailedOrCancelledTaskException When a task from the same task group has already been failed or cancelled.
     */
    public boolean canRun(Task task) throws GroupContainsFailedOrCancelledTaskException {
        boolean canRun = true;

        Integer groupId = task.getTaskGroupId();
        // Only grouped tasks may be passed here. A null id, size or sequence number makes Assert
        // throw IllegalArgumentException.
        Assert.notNull(groupId);
        Assert.notNull(task.getTaskGroupSize());
        Assert.notNull(task.getTaskGroupSeqNum());

        // Tasks already RUNNING or WAITING are not rechecked, so a failed group member does not
        // block them here.
        if (task.getTaskStatus() == TaskStatus.RUNNING) {
            canRun = true;
        } else if (task.getTaskStatus() == TaskStatus.WAITING) {
            canRun = true;
        } else if (task.getTaskStatus() == TaskStatus.SUBMITTED) {
            List<Task> taskGroup = taskService.findByGroupId(task.getTaskGroupId());

            // The stored group includes this task. Example: a group size of 5 with only 3 stored
            // tasks means the group is still being submitted, so the task must wait.
            if (task.getTaskGroupSize() > taskGroup.size()) {
                canRun = false;
            }

            // This runs even for an incomplete group, so a failed or cancelled member throws
            // before false can be returned.
            assertNoFailedOrCancelledTasks(taskGroup, task);

            if (canRun) {
                canRun = canRunPartition(taskGroup, task);
            }

            // Example in one partition: a task with seq 1 is RUNNING and this task has seq 3, so
            // this task may not run. With seq 2 against a SUBMITTED task with seq 1, it may not
            // run either. Equal sequence numbers never block.
            if (canRun) {
                // from all RUNNING, WAITING tasks within the same partition, take the first one found.
                // If our current task's sequence number is > than its sequence number - do NOT run
                Integer inProgressTaskGroupSeqNum = findGroupSeqNumForInProgressTasks(taskGroup, task);
                // from all SUBMITTED tasks within the same partition, get one that has the lowest group sequence number (minSubmittedTaskGroupSeqNum).
                // If our current task's number > minSubmittedTaskGroupSeqNum - do not run
                Integer minSubmittedTaskGroupSeqNum = findMinGroupSeqNumForSubmittedTasks(taskGroup, task);

                logger.debug("taskSeqNum: " + task.getTaskGroupSeqNum() + ", inProgressTaskGroupSeqNum: " + inProgressTaskGroupSeqNum + ", minSubmittedTaskGroupSeqNum: "
                        + minSubmittedTaskGroupSeqNum);
                Integer seqNum = task.getTaskGroupSeqNum();
                // Only the first in-progress task found in list order is compared, not the lowest
                // or the highest.
                if (inProgressTaskGroupSeqNum != null) {
                    if (seqNum > inProgressTaskGroupSeqNum)
                        canRun = false;
                }

                if (minSubmittedTaskGroupSeqNum != null) {
                    if (seqNum > minSubmittedTaskGroupSeqNum)
                        canRun = false;
                }
            }
        }
        else {
            // Any other status, such as COMPLETE, is rejected with an exception.
            throw new RuntimeException ("Unexpected task status: " + task.getTaskStatus());
        }

        logger.debug ("taskGroupSeqNum: " + task.getTaskGroupSeqNum() + " canRun=" + canRun );
        return canRun;
    }


    private void assertNoFailedOrCancelledTasks(List<Task> tasks, Task task) {
        for (Task t : tasks) {
            
            // The task's own state is skipped, so only other members can block the group.
            if (t.getTaskId().equals (task.getTaskId()))
                continue; // skip self

            if (TaskStatus.COMPLETE == t.getTaskStatus()) {
                if (Result.CANCEL == t.getResult() || Result.ERROR == t.getResult()) {
                    throw new GroupContainsFailedOrCancelledTaskException("Cannot execute any more tasks from group. Task group: " + t.getTaskGroupId() + " contains task: "
                            + t.getTaskId() + "," + t.getName() + " completed as " + t.getResult());
                }
            }
        }
    }

    private Integer findMinGroupSeqNumForSubmittedTasks(List<Task> tasks, Task task) {
        Integer minSubmittedTaskGroupSeqNum = null;
        Integer taskPartitionId = task.getTaskPartitionId();
        for (Task t : tasks) {
            if (t.getTaskId().equals (task.getTaskId()))
                continue; // skip self
            
            // With a null partition, every other task in the group is compared; otherwise only
            // tasks of the same partition are. The same rule applies to in-progress tasks.
            if (taskPartitionId != null  && !taskPartitionId.equals(t.getTaskPartitionId()))
                continue;

            TaskStatus status = t.getTaskStatus();
            if (status == TaskStatus.SUBMITTED) {
                Integer seqNum = t.getTaskGroupSeqNum();
                if (minSubmittedTaskGroupSeqNum == null) {
                    minSubmittedTaskGroupSeqNum = seqNum;
                } else {
                    // Every other submitted task in scope needs a sequence number, because a null
                    // value makes Math.min throw NullPointerException.
                    minSubmittedTaskGroupSeqNum = Math.min(minSubmittedTaskGroupSeqNum, seqNum);
                }
            }
        }
        return minSubmittedTaskGroupSeqNum;
    }

    /**
     * Returns true if this task can be run within its partition.
     */
    private boolean canRunPartition(List<Task> tasks, Task task) {
        Integer myConcurrentId = task.getConcurrentId();
        Integer myPartition = task.getTaskPartitionId();
        
        if (myPartition==null) {
            return true; // if we have no partition, by definition we can run this task
        }
        if (myConcurrentId==null) {
            // Tasks in a partition are ordered by concurrentId, so a partitioned task must have
            // one.
            throw new NullPointerException ("Must specify concurrent id when using partitions!");
        }
        
        // The whole group is scanned, including other partitions. Another task with a null
        // concurrentId counts as lowest, and the task itself never blocks because its id is not
        // greater than itself. Example: with mine at 3, a COMPLETE task at 1 and a RUNNING task at
        // 2, the result is false. A RUNNING task at 3 does not block.
        for (Task t : tasks) {
            Integer otherConcurrentId = t.getConcurrentId();
            otherConcurrentId = otherConcurrentId == null ? Integer.MIN_VALUE : otherConcurrentId;
            if (myConcurrentId > otherConcurrentId) {
                if (t.getTaskStatus() != TaskStatus.COMPLETE)
                    return false;
            }
        }
        return true; // all tasks with lower concurrentIds are COMPLETE => we can run this task
    }

    private Integer findGroupSeqNumForInProgressTasks(List<Task> tasks, Task task) {
        Integer inProgressTaskGroupSeqNum = null;
        Integer taskPartitionId = task.getTaskPartitionId();
        
        for (Task t : tasks) {
            if (t.getTaskId().equals (task.getTaskId())) // skip self
                continue;
            
            if (taskPartitionId != null && !taskPartitionId.equals(t.getTaskPartitionId()))
                continue;
            
            TaskStatus status = t.getTaskStatus();

            if (status == TaskStatus.RUNNING || status == TaskStatus.WAITING) {
                inProgressTaskGroupSeqNum = t.getTaskGroupSeqNum();
                break;
            }
        }
        return inProgressTaskGroupSeqNum;
    }

    public TaskService getTaskService() {
        return taskService;
    }

    public void setTaskService(TaskService taskService) {
        this.taskService = taskService;
    }

    public TaskController getTaskController() {
        return taskController;
    }

    public void setTaskController(TaskController taskController) {
        this.taskController = taskController;
    }
}
