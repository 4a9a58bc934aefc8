package com.melnenix.echos.server.core.framework.workflowserver;

/**
 * Marker class that makes it apparent that a separate thread is used.
 * If needed, methods can be added to it to support additional management.
 */
public class WorkflowThread extends Thread {


}
