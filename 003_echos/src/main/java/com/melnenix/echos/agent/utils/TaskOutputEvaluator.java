/*
 * Classifies a finished or ongoing build run as "failed", "unknown", "success" or "running" by
 * reading the files the run leaves behind. Callers set the stdout, stderr, download-log and
 * exit-code files through the setters, then call evaluateTaskStatus. That method checks the
 * exit-code file first, then searches the output files for marker texts. A nonzero exit code
 * outranks any text, and "BUILD FAILED" in any file outranks "BUILD SUCCESSFUL" in stdout. Every
 * check rereads the whole file as UTF-8, and read errors surface as RuntimeException.
 */
package com.melnenix.echos.agent.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TaskOutputEvaluator {

	private File downloadLogFile;
	private File stderrFile;
	private File stdoutFile;
	private File processExitCodeFile;

	public File getDownloadLogFile() {
		return downloadLogFile;
	}

	public void setDownloadLogFile(File downloadLogFile) {
		this.downloadLogFile = downloadLogFile;
	}

	public File getStderrFile() {
		return stderrFile;
	}

	public void setStderrFile(File stderrFile) {
		this.stderrFile = stderrFile;
	}

	public File getStdoutFile() {
		return stdoutFile;
	}

	public void setStdoutFile(File stdoutFile) {
		this.stdoutFile = stdoutFile;
	}

	public String evaluateTaskStatus(){


		// An exit code of 0 does not decide the result here; it falls through to the text checks.
		// For example, a file holding 0 combined with "BUILD FAILED" in stderr still yields
		// "failed".
		if(processExitCodeFile != null && processExitCodeFile.exists()){

			int exitCode = getExitCode(processExitCodeFile);

			if(exitCode != 0){

				return "failed";
			}
		}

		// Both output files must exist before any text search runs. If either is missing the
		// result is "unknown", even when the exit code was 0.
		if(!stderrFile.exists() ||
				!stdoutFile.exists()){
			System.out.println("-------stderrFile.exists()=" + stderrFile.exists());
			System.out.println("-------stdoutFile.getAbsolutePath()=" + stdoutFile.getAbsolutePath());
			System.out.println("-------stdoutFile.exists()=" + stdoutFile.exists());
			return "unknown";
		}else{
			final String FAILURE_TEXT = "BUILD FAILED";
			final String SUCCESS_TEXT = "BUILD SUCCESSFUL";

			// The failure marker is searched in all three files, including the download log, while
			// the success marker below is looked for in stdout only.
			if(existsInFile(stderrFile, FAILURE_TEXT) ||
					existsInFile(stdoutFile, FAILURE_TEXT) ||
					existsInFile(downloadLogFile, FAILURE_TEXT)){
				System.out.println("-------FAILURE EXISTS IN FILES=");
				return "failed";
			}

			if(existsInFile(stdoutFile, SUCCESS_TEXT)){
				System.out.println("-------SUCCESS EXISTS IN stdoutFile=" + stdoutFile.getAbsolutePath());
				return "success";
			}
			

			// This is reached only when no marker text was found and any exit code was 0. A
			// present exit-code file therefore means the process ended without printing success,
			// which counts as failed. With no exit-code file the process is taken to be still
			// running.
			if(processExitCodeFile != null && processExitCodeFile.exists()){
				System.out.println("-------FAILED processExitCodeFile.exists()=" + processExitCodeFile.exists());
				return "failed";
			}

			System.out.println("-------RUNING-----");
			return "running";
		}
	}

	/**
	 * The whole file content is passed to Integer.parseInt, so the file must hold just the
	 * integer.
	 */
	private int getExitCode(File exitCodeFile){
		String data = readFileToString(exitCodeFile);

		int exitCode = Integer.parseInt(data);

		return exitCode;
	}

	private boolean existsInFile(File f, String msg){
		String data = readFileToString(f);

		if(data.indexOf(msg) >= 0){

			return true;
		}
		return false;
	}

	/**
	 * Wrapping IOException unchecked lets the evaluation methods call this without try blocks, so
	 * a read error aborts evaluateTaskStatus.
	 */
	private String readFileToString(File f){
		try {
			return FileUtils.readFileToString(f, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public File getProcessExitCodeFile() {
		return processExitCodeFile;
	}

	public void setProcessExitCodeFile(File processExitCodeFile) {
		this.processExitCodeFile = processExitCodeFile;
	}
}
