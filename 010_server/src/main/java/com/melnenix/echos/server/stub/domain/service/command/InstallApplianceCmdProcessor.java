/*
 * Simulates installing an appliance. submit records a plan of waiting steps under a new key, and
 * each getState call advances that plan by at most one transition based on elapsed wall-clock
 * time, so progress happens only while a caller polls. A step starts once it has waited longer
 * than waitBeforeStart. It finishes once it has run longer than its run time, taken from
 * StubDataRepository for the step id or from oneStepRunTime otherwise. Stubbed steps end with the
 * stubbed status and an event, and all others succeed.
 */
package com.melnenix.echos.server.stub.domain.service.command;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class InstallApplianceCmdProcessor implements CommandService {

	/**
	 * Keys count up from 1 per instance: INSTALL-APPLIANCE-1, INSTALL-APPLIANCE-2 and so on.
	 */
	private int nextKey=1;

	private Map<CommandKey, InstallApplianceCmd> requestMap = new HashMap<CommandKey, InstallApplianceCmd>();
	private Map<CommandKey, CommandResult> cmdMap = new HashMap<CommandKey, CommandResult>();

	private static long ONE_SECOND = 1000;
	private static long FIVE_SECONDS = 5*ONE_SECOND;

	/**
	 * Public and static, so a change to either delay applies to every instance of this processor.
	 */
	public static long waitBeforeStart = ONE_SECOND; //1 seconds
	public static long oneStepRunTime = FIVE_SECONDS; //5 seconds

	private StubDataRepository stubDataRepository = new StubDataRepository();


	private CommandKey generateCommandKey() {
		int key=nextKey++;
		return new CommandKey("INSTALL-APPLIANCE-"+key);
	}

	public CommandKey submit(InstallApplianceCmd request) {
		CommandKey cmdKey=generateCommandKey();

		CommandResult result = new CommandResult();
		result.setCmdKey(cmdKey);
		result.setLabel("Install Appliance");

		List<CommandStepResult> steps= generateSteps(request.getApppliance());

		result.setSteps(steps);
		cmdMap.put(cmdKey, result);
		requestMap.put(cmdKey, request);

		return cmdKey;
	}

	private List<CommandStepResult> generateSteps(Appliance appliance) {
		List<CommandStepResult> steps = new ArrayList<CommandStepResult>();

		// For an appliance with modules A and B the plan is SAVE-APPLIANCE (order 1), DOWNLOAD-A
		// and DOWNLOAD-B (2), VALIDATE-A and VALIDATE-B (3), then INSTALL-A and INSTALL-B (4):
		// seven steps, one per module in each phase after the save.
		int order = 1;

		//Save appliance
		CommandStepResult s = createNewStep("SAVE-APPLIANCE-"+appliance.getName(), "Save Appliance "+appliance.getName(), order);
		steps.add(s);

		//Download build
		order=2;
		for(Module m:appliance.getAllModules()) {
			s = createNewStep("DOWNLOAD-"+m.getName(), "Download build for module "+m.getName(), order);
			steps.add(s);
		}

		//Validate module configuration
		order=3;
		for(Module m:appliance.getAllModules()) {
			s = createNewStep("VALIDATE-"+m.getName(), "Validate configuration for module "+m.getName(), order);
			steps.add(s);
		}

		//Install module
		order=4;
		for(Module m:appliance.getAllModules()) {
			s = createNewStep("INSTALL-"+m.getName(), "Install module "+m.getName(), order);
			steps.add(s);
		}

		return steps;
	}

	private CommandStepResult createNewStep(String id, String label, int order) {
		CommandStepResult s = new CommandStepResult();
		s.setId(id);
		s.setLabel(label);
		s.setOrder(order);
		// Every step is stamped when the plan is built, not when it becomes next. Later steps
		// therefore usually start on the first poll that reaches them, because their submit time
		// is already older than waitBeforeStart.
		s.setSubmitted(new Date());
		s.setStatus(CommandStatus.WAITING);

		return s;
	}



	@Override
	public CommandResult getState(CommandKey key) {
		Date now = new Date();

		CommandResult r= cmdMap.get(key);
		if (r==null) {
			throw new RuntimeException("Unknown command key: "+key);
		}

		InstallApplianceCmd request = requestMap.get(key);
		// Holds for any key in cmdMap, since submit stores the result and the request together.
		Assert.notNull(request);

		//Starter Logic
		if (r.isWaiting() || (r.isRunning() && r.getRunningStep()==null)) {
			CommandStepResult step = r.getNextStepToRun();

			Assert.notNull(step);
			Date submitted = step.getSubmitted();

			long inWaitingState=now.getTime()-submitted.getTime();
			if (inWaitingState>waitBeforeStart) {
				//Start step
				step.setStarted(now);
				step.setStatus(CommandStatus.RUNNING);
			}

		} else if (r.isRunning()==true && r.getRunningStep()!=null) {
			//Finisher logic
			CommandStepResult step = r.getRunningStep();

			String stepId = step.getId();
			Date started = step.getStarted();

			Assert.notNull(stepId);
			Assert.notNull(started);

			long inRunningState=now.getTime() - started.getTime();
			StepStubData stubData=stubDataRepository.getStubDataByStepId(stepId);
			long stepRunTime=stubData !=null ? stubData.getStepRunTime() : oneStepRunTime;

			// The comparison is strict, so with the 5000 ms default a step started at time 0
			// completes on the first poll later than 5000 ms.
			if (inRunningState>stepRunTime) {
				//Step is completed, check if a failure is associated to it...
				if (stubData ==null) {
					step.setCompleted(now);
					step.setStatus(CommandStatus.SUCCESS);
				} else {
					//Complete with the stubbed status and event
					step.setCompleted(now);
					step.setStatus(stubData.getCompletionStatus());

					CommandEvent event=stubData.createEvent();
					event.setIpAddress("TODO...") ;
					step.addEvent(event);
				}


			}

		}

		// Returns the same result object held in cmdMap, so later polls keep changing the object a
		// caller already holds.
		return r;

	}

	@Override
	public CommandKey submit(Command cmd) {
		return submit((InstallApplianceCmd) cmd);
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
