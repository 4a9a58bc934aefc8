package com.melnenix.echos.server.client.messages;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The result of a silent install: its phases (validating hosts, installing, starting ...), each with
 * the steps it took and whether they succeeded. The silent install client writes it as the results file.
 */
public class SilentInstallResult {

	private Date startTime;

	private Date endTime;

	private int successfulSteps;

	private int failedSteps;

	private List<Phase> phases = new ArrayList<Phase>();

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public synchronized Phase addPhase(String name) {
		Phase phase = new Phase(name);
		phases.add(phase);
		return phase;
	}

	/**
	 * Counts a completed step.
	 */
	public synchronized void trackStepSuccess(boolean success) {
		if (success) {
			successfulSteps++;
		} else {
			failedSteps++;
		}
	}

	public static class Phase {

		private String name;

		private List<InstallStep> steps = new ArrayList<InstallStep>();

		public Phase(String name) {
			this.name = name;
		}

		public synchronized void addStep(String label, boolean success) {
			steps.add(new InstallStep(label, success));
		}

		public synchronized void addValidationStep(String label, boolean success, String target, String ipAddress) {
			steps.add(new ValidationStep(label, success, target, ipAddress));
		}

		public synchronized void addTransmissionStep(String label, boolean success, String name, String version,
		        String ipAddress) {
			steps.add(new TransmissionStep(label, success, name, version, ipAddress));
		}

		public synchronized void addModuleStep(String label, String action, boolean success, String application,
		        String module, String version, String host) {
			steps.add(new ModuleInstallStep(label, action, success, application, module, version, host));
		}
	}

	/**
	 * A step and whether it succeeded.
	 */
	public static class InstallStep {

		private String label;

		private boolean success;

		public InstallStep(String label, boolean success) {
			this.label = label;
			this.success = success;
		}
	}

	/**
	 * The validation of an agent, a host or the appliance configuration at an address.
	 */
	public static class ValidationStep extends InstallStep {

		private String target;

		private String ipAddress;

		public ValidationStep(String label, boolean success, String target, String ipAddress) {
			super(label, success);
			this.target = target;
			this.ipAddress = ipAddress;
		}
	}

	/**
	 * The transfer of a package (name and version) to a host.
	 */
	public static class TransmissionStep extends InstallStep {

		private String name;

		private String version;

		private String ipAddress;

		public TransmissionStep(String label, boolean success, String name, String version, String ipAddress) {
			super(label, success);
			this.name = name;
			this.version = version;
			this.ipAddress = ipAddress;
		}
	}

	/**
	 * An action (install, update, start, stop, uninstall, check-state) on a module of an application on a
	 * host.
	 */
	public static class ModuleInstallStep extends InstallStep {

		private String action;

		private String application;

		private String module;

		private String version;

		private String host;

		public ModuleInstallStep(String label, String action, boolean success, String application, String module,
		        String version, String host) {
			super(label, success);
			this.action = action;
			this.application = application;
			this.module = module;
			this.version = version;
			this.host = host;
		}
	}
}
