/*
 * The two values, FAIL or KEEP, that a TaskType records for server startup.
 */
package com.melnenix.echos.server.api.core.service.task;

public enum ActionOnServerStartup {
    FAIL, KEEP
}
