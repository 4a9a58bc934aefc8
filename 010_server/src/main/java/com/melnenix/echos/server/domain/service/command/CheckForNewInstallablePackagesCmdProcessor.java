/*
 * Installs every package that the package service reports as new, one after another inside the
 * submit call, and records one step result per package. doSubmit takes a submission time and a key
 * from the task service, then runs executeStep for each package with a sequence number starting at
 * 1. The assembled result stays in a field, which getState hands back.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandEventDetailType;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.CheckForNewInstallablePackagesCmd;
import com.melnenix.echos.server.api.domain.service.repository.PackageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class CheckForNewInstallablePackagesCmdProcessor extends BaseCmdProcessor<CheckForNewInstallablePackagesCmd> {

	private static final Logger logger = LoggerFactory.getLogger(CheckForNewInstallablePackagesCmdProcessor.class);

	@Autowired(required=true)
	private PackageService packageService;
	
	@Autowired(required=true)
	private TaskService taskService;

	/**
	 * Replaced on each doSubmit; getState returns it whatever key is passed, so it reflects only
	 * the latest submission on this instance.
	 */
	private CommandResult commandResult;

	@Override
	protected CommandKey doSubmit(CheckForNewInstallablePackagesCmd request) {
		Date submittedDate = new Date();
		String cmdKey = createCommandKey();
		// An empty list yields a result with an empty step list, still under a fresh key.
		List<InstallableTemplatePackageResource> packages = packageService.findNewPackages();
		
		commandResult = new CommandResult();
		// Sequence numbers double as step id and order: three packages give ids "1", "2", "3" with
		// orders 1, 2, 3.
		int nextStepSeqNum = 1;
		List<CommandStepResult> steps = new ArrayList<CommandStepResult>();
		for (InstallableTemplatePackageResource r : packages) {
			CommandStepResult stepResult = executeStep(nextStepSeqNum, r, submittedDate);
			steps.add(stepResult);
			nextStepSeqNum++;
		}
		commandResult.setSteps(steps);

		return new CommandKey(cmdKey);
	}
	
	private String createCommandKey() {
		// The group id from the task service becomes the command key as its decimal string.
		Integer groupId = taskService.generateUniqueGroupId();				
		return String.valueOf(groupId);
	}
	
	private CommandStepResult executeStep(int id, InstallableTemplatePackageResource r, Date submittedDate) {
		Throwable caughtT = null;
		Date started = new Date();
		// Any Throwable from the install is kept rather than thrown, so one failing package marks
		// its own step FAILED and the loop goes on to the next.
		try {
			packageService.installPackage(r);
		} catch (Throwable t) {
			caughtT = t;
		}
		Date completed = new Date();
	
		CommandStepResult s = new CommandStepResult();
		s.setId(String.valueOf(id));
		s.setLabel(r.getTemplatePackageName());
		s.setOrder(id);
		s.setSubmitted(submittedDate);
		s.setStarted(started);
		s.setCompleted(completed);
		if (caughtT == null) {
			s.setStatus(CommandStatus.SUCCESS);
		}
		else {
			s.setStatus(CommandStatus.FAILED);
			CommandEvent event = new CommandEvent();
			event.setIpAddress("N/A");
			event.setSummary("Error when installing package: " + r.getTemplatePackageName() + " from " + r.getResourceUrl().toExternalForm());
			// The detail is the exception message, which can be null.
			event.setDetail(caughtT.getMessage());
			event.setDetailType(CommandEventDetailType.TEXT);
			s.addEvent(event);
		}
		return s;
	}

    public CommandResult getState(CommandKey cmdKey) {
        return commandResult;
    } 
	
}
