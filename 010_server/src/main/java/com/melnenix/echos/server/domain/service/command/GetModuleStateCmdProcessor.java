/*
 * Queues a remote state check for a single module as a one-task group and reports its progress.
 * doSubmit takes a new group id from the task service, queues the check and returns the id as the
 * CommandKey. getState loads the tasks of that group and turns each one into a step that has a
 * status but no events.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.GetModuleStateCmd;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class GetModuleStateCmdProcessor extends BaseCmdProcessor<GetModuleStateCmd> {

	private static final Logger logger = LoggerFactory
			.getLogger(GetModuleStateCmdProcessor.class);

	@Autowired(required = true)
	private TaskService taskService;

	@Autowired(required = true)
	private ModuleService moduleService;

	@Override
	protected CommandKey doSubmit(final GetModuleStateCmd request) {
		final UserContext uc = sessionService.getCurrentUserContext();
		// This id is the only link between the queued task and later getState calls.
		final Integer groupId = this.taskService.generateUniqueGroupId();
		// The check is queued as sequence 1 of a group of size 1, and no partition or concurrency
		// values are passed.
		this.moduleService.checkModuleRemoteStateInGroup(request
				.getApplianceId().intValue(), request.getApplicationName(),
				request.getModuleName(), uc, groupId, Integer.valueOf(1), Integer
						.valueOf(1), true);
		return new CommandKey(String.valueOf(groupId));
	}

	/**
	 * Produces one step per task, in the order the tasks are given; a single-task group gives a
	 * single step.
	 */
	private List<CommandStepResult> generateSteps(final List<Task> tasks) {
		final List<CommandStepResult> steps = new ArrayList<CommandStepResult>();
		for (final Task t : tasks) {
			final CommandStepResult s = this.getStepState(t);
			steps.add(s);
		}
		return steps;
	}

	/**
	 * Unlike the appliance-wide processor, no events are attached, so a failed check reports only
	 * the FAILED status.
	 */
	private CommandStepResult getStepState(final Task t) {
		final CommandStepResult s = new CommandStepResult();
		s.setId(String.valueOf(t.getTaskGroupSeqNum()));
		s.setLabel(t.getName());
		s.setOrder(t.getTaskGroupSeqNum());
		s.setSubmitted(t.getSubmittedDate());
		s.setStarted(t.getStartedDate());
		s.setCompleted(t.getCompletedDate());
		s.setStatus(this.getCommandStatus(t));
		return s;
	}

	/**
	 * WAITING maps to RUNNING and SUBMITTED to WAITING; a COMPLETE task must have an ERROR,
	 * SUCCESS or CANCEL result, and any other state throws.
	 */
	private CommandStatus getCommandStatus(final Task t) {
		final TaskStatus s = t.getTaskStatus();
		final Result r = t.getResult();

		if (s == TaskStatus.WAITING) {
			return CommandStatus.RUNNING;
		} else if (s == TaskStatus.COMPLETE) {
			if (r == Result.ERROR) {
				return CommandStatus.FAILED;
			} else if (r == Result.SUCCESS) {
				return CommandStatus.SUCCESS;
			} else if (r == Result.CANCEL) {
				return CommandStatus.CANCELLED;
			}
			throw new RuntimeException("Unexpected task state: " + "status="
					+ s + ", result=" + r);
		} else if (s == TaskStatus.RUNNING) {
			return CommandStatus.RUNNING;
		} else if (s == TaskStatus.SUBMITTED) {
			return CommandStatus.WAITING;
		}
		throw new RuntimeException("Unexpected task state: " + "status=" + s);
	}

	@Override
	public CommandResult getState(final CommandKey cmdKey) {
		// The key id must be the numeric group id produced by doSubmit, or Integer.valueOf throws
		// NumberFormatException.
		final Integer groupId = Integer.valueOf(cmdKey.getId());
		final CommandResult r = new CommandResult();
		r.setCmdKey(cmdKey);
		r.setLabel("Get Module State");
		final List allTasks = this.taskService.findByGroupId(groupId);
		r.setSteps(this.generateSteps(allTasks));
		return r;
	}
}
