/*
 * Submits host provisioning, or a preview of it, as one group of tasks, and later reports that
 * group's progress as command steps. doSubmit turns the request's appliance into XML, gathers the
 * hosts into a map and hands the map's values to HostTasks under a newly generated task group id.
 * That id, as a string, is the returned command key. getState parses the key back into the group
 * id, loads the group's tasks and converts each one through getStepState and getCommandStatus. The
 * group id is the only link between a submission and its later status queries.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandEventDetailType;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.ProvisionHostData;
import com.melnenix.echos.server.api.domain.service.command.type.ProvisionHostsCmd;
import com.melnenix.echos.server.domain.service.host.HostTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ProvisionHostsCmdProcessor extends
		BaseCmdProcessor<ProvisionHostsCmd> {
	private static final Logger logger = LoggerFactory
			.getLogger(ProvisionHostsCmdProcessor.class);

	@Autowired
	private TaskService taskService;
	@Autowired
	private HostTasks hostTasks;
	@Autowired
	private ApplianceAssemblyService aaService;

	@Override
	protected CommandKey doSubmit(ProvisionHostsCmd request) {
		UserContext uc = sessionService.getCurrentUserContext();
		// Every task submitted below shares this group id, and it becomes the command key, which
		// is how getState finds those tasks again.
		Integer groupId = taskService.generateUniqueGroupId();
		// step 1: get appliance xml from appliance object.
		Appliance appliance = request.getAppliance();
		String applianceXml = aaService.toXml(appliance);

		// step 2: build a map of unique ProvisionHostData objects. This should
		// be done since the appliance can have repeated host.
		Map<String, ProvisionHostData> hosts = new HashMap<String, ProvisionHostData>();
		for (ProvisionHostData hd : request.getHostsToProvision()) {
			if (!hosts.containsKey(hd.getHostIpAddress())) {
				hosts.put(hd.getHostName(), hd);
			}
		}

		// step 3: submit the host provisioning tasks for all hosts in the map
		if (request.isPreview()) {
			hostTasks.submitHostProvisioningPreviewTask(hosts.values(),
					applianceXml, uc, groupId);
		} else {
			hostTasks.submitHostProvisioningTasks(hosts.values(), applianceXml,
					uc, groupId);
		}

		// For example, group id 42 becomes key "42", which getState turns back into 42 with
		// Integer.valueOf.
		return new CommandKey(String.valueOf(groupId));
	}

	// One step per task, kept in the order findByGroupId returns the tasks.
	private List<CommandStepResult> generateSteps(List<Task> tasks) {

		List<CommandStepResult> steps = new ArrayList<CommandStepResult>();
		for (Task t : tasks) {
			CommandStepResult s = getStepState(t);
			steps.add(s);
		}
		return steps;
	}

	private CommandStepResult getStepState(Task t) {
		CommandStepResult s = new CommandStepResult();
		// The task's sequence number within its group serves as both the step id and its order.
		s.setId(String.valueOf(t.getTaskGroupSeqNum()));
		String msg = t.getProgressMessage();
		// When a task has no progress message, its name is used as the label instead.
		if (msg == null) {
			msg = t.getName();
		}
		s.setLabel(msg);
		s.setOrder(t.getTaskGroupSeqNum());
		s.setSubmitted(t.getSubmittedDate());
		s.setStarted(t.getStartedDate());
		s.setCompleted(t.getCompletedDate());
		s.setStatus(getCommandStatus(t));
		// Only failed tasks get an event: the task's progress state is both summary and detail,
		// and the IP address comes from the task's "ipAddress" property.
		if (Result.ERROR == t.getResult()) {
			CommandEvent event = new CommandEvent();
			event.setSummary(t.getTaskProgressState());
			event.setIpAddress(t.getTaskProperties().getString("ipAddress"));
			event.setErrorCode(t.getErrorCode());
			event.setDetail(t.getTaskProgressState());
			event.setDetailType(CommandEventDetailType.TEXT);
			s.addEvent(event);
		}

		return s;
	}

	// WAITING and RUNNING tasks both show as RUNNING, SUBMITTED shows as WAITING, and a COMPLETE
	// task maps by its result. A COMPLETE task whose result is not ERROR, SUCCESS or CANCEL, or
	// any other task status, throws a RuntimeException, which aborts the whole getState call.
	private CommandStatus getCommandStatus(Task t) {
		TaskStatus s = t.getTaskStatus();
		Result r = t.getResult();

		if (s == TaskStatus.WAITING) {
			return CommandStatus.RUNNING;
		}

		if (s == TaskStatus.COMPLETE) {
			if (r == Result.ERROR) {
				return CommandStatus.FAILED;
			} else if (r == Result.SUCCESS) {
				return CommandStatus.SUCCESS;
			} else if (r == Result.CANCEL) {
				return CommandStatus.CANCELLED;
			} else {
				throw new RuntimeException("Unexpected task state: status=" + s
						+ ", result=" + r);
			}
		}

		if (s == TaskStatus.RUNNING) {
			return CommandStatus.RUNNING;
		}

		if (s == TaskStatus.SUBMITTED) {
			return CommandStatus.WAITING;
		}

		throw new RuntimeException("Unexpected task state: status=" + s);
	}

	@Override
	public CommandResult getState(CommandKey cmdKey) {

		// Integer.valueOf throws NumberFormatException if the key id is not a number.
		Integer groupId = Integer.valueOf(cmdKey.getId());
		CommandResult r = new CommandResult();
		r.setCmdKey(cmdKey);
		r.setLabel("Host Provisioning");
		List<Task> allTasks = taskService.findByGroupId(groupId);
		r.setSteps(generateSteps(allTasks));
		return r;
	}

}
