package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleStateMap;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandEventDetailType;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostData;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostsCmd;
import com.melnenix.echos.server.domain.service.host.HostTasks;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Validates the hosts of an appliance: one host validation task per host, each host in its own
 * partition so that the hosts are validated at the same time.
 */
@Configurable
public class ValidateHostsCmdProcessor extends BaseCmdProcessor<ValidateHostsCmd> {

	@Autowired(required = true)
	private TaskService taskService;

	@Autowired
	private HostTasks hostTasks;

	@Autowired
	private ApplianceAssemblyService aaService;

	@Override
	protected CommandKey doSubmit(ValidateHostsCmd cmd) {
		UserContext uc = sessionService.getCurrentUserContext();
		Integer groupId = taskService.generateUniqueGroupId();
		String applianceXml = aaService.toXml(cmd.getAppliance());
		ModuleStateMap targetStateMap = cmd.getModuleNameToRuntimeStatusMap();
		if (targetStateMap == null) {
			targetStateMap = new ModuleStateMap();
		}

		List<ValidateHostData> hosts = cmd.getHostsToValidate();
		int partitionId = 0;
		for (ValidateHostData host : hosts) {
			hostTasks.submitHostValidationTask(host, applianceXml, uc, groupId, 1,
					hosts.size(), 0, partitionId++, targetStateMap);
		}
		return new CommandKey(String.valueOf(groupId));
	}

	@Override
	public CommandResult getState(CommandKey cmdKey) {
		Integer groupId = Integer.valueOf(cmdKey.getId());
		CommandResult r = new CommandResult();
		r.setCmdKey(cmdKey);
		r.setLabel("Validate Hosts");
		List<CommandStepResult> steps = new ArrayList<CommandStepResult>();
		int order = 1;
		for (Task t : taskService.findByGroupId(groupId)) {
			steps.add(getStepState(t, order++));
		}
		r.setSteps(steps);
		return r;
	}

	private CommandStepResult getStepState(Task t, int order) {
		CommandStepResult s = new CommandStepResult();
		s.setId(String.valueOf(t.getTaskId()));
		s.setLabel(t.getName());
		s.setOrder(order);
		s.setSubmitted(t.getSubmittedDate());
		s.setStarted(t.getStartedDate());
		s.setCompleted(t.getCompletedDate());
		s.setStatus(getCommandStatus(t));
		if (Result.ERROR == t.getResult()) {
			CommandEvent event = new CommandEvent();
			event.setIpAddress(t.getTaskProperties().getString("ipAddress"));
			event.setSummary(t.getProgressMessage());
			event.setErrorCode(t.getErrorCode());
			if (t.getRemoteLogUrl() != null) {
				event.setDetail(t.getRemoteLogUrl());
				event.setDetailType(CommandEventDetailType.URL);
			} else {
				event.setDetail(t.getProgressMessage());
				event.setDetailType(CommandEventDetailType.TEXT);
			}
			s.addEvent(event);
		}
		return s;
	}

	private CommandStatus getCommandStatus(Task t) {
		TaskStatus s = t.getTaskStatus();
		Result r = t.getResult();
		if (s == TaskStatus.SUBMITTED) {
			return CommandStatus.WAITING;
		} else if (s == TaskStatus.WAITING || s == TaskStatus.RUNNING) {
			return CommandStatus.RUNNING;
		} else if (s == TaskStatus.COMPLETE) {
			if (r == Result.ERROR) {
				return CommandStatus.FAILED;
			} else if (r == Result.CANCEL) {
				return CommandStatus.CANCELLED;
			}
			return CommandStatus.SUCCESS;
		}
		throw new RuntimeException("Unexpected task state: status=" + s + ", result=" + r);
	}
}
