package com.melnenix.echos.agent.utils;

public class TaskOutputConstants {

	public static final String FAILURE_TEXT = "BUILD FAILED";
	public static final String SUCCESS_TEXT = "BUILD SUCCESSFUL";

}
