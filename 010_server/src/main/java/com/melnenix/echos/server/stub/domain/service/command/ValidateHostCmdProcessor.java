/*
 * Simulates host validation: submit creates one step per host, identified by the host's IP address
 * and numbered in list order, and getState advances those steps by elapsed time each time it is
 * polled. A waiting command starts its next step once waitBeforeStart has passed since submission.
 * A running command whose current step has finished starts the next one at once, and a running
 * step finishes after its stub run time or after oneStepRunTime. Stub entries matching a host IP
 * set the final status and attach an event carrying that IP, and results and requests live in
 * per-instance maps.
 */
package com.melnenix.echos.server.stub.domain.service.command;

import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostData;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostsCmd;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class ValidateHostCmdProcessor implements CommandService {

    private int nextKey = 1;
    private Map<CommandKey, ValidateHostsCmd> requestMap = new HashMap<>();
    private Map<CommandKey, CommandResult> cmdMap = new HashMap<>();

    private static long ONE_SECOND = 1000;
    private static long FIVE_SECONDS = 5 * ONE_SECOND;

    public static long waitBeforeStart = ONE_SECOND;
    public static long oneStepRunTime = FIVE_SECONDS;

    private StubDataRepository stubDataRepository = new  StubDataRepository();

    private CommandKey generateCommandKey() {
        int key = nextKey++;
        return new CommandKey("VALIDATE-HOST-" + key);
    }

    /**
     * Example: hosts A and B yield steps with ids A and B and orders 1 and 2, both WAITING and
     * stamped with the submit time.
     */
    public CommandKey submit(ValidateHostsCmd request) {

        CommandKey cmdKey = generateCommandKey();
        CommandResult result = new CommandResult();
        result.setCmdKey(cmdKey);
        result.setLabel("Validate Host");

        List<CommandStepResult> steps = new ArrayList<>();
        CommandStepResult s;

        int order = 1;
        for (ValidateHostData h : request.getHostsToValidate()) {
            s = new CommandStepResult();
            s.setId(h.getHostIpAddress());
            s.setLabel("Validating Host: " + h.getHostIpAddress());
            s.setOrder(order++);
            s.setSubmitted(new Date());
            s.setStatus(CommandStatus.WAITING);
            steps.add(s);
        }
        // The result is stored before the key is returned, so getState can answer for it right
        // away.
        result.setSteps(steps);
        cmdMap.put(cmdKey, result);
        requestMap.put(cmdKey, request);
        return cmdKey;
    }

    @Override
    public CommandResult getState(CommandKey key) {
        Date now = new Date();
        CommandResult r = cmdMap.get(key);
        if (r == null) {
            throw new RuntimeException("Unknown command key: " + key);
        }
        ValidateHostsCmd request = requestMap.get(key);
        Assert.notNull(request);

        // Only the wait before the first step is timed here; later steps are started in the
        // running branch without any wait.
        if (r.isWaiting()) {
            // did the waiting period complete?
            // if so change the state.
            CommandStepResult step = r.getNextStepToRun();
            Date submitted = step.getSubmitted();
            long inWaitingState = now.getTime() - submitted.getTime();
            if (inWaitingState > waitBeforeStart) {
                step.setStarted(now);
                step.setStatus(CommandStatus.RUNNING);
            }
        } else if (r.isRunning()) {
            // did one of the steps complete?
            // if so, change state of the step.
            CommandStepResult step = r.getRunningStep();
            if (step == null) {
                // previous step completed; start the next waiting step.
                CommandStepResult next = r.getNextStepToRun();
                if (next != null) {
                    next.setStarted(now);
                    next.setStatus(CommandStatus.RUNNING);
                }
                // Returning here means the new step's run time is measured from this poll, so its
                // completion can only be seen on a later call.
                return r;
            }
            Date started = step.getStarted();
            long inRunningState = now.getTime() - started.getTime();
            String stepId = step.getId();
            StepStubData stubData = stubDataRepository.getStubDataByStepId(stepId);
            // Example: a host with a 3000 ms stub entry started at t=0 is still RUNNING at 2900 ms
            // and takes the stub status on the first poll past 3000 ms.
            long stepRunTime = (stubData != null) ? stubData.getStepRunTime() : oneStepRunTime;
            if (inRunningState > stepRunTime) {
                if (stubData == null) {
                    step.setCompleted(now);
                    step.setStatus(CommandStatus.SUCCESS);
                } else {
                    step.setCompleted(now);
                    step.setStatus(stubData.getCompletionStatus());

                    CommandEvent event = stubData.createEvent();
                    // The event carries the step id, which for this command is the host IP
                    // address.
                    event.setIpAddress(step.getId());
                    step.addEvent(event);
                }
            }
        }
        return r;
    }

    @Override
    public CommandKey submit(Command cmd) {
        // Casts and delegates to the typed overload; any other Command type throws
        // ClassCastException.
        return submit((ValidateHostsCmd)cmd);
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
