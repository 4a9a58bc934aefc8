/*
 * Compacts the template repository as a single step inside the submit call and keeps the outcome
 * for getState. doSubmit runs the step first and only then takes a key from the task service, so
 * the compaction has already happened even if obtaining the key fails.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandEventDetailType;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.CompactLocalRepositoryCmd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class CompactLocalRepositoryCmdProcessor extends BaseCmdProcessor<CompactLocalRepositoryCmd> {

	private static final Logger logger = LoggerFactory.getLogger(CompactLocalRepositoryCmdProcessor.class);
	
	@Autowired(required=true)
	private TaskService taskService;
	
	@Autowired(required=true)
	private TemplateRepository tR;
	
	/**
	 * Overwritten by each doSubmit and returned by getState regardless of the key given.
	 */
	private CommandResult commandResult;

	@Override
	protected CommandKey doSubmit(CompactLocalRepositoryCmd request) {
		
		// Capacity 1 because this command always has exactly one step, with id "1" and order 1.
		List<CommandStepResult> steps = new ArrayList<CommandStepResult>(1);
		steps.add(executeStep(1, new Date()));
		
		commandResult = new CommandResult();
		commandResult.setSteps(steps);
		
		String cmdKey = createCommandKey();
		
		return new CommandKey(cmdKey);
	}

	private String createCommandKey() {
		// As in the package processor, the task service's group id becomes the command key as a
		// decimal string.
		Integer groupId = taskService.generateUniqueGroupId();				
		return String.valueOf(groupId);
	}
	
	private CommandStepResult executeStep(int id, Date submittedDate) {
		Throwable caughtT = null;
		Date started = new Date();
		try {
			// A Throwable from compact is captured, not rethrown, so failure shows up as a FAILED
			// step carrying an event rather than as an error from submit.
			tR.compact();
		} catch (Throwable t) {
			caughtT = t;
		}
		Date completed = new Date();
	
		CommandStepResult s = new CommandStepResult();
		s.setId(String.valueOf(id));
		s.setLabel("Compacting local repository");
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
			event.setSummary("Error when compacting local repository");
			// Detail holds the exception message, which may be null.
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
