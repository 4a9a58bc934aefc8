/*
 * Queues background tasks that refresh the remote state of an appliance's modules, then rebuilds
 * the command's progress from those tasks. doSubmit chooses the modules (all of them, only
 * installed ones, and optionally only those in error). doSubmitInternal queues one agent
 * validation task per distinct host and port, then one state check per module, all under one group
 * id that becomes the returned CommandKey. getState finds the tasks by that id and turns each into
 * a step, with a status and, for failed tasks, events built from validation messages, log URLs or
 * progress messages.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandEventDetailType;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.GetApplianceStateCmd;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostData;
import com.melnenix.echos.server.domain.service.host.HostTasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class GetApplianceStateCmdProcessor extends BaseCmdProcessor<GetApplianceStateCmd> {

	private static final Logger logger = LoggerFactory
			.getLogger(GetApplianceStateCmdProcessor.class);

	@Autowired(required = true)
	private ApplianceNodeService applianceNodeService;

	@Autowired(required = true)
	private TaskService taskService;

	@Autowired(required = true)
	private ModuleService moduleService;

	@Autowired
	private HostTasks hostTasks;

	@Override
	protected CommandKey doSubmit(final GetApplianceStateCmd cmd) {
		final UserContext uc = sessionService.getCurrentUserContext();
		final int applianceId = cmd.getApppliance().getApplianceId()
				.intValue();

		// Every task queued below shares this id, and getState later finds them all through the
		// CommandKey built from it.
		final Integer groupId = this.taskService.generateUniqueGroupId();

		CommandKey key = null;
		List modules = null;
		// With skipNotInstalled, the list is built from the runtime status stored on the appliance
		// node; otherwise it is every module of the submitted appliance configuration.
		if (cmd.isSkipNotInstalled()) {
			modules = this.getInstalledModules(cmd.getApppliance());
		} else {
			modules = cmd.getApppliance().getAllModules();
		}
		final ApplianceNode applianceNode = this.applianceNodeService
				.findApplianceNodeById(applianceId);

		// if the flag is set to true we need to filter the modules list to make
		// sure we only pass in modules that need state to be refreshed
		if (cmd.isOnlyCheckModulesInError()) {
			// Iterator.remove drops modules while walking the list; each remaining module must
			// have a matching node in applianceNode, because its runtime status is read directly.
			final Iterator moduleIterator = modules.iterator();
			while (moduleIterator.hasNext()) {
				final Module m = (Module) moduleIterator.next();
				final ModuleNode node = applianceNode.findModuleNode(m
						.getApplication().getName(), m.getName());
				if (!node.getRuntimeStatus().isError())// removes module from
														// list if module is not
														// in error state
					moduleIterator.remove();
			}
		}
		key = this.doSubmitInternal(cmd, modules, applianceId, uc, groupId);
		cmd.setApplianceNodeService(this.applianceNodeService);
		return key;
	}

	private CommandKey doSubmitInternal(final GetApplianceStateCmd request,
			final Collection<Module> modules, final int applianceId,
			final UserContext uc, final Integer groupId) {
		// A null concurrentId and an empty partition map mean no partitioning, so partitionIds.get
		// returns null for every host and module.
		Integer taskSeq = null;
		// This means that partitioning should not be done.
		Integer concurrentId = null;
		Map<Module, Integer> partitionIds = new HashMap<Module, Integer>();
		if (request.isExecuteInParallel()) {
			concurrentId = Integer.valueOf(1);
			// In parallel mode each module is mapped to a partition by host, using the request's
			// threshold.
			partitionIds = ConcurrentModuleTaskPartitionUtil
					.doPartitionByHost(modules, request
							.getParallelExecutionThreshold());
		}
		taskSeq = Integer.valueOf(1);
		// Hosts are keyed by IP address and port joined as one string, so several modules on the
		// same host and port share one validation task.
		final Map<String, ValidateHostData> hostMap = new HashMap<String, ValidateHostData>();
		final Map<String, Integer> hostPartitionMap = new HashMap<String, Integer>();
		for (final Module m : modules) {
			final String ipAddress = m.getHostIpAddress();
			final String port = m.getPort();
			if (!hostMap.containsKey(ipAddress + port)) {
				final ValidateHostData hostdata = new ValidateHostData();
				hostdata.setHostIpAddress(ipAddress);
				hostdata.setPort(port);
				hostMap.put(ipAddress + port, hostdata);
				// A host takes the partition of the first module seen on it.
				hostPartitionMap.put(ipAddress + port, partitionIds.get(m));
			}

		}

		// Each module and each distinct host gets one task; for example, 5 modules on 2 hosts give
		// a group size of 7.
		final int groupSize = modules.size() + hostMap.size();

		// Host validations are queued first, so they take sequence numbers 1 to hostCount and the
		// module checks follow; HashMap order decides which host gets which number.
		for (final ValidateHostData hostdata : hostMap.values()) {
			final Integer partitionId = hostPartitionMap.get(hostdata
					.getHostIpAddress()
					+ hostdata.getPort());
			// Post-increment hands out the current number, then advances it for the next task.
			this.hostTasks.submitAgentValidationTask(hostdata, uc, groupId,
					taskSeq++, groupSize, 0, partitionId);

		}

		for (final Module m : modules) {
			final String applicationName = m.getApplication().getName();
			final String moduleName = m.getName();
			// Numbering continues from the last host task; in the 5-module, 2-host example these
			// checks get 3 to 7.
			this.moduleService.checkModuleRemoteStateInGroup(applianceId,
					applicationName, moduleName, uc, groupId, taskSeq++, Integer
							.valueOf(groupSize), true, partitionIds.get(m),
					concurrentId);
		}
		// The group id is carried as a string and parsed back into an Integer by getState.
		return new CommandKey(String.valueOf(groupId));

	}

	/**
	 * Walks the stored node's applications and modules, keeps those whose runtime status is not
	 * NOTINSTALLED and maps each back to the submitted appliance's Module by application and
	 * module name. Nodes with no matching module are dropped, and the order follows the sets'
	 * iteration order.
	 */
	private List<Module> getInstalledModules(final Appliance appliance) {
		final List<Module> installed = new Vector<Module>();
		final ApplianceNode applianceNode = this.applianceNodeService
				.findApplianceNodeById(appliance.getApplianceId().intValue());
		final Set<ApplicationNode> applicationNodes = applianceNode
				.getApplicationSet();
		for (final ApplicationNode applicationNode : applicationNodes) {
			final Set<ModuleNode> moduleNodes = applicationNode.getModuleSet();
			for (final ModuleNode moduleNode : moduleNodes) {
				if (!ModuleRuntimeState.NOTINSTALLED.equals(moduleNode
						.getRuntimeStatus())) {
					final Module m = appliance.findModule(applicationNode
							.getName(), moduleNode.getName());
					if (m != null) {
						installed.add(m);
					}
				}
			}
		}
		return installed;
	}

	/**
	 * Produces one step per task, in the order the tasks are given.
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
	 * Step id and order both come from the task's group sequence number, so host validations sort
	 * before module checks; events are attached only when the task result is ERROR.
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
		if (Result.ERROR == t.getResult()) {
			final TaskProperties props = t.getTaskProperties();
			// For config validation failures, the appliance revision named by the
			// configRevisionNum property is loaded and each of its validation messages becomes an
			// event linking to the item it targets.
			if (t.getTaskType().getId().equals("VALIDATE-APPLIANCE-CONFIG")) {
				final int applianceId = t.getApplianceId();
				final int configRevision = props
						.getInteger("configRevisionNum");
				final Appliance a = this.applianceNodeService
						.findApplianceRevision(applianceId, configRevision);
				final List allMsgs = a.findAllValidationMessages();
				if (allMsgs.size() > 0) {
					final Iterator i = allMsgs.iterator();
					while (i.hasNext()) {
						final ValidationMessage m = (ValidationMessage) i
								.next();
						final CommandEvent event = new CommandEvent();
						event.setIpAddress(t.getTaskProperties().getString(
								"ipAddress"));
						event.setSummary(m.getMessage());
						event.setDetail(String.valueOf(m.getTargetId()));
						event
								.setDetailType(CommandEventDetailType.LINK_TO_CONFIGURATION_ITEM);
						s.addEvent(event);
					}
				} else {
					final CommandEvent event = new CommandEvent();
					event.setIpAddress(t.getTaskProperties().getString(
							"ipAddress"));
					event.setSummary(t.getProgressMessage());

					// The remote log URL is preferred as the detail; without it, the progress
					// message is repeated as plain text.
					if (t.getRemoteLogUrl() != null) {
						event.setDetail(t.getRemoteLogUrl());
						event.setDetailType(CommandEventDetailType.URL);
					} else {
						event.setDetail(t.getProgressMessage());
						event.setDetailType(CommandEventDetailType.TEXT);
					}
					s.addEvent(event);
				}
			} else {
				final CommandEvent event = new CommandEvent();
				event.setIpAddress(t.getTaskProperties().getString("ipAddress"));
				event.setSummary(t.getProgressMessage());

				if (t.getRemoteLogUrl() != null) {
					event.setDetail(t.getRemoteLogUrl());
					event.setDetailType(CommandEventDetailType.URL);
				} else {
					event.setDetail(t.getProgressMessage());
					event.setDetailType(CommandEventDetailType.TEXT);
				}
				s.addEvent(event);
			}

		}
		return s;
	}

	/**
	 * WAITING maps to RUNNING and SUBMITTED to WAITING; a COMPLETE task must have an ERROR,
	 * SUCCESS or CANCEL result. Any other combination throws, which makes the whole getState call
	 * fail.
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
		// A non-numeric key id makes Integer.valueOf throw NumberFormatException.
		final Integer groupId = Integer.valueOf(cmdKey.getId());
		final CommandResult r = new CommandResult();
		r.setCmdKey(cmdKey);
		r.setLabel("Get Appliance State");
		// Steps follow the order in which findByGroupId returns the tasks.
		final List allTasks = this.taskService.findByGroupId(groupId);
		r.setSteps(this.generateSteps(allTasks));
		return r;
	}
}
