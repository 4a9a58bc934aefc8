/*
 * Implements the task service by handing almost every call straight to a TaskController, which
 * must be set through setTaskController before any other method is used. The only logic of its own
 * is in submitTask, which copies a TaskRequest into a new Task. It resolves the task type through
 * the controller, stamps a random GUID and asks the controller to create the task. Lookups, paged
 * searches, deletions and group-id generation pass their arguments and results through unchanged.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.core.framework.query.PageableResult;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskRequest;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.task.TaskType;
import com.melnenix.echos.server.core.framework.taskserver.TaskController;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class TaskServiceImpl
  implements TaskService
{

  public Task getTask(Integer taskId)
  {
    return taskController.getTask(taskId);
  }

  public TaskController getTaskController()
  {
    return taskController;
  }

  public void setTaskController(TaskController taskController)
    {
    this.taskController = taskController;
  }

  public TaskServiceImpl()
  {
  }
  /**
   * Each call returns a new random UUID string, so two submitted tasks never share a GUID through
   * this path.
   */
  private String generateTaskGUID()
  {
    return UUID.randomUUID().toString();
  }

  /**
   * Builds the task field by field from the request and returns whatever the controller's
   * createTask gives back, so any id or other value the controller assigns is on the returned
   * object.
   */
  public Task submitTask(TaskRequest taskRequest)
  {
    Task task = new Task();
    task.setName(taskRequest.getName());
    task.setOwnerId(taskRequest.getOwnerId());
    task.setTaskProperties(taskRequest.getProperties());
    // The request carries only a type key; the controller turns it into the TaskType object stored
    // on the task.
    TaskType t = taskController.findTaskType(taskRequest.getType());
    task.setTaskType(t);
    task.setHostId(taskRequest.getHostId());
    task.setCustomerId(taskRequest.getCustomerId());
    task.setApplianceId(taskRequest.getApplianceId());
    task.setApplicationId(taskRequest.getApplicationId());
    task.setModuleId(taskRequest.getModuleId());
    task.setTaskGUID(generateTaskGUID());
    task.setApplianceName(taskRequest.getApplianceName());
    task.setApplicationName(taskRequest.getApplicationName());
    task.setModuleName(taskRequest.getModuleName());
    task.setHostName(taskRequest.getHostName());
    task.setTaskGroupId(taskRequest.getTaskGroupId());
    task.setTaskPartitionId(taskRequest.getTaskPartitionId());
    task.setConcurrentId(taskRequest.getTaskConcurrentId());
    task.setTaskGroupSeqNum(taskRequest.getTaskGroupIdSeq());
    task.setTaskGroupSize(taskRequest.getTaskGroupSize());
    // A grouped task must state both its sequence number and the group size; Spring's Assert
    // throws IllegalArgumentException if either is null. This check runs before createTask, so a
    // bad grouped request creates nothing.
    if (taskRequest.getTaskGroupId() != null)
    {
      Assert.notNull(taskRequest.getTaskGroupIdSeq());
      Assert.notNull(taskRequest.getTaskGroupSize());
    }
    return taskController.createTask(task);
  }

  public List<Task> findTasksByCustomerId(Integer customerId, int maxRecord)
  {
    return taskController.findTasksByCustomerId(customerId, maxRecord);
  }

  /**
   * Paged variant: the caller's PageableResult carries the paging input and is what the controller
   * returns.
   */
  public PageableResult findTasksbyCustomerId(PageableResult result) {
    return taskController.findTasksbyCustomerId(result);
  }

  public List<Task> findTasksByHostId(Integer hostId)
  {
    return taskController.findTasksByHostId(hostId);
  }

  public List<Task> findTasksByOwnerId(String ownerId)
  {
    return taskController.findTasksByOwnerId(ownerId);
  }

  /**
   * Delegates to the controller's findAllTasksForHost, capped at maxRecord rows.
   */
  public List<Task> findTasksForHostScreen(int maxRecord)
  {
    return taskController.findAllTasksForHost(maxRecord);
  }

  public PageableResult findTasksForHost(PageableResult result) {
    return taskController.findTasksForHost(result);
  }

  public boolean deleteTask(Integer taskId)
  {
    return taskController.deleteTask(taskId);
  }

  public List<Task> findTasksByAge(int nDaysOld, TaskStatus status, int maxResults)
  {
    return taskController.findTasksByAge(nDaysOld, status, maxResults);
  }

  public List<Task> findByGroupId(Integer groupId)
  {
    return taskController.findByGroupId(groupId);
  }

  /**
   * Group ids come from the controller, so tasks meant to run as one group should share the value
   * returned here.
   */
  public Integer generateUniqueGroupId()
  {
    return taskController.generateUniqueGroupId();
  }

  /**
   * Returns the controller's count of deleted tasks.
   */
  public int deleteAllTasks()
  {
    return taskController.deleteAllTasks();
  }

  private TaskController taskController;
  private static final Logger logger = LoggerFactory.getLogger(TaskServiceImpl.class);
}
