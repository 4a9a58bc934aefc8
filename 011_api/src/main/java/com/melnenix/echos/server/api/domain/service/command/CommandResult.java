/*
 * Combines an ordered list of step results into one command-wide view. Status and the submitted,
 * started and completed dates are not stored; each call recomputes them by scanning the steps, so
 * they follow any change to those steps. The cmdKey and label are plain carried values. Most
 * methods loop over steps directly, so setSteps must be given a non-null list, and each step a
 * non-null status, before they are called.
 */
package com.melnenix.echos.server.api.domain.service.command;

import java.util.Date;
import java.util.List;

/**
 * Representation of the information for an ordered collection of commands.
 * 
 * 
 */
public class CommandResult {

	public CommandResult() {}
	
	private CommandKey cmdKey;
	private String label;
	private List<CommandStepResult> steps;


	public List<CommandStepResult> getSteps() {
		return steps;
	} 
	public void setSteps(List<CommandStepResult> steps) {
		this.steps = steps;
	}
	
	
	/**
	 * True only when every step is complete; an empty list gives true.
	 */
	public boolean isComplete() {
		boolean complete = true;
		for (CommandStepResult si : steps) {
			if (!si.isComplete()) {
				complete = false;
				break;
			}
		}
		return complete;
	}	
	
	/**
	 * Running means the steps are neither all complete nor all waiting; for example [SUCCESS,
	 * WAITING] gives false for both checks, so this returns true.
	 */
	public boolean isRunning() {
		return !isComplete() && !isWaiting();
	}	
	
	/**
	 * True only if every step is WAITING; like isComplete, an empty list gives true, so getStatus
	 * reports WAITING for a command with no steps.
	 */
	public boolean isWaiting() {
		boolean waiting = true;
		for (CommandStepResult si : steps) {
			if (!si.getStatus().equals(CommandStatus.WAITING)) {
				waiting = false;
				break;
			}
		}
		return waiting;
	}	
	
	/**
	 * Returns the first WAITING step in list order, or null when none is waiting.
	 */
	public CommandStepResult getNextStepToRun() {
		CommandStepResult nextStep = null;
		for (CommandStepResult si : steps) {
			if (si.getStatus().equals(CommandStatus.WAITING)) {
				nextStep = si;
				break;
			}
		}
		return nextStep;
	}	

	/**
	 * Unlike the other scans, this one tolerates a null or empty list and returns null.
	 */
	public CommandStepResult getFirstStep() {
		return steps != null && steps.size() > 0 ? steps.get(0) : null;
	}	
	
	/**
	 * Returns the first RUNNING step in list order, or null.
	 */
	public CommandStepResult getRunningStep() {
		CommandStepResult runningStep = null;
		for (CommandStepResult si : steps) {
			if (si.getStatus().equals(CommandStatus.RUNNING)) {
				runningStep = si;
				break;
			}
		}
		return runningStep;
	}	

	public CommandKey getCmdKey() {
		return cmdKey;
	}
	public void setCmdKey(CommandKey cmdKey) {
		this.cmdKey = cmdKey;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The checks run in the order running, waiting, complete. Among completed steps any FAILED
	 * wins over CANCELLED: [CANCELLED, FAILED] gives FAILED, [CANCELLED, SUCCESS] gives CANCELLED,
	 * and all SUCCESS gives SUCCESS.
	 */
	public CommandStatus getStatus() {
		
		if (isRunning()) return CommandStatus.RUNNING;
		if (isWaiting()) return CommandStatus.WAITING;
			
		if (isComplete()) {

			boolean cancelled = false;
			boolean failed = false;

			for (CommandStepResult si : steps) {
				if (si.getStatus().equals(CommandStatus.FAILED)) {
					failed = true;
					break;
				}
				if (si.getStatus().equals(CommandStatus.CANCELLED)) {
					cancelled = true;
				}
			}
			if (failed) return CommandStatus.FAILED;
			if (cancelled) return CommandStatus.CANCELLED;
			
			return CommandStatus.SUCCESS;
		}
		// We're in trouble if we get here.
		throw new RuntimeException("Unexpected status");
	}


	
	/**
	 * Earliest non-null submitted date across the steps, or null if no step has one; steps without
	 * a date are skipped.
	 */
	public Date getSubmitted() {
		Date submitted = null;
		for (CommandStepResult si : steps) {
			Date stepSubmitted = si.getSubmitted();
			if (stepSubmitted == null) {
				continue;
			}
			if (submitted == null) {
				submitted = stepSubmitted;
			} else if (submitted.after(stepSubmitted)) {
				submitted = stepSubmitted;
			}
		}
		return submitted;
	}
	/**
	 * Same earliest-date scan, over the started dates.
	 */
	public Date getStarted() {
		Date started = null;
		for (CommandStepResult si : steps) {
			Date stepStarted = si.getStarted();
			if (stepStarted == null) {
				continue;
			}
			if (started == null) {
				started = stepStarted;
			} else if (started.after(stepStarted)) {
				started = stepStarted;
			}
		}
		return started;
	}
	/**
	 * Latest completed date, returned only once every step is complete; otherwise null, even if
	 * some steps have already finished.
	 */
	public Date getCompleted() {
		Date completed = null;
		if (isComplete()) {
			for (CommandStepResult si : steps) {
				Date stepCompleted = si.getCompleted();
				if (stepCompleted == null) {
					continue;
				}
				if (completed == null) {
					completed = stepCompleted;
				} else if (completed.before(stepCompleted)) {
					completed = stepCompleted;
				}
			}
		} else {
			completed = null;
		}
		return completed;
	}
	
	
	
	@Override
	public String toString() {
		return "CommandResult [cmdKey=" + cmdKey + ", label=" + label
				+ ", steps=" + steps + "]";
	}
	
}
