/*
 * Stops the modules listed in a command as one task group, and later reports that group's
 * progress. doSubmit issues one stopModuleInGroup call per module in list order under a fresh
 * group id, using no ordering file. It passes a running counter followed by two zeros, plus the
 * group size. getState reads the group's tasks back through the returned key and maps each task to
 * a step, using the same status rules as the start processor.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandEventDetailType;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.StopModulesCmd;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class StopModulesCmdProcessor extends BaseCmdProcessor<StopModulesCmd> {

    @Autowired
    private TaskService taskService;
    
    @Autowired
    private ModuleService moduleService;
    
    /**
     * Prefers the user context carried by the command and falls back to the current session's
     * context through the inherited sessionService. Each module is stopped on its own appliance
     * rather than a shared one.
     */
    @Override
    protected CommandKey doSubmit(StopModulesCmd cmd) {
        UserContext uc = cmd.getUc();
        if(uc == null) {
            uc = super.sessionService.getCurrentUserContext();
        }
        Integer groupId = taskService.generateUniqueGroupId();
        int seqNum = 0;
        for(Module m : cmd.getToStop()){
            moduleService.stopModuleInGroup(
                    m.getAppliance().getApplianceId().intValue(), 
                    m.getApplication().getName(), 
                    m.getName(), 
                    uc, 
                    groupId, 
                    seqNum++, 0, 0,
                    cmd.getToStop().size()
                    );
        }
        
        return new CommandKey(String.valueOf(groupId));
    }
    

    
    /**
     * Produces one step per task, in the order findByGroupId returns them.
     */
    private List<CommandStepResult> generateSteps(List<Task> tasks){
        List<CommandStepResult> steps = new ArrayList<CommandStepResult>();
        for(Task t : tasks){
            CommandStepResult s = getStepState(t);         
            steps.add(s);
        }
        return steps;
    }
    
    /**
     * The id and the order of a step both come from the task's group sequence number. Only ERROR
     * results add an event, carrying the progress state, the "ipAddress" property, the error code
     * and the remote log URL.
     */
    private CommandStepResult getStepState(Task t){
        CommandStepResult s = new CommandStepResult();
        s.setId(String.valueOf(t.getTaskGroupSeqNum()));
        s.setLabel(t.getName());
        s.setOrder( t.getTaskGroupSeqNum());
        s.setSubmitted(t.getSubmittedDate());
        s.setStarted(t.getStartedDate());
        s.setCompleted(t.getCompletedDate());
        s.setStatus(getCommandStatus(t));
        if(Result.ERROR == t.getResult()){
            CommandEvent event = new CommandEvent();
            event.setSummary(t.getTaskProgressState());
            event.setIpAddress(t.getTaskProperties().getString("ipAddress"));
            event.setErrorCode(t.getErrorCode());
            event.setDetail(t.getRemoteLogUrl());
            event.setDetailType(CommandEventDetailType.URL);
            s.addEvent(event);
        }
        return s;
    }
    
    /**
     * WAITING and RUNNING map to RUNNING, SUBMITTED maps to WAITING, and COMPLETE maps by result.
     * Any other status, or a COMPLETE task whose result is not ERROR, SUCCESS or CANCEL, throws.
     */
    private CommandStatus getCommandStatus(Task t){
        TaskStatus s = t.getTaskStatus();
        Result r = t.getResult();
        
        if(s == TaskStatus.WAITING){
            return CommandStatus.RUNNING;
        } else if(s == TaskStatus.COMPLETE){
            if(r == Result.ERROR){
                return CommandStatus.FAILED;
            } else if (r == Result.SUCCESS){
                return CommandStatus.SUCCESS;
            } else if (r == Result.CANCEL){
                return CommandStatus.CANCELLED;
            } else {
                throw new RuntimeException("Unexpected task state: status=" + s + ", result=" + r);
            }
        } else if (s == TaskStatus.RUNNING){
            return CommandStatus.RUNNING;
        } else if (s == TaskStatus.SUBMITTED){
            return CommandStatus.WAITING;
        } else {
            throw new RuntimeException("Unexpected task state: status=" + s);
        }
    }
  

    /**
     * The key must hold the numeric group id returned by doSubmit, otherwise Integer.valueOf
     * throws NumberFormatException.
     */
    @Override
    public CommandResult getState(CommandKey cmdKey) {
        Integer groupId = Integer.valueOf(cmdKey.getId());
        CommandResult r = new CommandResult();
        r.setCmdKey(cmdKey);
        r.setLabel("Stopping Modules");       
      
        List<Task> allTasks = taskService.findByGroupId( groupId);     
        r.setSteps( generateSteps(allTasks));  
        
        return r;
    }

}
