/*
 * Rolls back an appliance install by uninstalling its modules as one task group, and reports that
 * group's progress as command steps. doSubmit first marks an existing appliance as DRAFT, or saves
 * a new one. It then registers the appliance's hosts and picks the modules to remove from their
 * stored runtime states. Each chosen module gets an uninstall call under one shared group id,
 * numbered from 1. getState loads the group's tasks and turns each into a step. A failed appliance
 * validation task is expanded into one event per validation message.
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
import com.melnenix.echos.server.api.domain.service.command.type.RollbackInstallCmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
@SuppressWarnings({ "unchecked", "rawtypes" })
public class RollbackInstallCmdProcessor extends
		BaseCmdProcessor<RollbackInstallCmd> {

	private static final Logger logger = LoggerFactory
			.getLogger(RollbackInstallCmdProcessor.class);

	@Autowired(required = true)
	private ApplianceNodeService applianceNodeService;

	@Autowired(required = true)
	private TaskService taskService;

	@Autowired(required = true)
	private ModuleService moduleService;

	@Override
	protected CommandKey doSubmit(RollbackInstallCmd request) {
		UserContext uc = sessionService.getCurrentUserContext();

		Appliance appliance = request.getApppliance();
		// An appliance that already has an id is set to DRAFT; otherwise it is saved first, and
		// the new id is set on the appliance object before the modules are looked up.
		int applianceId = -1;
		if (appliance.getApplianceId() != null) {
			applianceId = appliance.getApplianceId().intValue();
			applianceNodeService.updateApplianceConfigurationStatus(
					applianceId, "DRAFT", uc);
		} else {
			applianceId = applianceNodeService
					.saveAppliance(request.getApppliance(), uc);
			appliance.setId(applianceId);
		}

		List<Module> modulesToUninstall = getModulesToUninstall(appliance,
				request);

		// Each call gets its 1-based position and the total count: three modules are submitted as
		// 1, 2 and 3, each with total 3.
		Integer uninstallSeq = 1;
		Integer groupId = taskService.generateUniqueGroupId();
		for (Module m : modulesToUninstall) {

			moduleService
					.uninstallModuleAndKeepHostInGroup(applianceId, m
							.getApplication().getName(), m.getName(), uc,
							groupId, uninstallSeq++, modulesToUninstall.size());
		}
		request.setApplianceNodeService(applianceNodeService);
		return new CommandKey(String.valueOf(groupId));
	}

	// Loads the stored appliance node and registers the appliance's hosts against it. Each module
	// is then checked by the runtime state recorded on its node.
	private List<Module> getModulesToUninstall(Appliance appliance,
			RollbackInstallCmd request) {
		ApplianceNode an = applianceNodeService.findApplianceNodeById(appliance
				.getApplianceId().intValue());
		applianceNodeService.registerHostsForAppliance(an.getId(), appliance,
				sessionService.getCurrentUserContext());

		List<Module> toUninstall = new Vector<Module>();
		for (Module m : appliance.getAllModules()) {
			String applicationName = m.getApplication().getName();
			String moduleName = m.getName();
			ModuleNode moduleNode = an.getModuleNode(applicationName,
					moduleName);
			ModuleRuntimeState currentStatus = moduleNode.getRuntimeStatus();
			// A module that is not installed is skipped in both modes.
			if (ModuleRuntimeState.NOTINSTALLED.equals(currentStatus)) {
				// Skip this step, nothing to do here.
				continue;
			}
			// When only failed modules are rolled back, check the current
			// runtime state of each module
			if (request.isRollbackOnlyFailed()) {
				// In failed-only mode, a module is kept only if it is in ERROR_INSTALL,
				// ERROR_UPDATE or ERROR_UNINSTALL; any other state is logged and skipped.
				if ((currentStatus == ModuleRuntimeState.ERROR_INSTALL)
						|| (currentStatus == ModuleRuntimeState.ERROR_UPDATE)
						|| (currentStatus == ModuleRuntimeState.ERROR_UNINSTALL)) {
					toUninstall.add(m);
				} else {
					logger.info("Skipping uninstall of module in state: "
							+ currentStatus);
				}
			}

			else {
				// In full rollback, every module that is not in NOTINSTALLED is uninstalled.
				toUninstall.add(m);
			}

		}
		return toUninstall;
	}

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
		s.setId(String.valueOf(t.getTaskGroupSeqNum()));
		// The label here is always the task name, even when the task has a progress message.
		s.setLabel(t.getName());
		s.setOrder(t.getTaskGroupSeqNum());
		s.setSubmitted(t.getSubmittedDate());
		s.setStarted(t.getStartedDate());
		s.setCompleted(t.getCompletedDate());
		s.setStatus(getCommandStatus(t));

		// Failed tasks produce events, and their content depends on the task type.
		if (Result.ERROR == t.getResult()) {
			TaskProperties props = t.getTaskProperties();

			// TODO: change to use static variable
			if (t.getTaskType().getId().equals("VALIDATE-APPLIANCE-CONFIG")) {
				// The appliance revision that was validated is found from the task's appliance id
				// and its "configRevisionNum" property.
				int applianceId = t.getApplianceId();
				int configRevision = props.getInteger("configRevisionNum");

				Appliance a = applianceNodeService.findApplianceRevision(
						applianceId, configRevision);
				List<ValidationMessage> allMsgs = a
						.findAllValidationMessages();
				// Each validation message becomes its own event, with the message's target id as a
				// link to the configuration item. When there are no messages, a single generic
				// event is added instead.
				if (allMsgs.size() > 0) {
					for (ValidationMessage m : allMsgs) {
						CommandEvent event = new CommandEvent();
						event.setIpAddress(t.getTaskProperties().getString(
								"ipAddress"));
						event.setSummary(m.getMessage());
						event.setDetail(String.valueOf(m.getTargetId()));
						event
								.setDetailType(CommandEventDetailType.LINK_TO_CONFIGURATION_ITEM);
						s.addEvent(event);
					}
				} else {
					CommandEvent event = new CommandEvent();
					event.setIpAddress(t.getTaskProperties().getString(
							"ipAddress"));
					event.setSummary(t.getProgressMessage());
					// The remote log URL is used as the detail when there is one; otherwise the
					// progress message is repeated as text.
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
				// Failed tasks of any other type get one event, built the same way as the
				// validation fallback above.
				CommandEvent event = new CommandEvent();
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

	// Uses the same mapping as provisioning: WAITING and RUNNING show as RUNNING, SUBMITTED as
	// WAITING, and COMPLETE maps by its result. Any unexpected combination throws a
	// RuntimeException, which fails the whole getState call.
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

		// A key id that is not a number throws NumberFormatException before any tasks are loaded.
		Integer groupId = Integer.valueOf(cmdKey.getId());
		CommandResult r = new CommandResult();
		r.setCmdKey(cmdKey);
		r.setLabel("Uninstall Appliance");
		List<Task> allTasks = taskService.findByGroupId(groupId);
		r.setSteps(generateSteps(allTasks));
		return r;
	}
}
