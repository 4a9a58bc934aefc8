package com.melnenix.echos.agent.utils;

import java.io.File;

public class TaskFilesProvider {
	private File taskDirFile;
	private File stderrFile;
	private File stdoutFile;
	private File downloadLogFile;
	private File attachmentsDirFile;
	private File applicationConfigXmlFile;
	private File taskInfoFile;
	private File cancelRequestFile;
	private File exitCodeFile;
	private File getstateFile;
	
	public TaskFilesProvider(File agentTaskWorkingDir) {
		// Make working directory for agent task and initialize stderr and stdout content files
		this.taskDirFile = agentTaskWorkingDir;
		if(!(this.taskDirFile.exists()) && !this.taskDirFile.mkdirs()) {
			throw new RuntimeException("Failed to create working directory for task: " + this.taskDirFile.getAbsolutePath());
		}
		
		this.attachmentsDirFile = new File(this.taskDirFile, "attachments");
		if(!this.attachmentsDirFile.exists()) {
			this.attachmentsDirFile.mkdirs();
		}
		
		this.downloadLogFile = new File(this.taskDirFile, "download.log");
		this.stderrFile = new File(this.taskDirFile, "stderr.log");
		this.stdoutFile = new File(this.taskDirFile, "stdout.log");
		this.applicationConfigXmlFile = new File(this.taskDirFile, "application.xml");
		this.taskInfoFile = new File(this.taskDirFile, "taskinfo.txt");
		this.cancelRequestFile = new File(this.taskDirFile, "cancelRequested.txt");
		this.exitCodeFile = new File(this.taskDirFile, "exitCode.txt");
		this.getstateFile = new File(this.taskDirFile, "getstate.out");
	}

	public TaskFilesProvider(String agentTaskWorkingDirPath){
		this(new File(agentTaskWorkingDirPath));
	}
	
	public File getTaskDirFile() {
		return taskDirFile;
	}
	public File getStderrFile() {
		return stderrFile;
	}
	public File getStdoutFile() {
		return stdoutFile;
	}
	public File getDownloadLogFile() {
		return downloadLogFile;
	}
	public File getAttachmentsDirFile() {
		return attachmentsDirFile;
	}
	public File getApplicationConfigXmlFile() {
		return applicationConfigXmlFile;
	}
	public File getTaskFile(String relativePath) {
		return new File(taskDirFile, relativePath);
	}

	public File getTaskInfoFile() {
		return taskInfoFile;
	}

	public void setTaskInfoFile(File taskInfoFile) {
		this.taskInfoFile = taskInfoFile;
	}

	public File getCancelRequestFile() {
		return cancelRequestFile;
	}

	public File getExitCodeFile() {
		return exitCodeFile;
	}

	public File getGetstateFile() {
		return getstateFile;
	}

}
