package com.melnenix.echos.server.client.messages;

import java.util.List;

/**
 * The installer's answer to the silent install client: the job it started or was asked about, whether
 * the job still runs, the log lines since the last answer and, once the job has ended, its success and
 * result.
 */
public class SilentInstallResponse {

	private String jobId;

	private boolean running;

	private boolean success;

	private String msg;

	private List<String> log;

	private List<String> errors;

	private SilentInstallResult result;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public List<String> getLog() {
		return log;
	}

	public void setLog(List<String> log) {
		this.log = log;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	public SilentInstallResult getResult() {
		return result;
	}

	public void setResult(SilentInstallResult result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [jobId=" + jobId + ", running=" + running + ", success=" + success
		        + ", msg=" + msg + "]";
	}
}
