/*
 * Builds a task's TaskRule by loading the class named in its task type's runnableRule and calling
 * its no-argument constructor. Each call creates a new instance.
 */
package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskType;

public class DefaultTaskRuleFactory implements TaskRuleFactory {

    public TaskRule createRunnableRule(Task task) {
        
        TaskType tt = task.getTaskType();
        
        String ruleImplClassname = tt.getRunnableRule();
        // A missing class name fails at once, with the task type's id in the message. Load,
        // instantiation or cast failures become a RuntimeException naming the class.
        if (ruleImplClassname == null)
            throw new RuntimeException ("runnableRule for task type " + tt.getId() + " is not defined.");
        
        try {
            return (TaskRule) Class.forName(ruleImplClassname).newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException ("Failed to create instance of runnableRule for task " + 
                    tt.getId() + ". ruleImplClassname=" + ruleImplClassname);
        }
    }

}
