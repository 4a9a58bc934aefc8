/*
 * Simulates an appliance uninstall command without doing any real work: submit builds a result
 * holding one save step, then one uninstall step per module whose runtime state is not
 * NOTINSTALLED. getState moves those steps through waiting, running and completed purely by
 * elapsed wall-clock time. Progress happens only when getState is polled, and each call makes at
 * most one step transition. Steps whose id has an entry in the stub data repository take that
 * entry's run time and final status and gain an event, while all other steps succeed after
 * oneStepRunTime. Requests and results are kept per instance in two maps under the same generated
 * key.
 */
package com.melnenix.echos.server.stub.domain.service.command;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.RollbackInstallCmd;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class RollbackInstallCmdProcessor implements CommandService {

    /**
     * Per-instance counter, so keys are unique only within one processor; the first submit gets
     * suffix 1, the second suffix 2.
     */
    private int nextKey = 1;
    private Map<CommandKey, RollbackInstallCmd> requestMap = new HashMap<>();
    private Map<CommandKey, CommandResult> cmdMap = new HashMap<>();

    private static long ONE_SECOND = 1000;
    private static long FIVE_SECONDS = 5 * ONE_SECOND;

    /**
     * Public and static, so changing these timings affects every instance of this class; both are
     * milliseconds compared against differences of Date.getTime().
     */
    public static long waitBeforeStart = ONE_SECOND;
    public static long oneStepRunTime = FIVE_SECONDS;

    /**
     * Each processor builds its own repository holding the same canned entries.
     */
    private StubDataRepository stubDataRepository = new  StubDataRepository();

    private CommandKey generateCommandKey() {
        int key = nextKey++;
        return new CommandKey("UNINSTALL-APPLIANCE-" + key);
    }

    @Override
    public CommandKey submit(Command request) {
        CommandKey cmdKey = generateCommandKey();
        CommandResult result = new CommandResult();
        result.setCmdKey(cmdKey);
        result.setLabel("Uninstall Appliance");

        // The cast throws ClassCastException for any other Command type, and steps are built
        // before anything is stored, so a failing lookup leaves both maps untouched.
        List<CommandStepResult> steps = generateSteps((RollbackInstallCmd)request);
        result.setSteps(steps);
        // Both maps are filled under the same key, and getState asserts that the request entry
        // exists.
        cmdMap.put(cmdKey, result);
        requestMap.put(cmdKey, (RollbackInstallCmd)request);
        return cmdKey;
    }

    private List<CommandStepResult> generateSteps(RollbackInstallCmd cmd) {
        Appliance appliance = cmd.getApppliance();
        ApplianceNodeService nodeService = cmd.getApplianceNodeService();
        // The appliance id is narrowed with intValue for the node lookup, and the node supplies
        // each module's current runtime state.
        ApplianceNode applianceNode = nodeService.findApplianceNodeById(appliance.getApplianceId().intValue());

        List<CommandStepResult> steps = new ArrayList<>();
        CommandStepResult s;

        int order = 1;
        s = createNewStep("SAVE-APPLIANCE-" + appliance.getName(), "Save Appliance " + appliance.getName(), order);
        steps.add(s);

        // Every uninstall step gets order 2, after the save step at order 1.
        order = 2;
        // Example: with module A installed and module B not installed, the steps are the save step
        // plus only UNINSTALL-A.
        for(Module m: appliance.getAllModules()){
            ModuleRuntimeState currentStatus = applianceNode.getModuleNode(appliance.getName(),m.getName()).getRuntimeStatus();
            // if status is other than Not Installed -> add
            if (!ModuleRuntimeState.NOTINSTALLED.equals(currentStatus)){
                s = createNewStep("UNINSTALL-" + m.getName(), "Uninstall module " + m.getName(), order);
                steps.add(s);
            }
        }
        return steps;
    }

    private CommandStepResult createNewStep(String id, String label, int order) {
        CommandStepResult s = new CommandStepResult();
        s.setId(id);
        s.setLabel(label);
        s.setOrder(order);
        // Submitted is stamped at creation, so all steps of one command carry roughly the submit
        // time, which getState uses to time the wait before a step starts.
        s.setSubmitted(new Date());
        s.setStatus(CommandStatus.WAITING);
        return s;
    }

    @Override
    public CommandResult getState(CommandKey key) {
        Date now = new Date();
        CommandResult r = cmdMap.get(key);
        if (r == null) {
            throw new RuntimeException("Unknown command key: " + key);
        }
        RollbackInstallCmd request = requestMap.get(key);
        Assert.notNull(request);

        // Covers the first step and any later step once the previous one has finished; later steps
        // were stamped at submit time, so they usually start on the first poll after their
        // predecessor completes. Example: a step submitted at t=0 is unchanged by a poll at 800 ms
        // and started by a poll at 1200 ms.
        if (r.isWaiting() || (r.isRunning() && r.getRunningStep() == null)) {
            // did the waiting period complete?
            // if so change the state.
            CommandStepResult step = r.getNextStepToRun();
            // In this branch a runnable step must exist, otherwise Spring's Assert throws
            // IllegalArgumentException.
            Assert.notNull(step);
            Date submitted = step.getSubmitted();
            long inWaitingState = now.getTime() - submitted.getTime();
            if (inWaitingState > waitBeforeStart) {
                step.setStarted(now);
                step.setStatus(CommandStatus.RUNNING);
            }
        } else if (r.isRunning() && (r.getRunningStep() != null)) {
            // did one of the steps complete?
            // if so, change state of the step.
            CommandStepResult step = r.getRunningStep();
            String stepId = step.getId();
            Date started = step.getStarted();
            Assert.notNull(stepId);
            Assert.notNull(started);
            long inRunningState = now.getTime() - started.getTime();
            StepStubData stubData = stubDataRepository.getStubDataByStepId(stepId);
            // A stub entry overrides the default run time; example: with no entry, a step started
            // at t=0 completes on the first poll after 5000 ms, and with a 3000 ms entry, on the
            // first poll after 3000 ms.
            long stepRunTime = (stubData != null) ? stubData.getStepRunTime() : oneStepRunTime;
            if (inRunningState > stepRunTime) {
                // Unmatched steps always end in SUCCESS, while matched steps take the stub's
                // completion status and record one event built from its text.
                if (stubData == null) {
                    step.setCompleted(now);
                    step.setStatus(CommandStatus.SUCCESS);
                } else {
                    step.setCompleted(now);
                    step.setStatus(stubData.getCompletionStatus());

                    CommandEvent event = stubData.createEvent();
                    event.setIpAddress("TODO...");
                    step.addEvent(event);
                }
            }
        }
        // The stored result object itself is returned, so callers holding it see the changes made
        // by later getState calls.
        return r;
    }

    @Override
    public void cancel(CommandKey cmdKey) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public CommandResult waitFor(CommandKey cmdKey, long timeout) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
