package com.melnenix.echos.server.core.service.task;

/**
 * The supported remote module state values used for lifecycle.
 */
public class RemoteModuleStates
{
    /**
     * These values are the keys of RemoteToRuntimeModuleStateMapping.
     */
    public static final String RUNNING      = "RUNNING";
    public static final String INSTALLED    = "INSTALLED";
    public static final String NOTINSTALLED = "NOTINSTALLED";
    public static final String DISABLED     = "DISABLED";
}
