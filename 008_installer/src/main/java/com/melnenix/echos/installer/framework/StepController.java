/*
 * Base controller for steps that run a server command and show its progress. Subclasses supply the
 * view through buildView and register start and abort handlers through the two setters. activate
 * builds the view when none exists and attaches those handlers; deactivate detaches them and drops
 * the view, so each activation after a deactivate builds a fresh one. process takes each
 * CommandResult snapshot, turns its steps into progress beans for the view and, once the command
 * is complete, shows any errors and turns navigation back on.
 */
package com.melnenix.echos.installer.framework;

import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.controllers.InstallController;
import com.melnenix.echos.installer.controllers.StepView;
import com.melnenix.echos.installer.ui.GoToListener;
import com.melnenix.echos.installer.ui.error.ErrorBean;
import com.melnenix.echos.installer.ui.progress.ProgressStepBean;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.thoughtworks.xstream.XStream;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public abstract class StepController extends AbstractController implements GoToListener {
	private Logger LOGGER = LoggerFactory.getLogger(InstallController.class);
	private Button.ClickListener startListener;
	private Button.ClickListener abortListener;
	/**
	 * Read from the static application accessor when each instance is constructed.
	 */
	protected MainApplicationController mainApplicationController = InstallerApplication.getMainApplicationController();
	protected StepView view;

	/**
	 * Called from activate only when no view exists, that is on the first activation and after
	 * each deactivate.
	 */
	protected abstract StepView buildView();

	@Override
	public void activate() {
		super.activate();
		if (view == null) {
			view = buildView();
		}
		// Attaches whatever the listener fields hold at this moment, so the setters must be called
		// before activate.
		view.getStartButton().addListener(startListener);
		view.getAbortButton().addListener(abortListener);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		view.getStartButton().removeListener(startListener);
		view.getAbortButton().removeListener(abortListener);
		// Until the next activate, getView returns null and the next activate calls buildView
		// again.
		view = null;
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}

	@Override
	public Component getView() {
		return view;
	}

	public void setLogger(Logger log) {
		this.LOGGER = log;
	}

	/**
	 * Maps statuses by enum constant name, so each CommandStepResult status needs a StepStatus
	 * constant of the same name; otherwise valueOf throws IllegalArgumentException.
	 */
	protected List<ProgressStepBean> transformToInternal(CommandResult result) {
		List<ProgressStepBean> progressBeans = new ArrayList<ProgressStepBean>(result.getSteps().size());
		List<CommandStepResult> steps = result.getSteps();
		for (CommandStepResult step : steps) {
			ProgressStepBean bean = new ProgressStepBean();
			bean.setId(step.getId());
			bean.setLabel(step.getLabel());
			bean.setStatus(ProgressStepBean.StepStatus.valueOf(step.getStatus().name()));
			progressBeans.add(bean);
		}
		return progressBeans;
	}

	protected void setStartListener(Button.ClickListener start) {
		this.startListener = start;
	}

	protected void setAbortListener(Button.ClickListener abort) {
		this.abortListener = abort;
	}

	protected void process(CommandResult result) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new StringBuilder("Process command result: ").append(result).toString());
		}
		List<ProgressStepBean> progressSteps = transformToInternal(result);
		view.updateProgress(progressSteps);
		// completeProgress is called only when errors exist. Navigation and the Next button are
		// enabled on completion whether or not errors occurred.
		if(result.isComplete()){
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Progress completed");
			}
			boolean withErrors = isErrorsPresent(result);
			if (withErrors) {
				view.completeProgress(withErrors);
			}
			showInstallationErrors(result);
			mainApplicationController.enableNavigation(true);
			getNavigationController().setNextEnabled(true);
		}
	}

	/**
	 * Every event on any step counts as an error, whatever its detail type.
	 */
	protected boolean isErrorsPresent(CommandResult result) {
		List<ErrorBean> errorList = getErrorList(result);
		if(!CollectionUtils.isEmpty(errorList)) {
			return true;
		}
		return false;
	}
	
	protected void showInstallationErrors(CommandResult result) {
		if (LOGGER.isDebugEnabled()) {
			// The whole result is serialised to XML only when debug logging is on.
			XStream xs = new XStream();
			LOGGER.debug(xs.toXML(result));
		}
		List<ErrorBean> errorList = getErrorList(result);		
		if (!CollectionUtils.isEmpty(errorList)) {
			view.showErrorArea(errorList, this);
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("No errors during installation.");
			}
		}
	}

	/**
	 * Builds one ErrorBean per event across all steps. The id is the step id followed by the event
	 * sequence id, so step 3, event 12 gives "312". The error type is set by enum name only when
	 * the event has a detail type.
	 */
	private List<ErrorBean> getErrorList(CommandResult result) {
		List<ErrorBean> errorDTO = new ArrayList<ErrorBean>();
		for (CommandStepResult step : result.getSteps()) {
			for (CommandEvent event : step.getEvents()) {
				ErrorBean dto = new ErrorBean();
				dto.setId(new StringBuilder(String.valueOf(step.getId())).append(event.getSequenceId()).toString());
				dto.setFailedOperation(step.getLabel());
				dto.setHost(event.getIpAddress());
				dto.setMessage(event.getSummary());
				dto.setDetail(event.getDetail());
				if (event.getDetailType() != null) {
					dto.setErrorType(ErrorBean.ErrorType.valueOf(event.getDetailType().name()));
				}
				errorDTO.add(dto);
			}
		}
		return errorDTO;
	}

}
