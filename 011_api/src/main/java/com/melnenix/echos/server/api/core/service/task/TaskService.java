package com.melnenix.echos.server.api.core.service.task;

import com.melnenix.echos.server.api.core.framework.query.PageableResult;

import java.util.List;

public interface TaskService
{
    int deleteAllTasks();
    
    Task submitTask(TaskRequest taskRequest);
    
    Task getTask(Integer taskId);

    List<Task> findTasksByHostId(Integer hostId);
    
    List<Task> findTasksForHostScreen(int maxRecord);

    PageableResult findTasksForHost(PageableResult inPageable);
    
    /**
     * Differs from findTasksbyCustomerId only by the case of one letter. This overload caps
     * results at maxRecord; the other pages through PageableResult.
     */
    List<Task> findTasksByCustomerId(Integer customerId, int maxRecord);

    PageableResult findTasksbyCustomerId(PageableResult inPageable);

    List<Task> findTasksByOwnerId(String ownerId);
    
    boolean deleteTask(Integer id);

    List<Task> findTasksByAge(int nDaysOld, TaskStatus status, int maxResults);
    
    //Provide a List of Tasks that match the groupId.
    List<Task> findByGroupId(Integer groupId);
    
    //Generates a number that can be used for the groupId.
    Integer generateUniqueGroupId();
}
