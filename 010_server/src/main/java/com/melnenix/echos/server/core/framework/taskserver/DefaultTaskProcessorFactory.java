package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskType;

public class DefaultTaskProcessorFactory implements TaskProcessorFactory {


    /**
     * Finds a {@link TaskProcessor} which corresponds to the given {@link Task#getTaskType() TaskType}
     * and returns an instance of it.
     * 
     * This implementation loads TaskProcessor which is configured on the {@link TaskType}'s <code>processor</code> property.
     * 
     * @param task Task to be executed by a TaskProcessor.
     * @return TaskProcessor 
     */
    public TaskProcessor createTaskInstance (Task task) {
        
        TaskType type = task.getTaskType();
        try {
            String classname = type.getProcessor();
            // This exception is caught below and rethrown wrapped, so every failure surfaces as
            // "Failed to load TaskProcessor".
            if (classname == null) {
                throw new RuntimeException ("Unknown TaskProcessor for type " + type + ".");
            }
            // A new instance on every call. The class needs a public no-argument constructor and
            // must implement TaskProcessor.
            return (TaskProcessor) Class.forName(classname).newInstance();
        }
        catch (Exception ex) {
            throw new RuntimeException ("Failed to load TaskProcessor for type: " + type, ex);
        }
    }
    
}
