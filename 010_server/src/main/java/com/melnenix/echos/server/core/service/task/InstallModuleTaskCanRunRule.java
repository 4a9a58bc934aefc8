package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.core.framework.spring.AppContextHolder;
import com.melnenix.echos.server.core.framework.taskserver.TaskController;
import com.melnenix.echos.server.core.framework.taskserver.TaskRule;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Checks whether a task of the same type is already in progress for the same appliance and host.
 */
public class InstallModuleTaskCanRunRule implements TaskRule {

	private static final Logger logger = LoggerFactory.getLogger(InstallModuleTaskCanRunRule.class);
	
	protected TaskController taskController = getTaskController();
	
    @Override
    public boolean evaluate(Task task) {
    	
    	boolean taskCanRun = true;
    	
    	// Tasks without both an appliance id and a host id are never blocked.
    	if(task.getApplianceId() != null && task.getHostId() != null){
        	List<Task> inProgressTasks = taskController.findInProgressTasksForApplianceId(task.getApplianceId());
            for(Task anotherTask : inProgressTasks){
            	// Blocks the task when an in-progress task for the same appliance has the same
            	// host and the same task type id. An in-progress task with no host id never
            	// matches.
            	if(task.getHostId().equals(anotherTask.getHostId())){
            		if(task.getTaskType().getId().equals(anotherTask.getTaskType().getId())){
                    	taskCanRun = false;
            			break;
            		}
            	}
            }

    	}
    	
        return taskCanRun;
    }
    
    /**
     * Looks the task controller up from the application context.
     */
    public TaskController getTaskController(){
    	  // get the application context
		ApplicationContext context = AppContextHolder.getContext();
  
        // get instance of bean from context
        return context.getBean(TaskController.class);
    }
    
}
