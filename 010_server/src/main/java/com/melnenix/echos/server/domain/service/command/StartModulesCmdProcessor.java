/*
 * Starts a set of modules as one task group in a computed order, and later reports that group's
 * progress. doSubmit calls partitionModules, which reads an ordering resource chosen by appliance
 * template name and gives each module a (partition, concurrentId, sequenceId) triple. It then
 * sorts the modules and issues one startModuleInGroup call per module under a fresh group id. That
 * group id, returned as the command key, is the only link to getState. getState loads the group's
 * tasks and maps each task's status and result to a command step.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.core.service.session.SessionService;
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
import com.melnenix.echos.server.api.domain.service.command.type.StartModulesCmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class StartModulesCmdProcessor extends BaseCmdProcessor<StartModulesCmd> {
    
    private static final Logger logger = LoggerFactory.getLogger(StartModulesCmdProcessor.class);
    
    @Autowired
    private ModuleService moduleService;
    
    @Autowired
    private SessionService sessionService;
    
    @Autowired
    private TaskService taskService;

    /**
     * Builds application -> module -> [partition, concurrentId, sequenceId] from ordering.dat,
     * trying the template-specific path first. Each line that is not blank and not a '#' comment
     * needs exactly five comma-separated fields, e.g. "app,mod,2,1,3" stores app -> mod ->
     * [2,1,3]. Fields are not trimmed, so " 2" makes Integer.valueOf throw NumberFormatException.
     * A repeated application/module pair keeps the later line's values.
     */
    private static final Map<String, Map<String, Integer[]>> getDefaultStartOrderingMapping(
            String applianceTemplateName) {
        Map<String, Map<String, Integer[]>> orderingMapping = new HashMap<String, Map<String, Integer[]>>();        
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(
                "com/melnenix/echos/patches/start_ordering/" + applianceTemplateName + "/ordering.dat");
        
        // The shared default file is used only when the template-specific resource is not found.
        if(stream == null) {
            stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(
                    "com/melnenix/echos/patches/start_ordering/ordering.dat");
        }
        
        BufferedReader input = new BufferedReader(new InputStreamReader(stream));
        String line = null;
        try {
            int lineNum = 0;
            while((line = input.readLine()) != null) {
                // Counted before skipping blank and comment lines, so the number in the error
                // message matches the line's real position in the file.
                lineNum++;
                line = line.trim();
                if("".equals(line) || line.startsWith("#")) {
                    continue;
                }
                
                // split drops trailing empty strings, so "a,b,1,2," yields four parts and is
                // rejected below.
                String [] parts = line.split(",");
                if(parts.length != 5) {
                    throw new IllegalArgumentException(
                            "Invalid ordering on line number [" + lineNum + "]: [" + line + "]");
                }
                String application = parts[0];
                String module = parts[1];
                Integer partition = Integer.valueOf(parts[2]);
                Integer concurrentId = Integer.valueOf(parts[3]);
                Integer sequenceId = Integer.valueOf(parts[4]);
                
                Map<String, Integer[]> appPartitioning = orderingMapping.get(application);
                if(appPartitioning == null) {
                    appPartitioning = new HashMap<String, Integer[]>();
                    orderingMapping.put(application, appPartitioning);
                }
                // The index order here (0 partition, 1 concurrentId, 2 sequenceId) is what
                // partitionModules and PartitionedModule rely on.
                appPartitioning.put(module, new Integer[] { partition, concurrentId, sequenceId });
            }
            return orderingMapping;
        } catch(IOException e) {
            throw new RuntimeException("Could not load startup ordering!", e);
        } finally {
            // Runs on both normal return and failure, so the reader is closed either way; a close
            // error is only logged.
            if(input != null) {
                try { input.close(); } catch (IOException e) {
                    logger.error("Error closing stream", e);
                }
            }
            
        }
    }
    
    /**
     * numToStart counts all requested modules and is passed unchanged with every start call as the
     * group's size. Modules are started in sorted order, not in the order the command lists them.
     */
    @Override
    protected CommandKey doSubmit(StartModulesCmd cmd) {
        Appliance appliance = cmd.getAppliance();
        UserContext uc = sessionService.getCurrentUserContext();
        Integer numToStart = cmd.getModulesToStart().size();
        List<PartitionedModule> partitions = partitionModules(
                cmd.getModulesToStart(), appliance);
        
        Integer groupId = taskService.generateUniqueGroupId();
        for(PartitionedModule pm : partitions) {
            Module m = pm.m;
            // When the command has no appliance, the first sorted module's appliance is captured
            // here and reused for every later module, since the variable is no longer null after
            // that.
            if(appliance == null) {
                appliance = m.getAppliance();
            }
            moduleService.startModuleInGroup(
                    appliance.getApplianceId().intValue(), 
                    m.getApplication().getName(), 
                    m.getName(), 
                    uc, 
                    groupId, 
                    pm.partition, 
                    pm.concurrentId, 
                    pm.sequenceId, 
                    numToStart, 
                    false
                    );
        }
        
        // getState parses this string back into the integer group id.
        return new CommandKey(String.valueOf(groupId));
    }
    
    /**
     * Returns one PartitionedModule per input module, sorted by the triple. The template name
     * comes from the given appliance, or else from the first module's appliance. Modules absent
     * from the mapping are placed after every mapped partition.
     */
    private List<PartitionedModule> partitionModules(Collection<Module> modules, Appliance appliance) {
        List<PartitionedModule> partitions = new ArrayList<PartitionedModule>(modules.size());
        Appliance templateAppliance = appliance;
        if(templateAppliance == null && !modules.isEmpty()) {
            templateAppliance = modules.iterator().next().getAppliance();
        }
        final String applianceTemplateName = templateAppliance == null
                ? null : templateAppliance.getApplianceTemplate().getName();
        Map<String, Map<String, Integer[]>> startupOrderingMapping = 
            getDefaultStartOrderingMapping(applianceTemplateName);
        
        // Finds the highest partition and concurrentId anywhere in the mapping. For example, with
        // highest values 3 and 2, unmapped modules get partitions 4, 5, ... and concurrentId 3.
        // With an empty mapping, both counters become 1.
        Integer nextAvailablePartition = 0;
        Integer nextAvailableConcurrentId = 0;
        for(Map.Entry<String, Map<String, Integer[]>> entry : startupOrderingMapping.entrySet()) {
            for(Map.Entry<String, Integer[]> moduleEntry : entry.getValue().entrySet()) {
                nextAvailablePartition = Math.max(moduleEntry.getValue()[0], nextAvailablePartition);
                nextAvailableConcurrentId = Math.max(moduleEntry.getValue()[1], nextAvailableConcurrentId);
            }
        }
        
        // Move both counters past the highest values in the mapping
        nextAvailablePartition += 1;
        nextAvailableConcurrentId += 1;
        
        // Ensures all unmapped modules of the same application share one partition, and each new
        // application gets the next number.
        Map<String, Integer> appPartitions = new HashMap<String, Integer>();
        
        for(Module m : modules) {
            Integer [] partition = null;
            // The lookup uses short names, while doSubmit passes full names to the module service.
            String appName = m.getApplication().getShortName();
            
            Map<String, Integer[]> partitionings = startupOrderingMapping.get(appName);
            if(partitionings != null) {
                String modName = m.getShortName();
                partition = partitionings.get(modName);
            } 
            
            if(partition == null) {
                Integer appPartition = appPartitions.get(appName);
                if(appPartition == null) {
                    // Add it to the end of the partition range
                    Integer newPartition = nextAvailablePartition;
                    nextAvailablePartition++;
                    appPartition = newPartition;
                    appPartitions.put(appName, appPartition);
                }
                // Every unmapped module gets sequenceId 1, so modules of one unmapped application
                // tie on the whole triple.
                partition = new Integer [] { appPartition, nextAvailableConcurrentId, 1 };
            }
            partitions.add(new PartitionedModule(m, 
                    partition[0], partition[1], partition[2]));
        }
        
        // Sort the partitions by partition, concurrent id, and sequence id
        Collections.sort(partitions);
        return partitions;
    }
   
    /**
     * Orders by partition, then concurrentId, then sequenceId, using int subtraction. Equal
     * triples compare as 0, and because Collections.sort is stable, tied modules keep their input
     * order.
     */
    private static class PartitionedModule implements Comparable<PartitionedModule> {
        private final int partition, concurrentId, sequenceId;
        private final Module m;
        public PartitionedModule(Module m, int partition, int concurrentId, int sequenceId) {
            this.m = m;
            this.partition = partition;
            this.concurrentId = concurrentId;
            this.sequenceId = sequenceId;
        }
        
        public int compareTo(PartitionedModule o) {
            if(this == o) {
                return 0;
            }
            int diff = this.partition - o.partition;
            if(diff != 0) {
                return diff;
            } else {
                diff = this.concurrentId - o.concurrentId;
                if(diff != 0) {
                    return diff;
                } else {
                    return this.sequenceId - o.sequenceId;
                }
            }
        }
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
     * The id and the order of a step both come from the task's group sequence number. Only a task
     * whose result is ERROR gets an event, holding its progress state, its "ipAddress" property,
     * its error code and its remote log URL as a URL detail.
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
     * Both WAITING and RUNNING tasks map to RUNNING, while SUBMITTED maps to WAITING. A COMPLETE
     * task maps by its result, and any other status, or a COMPLETE task with another result,
     * throws.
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
     * The key id must be numeric or Integer.valueOf throws NumberFormatException. An unknown group
     * id gives a result with whatever steps findByGroupId yields.
     */
    @Override
    public CommandResult getState(CommandKey cmdKey) {
        Integer groupId = Integer.valueOf(cmdKey.getId());
        CommandResult r = new CommandResult();
        r.setCmdKey(cmdKey);
        r.setLabel("Starting Modules");       
      
        List<Task> allTasks = taskService.findByGroupId( groupId);     
        r.setSteps( generateSteps(allTasks));  
        
        return r;
    }


}
