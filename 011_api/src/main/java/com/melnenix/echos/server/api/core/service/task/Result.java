/*
 * Outcome held by an ExecutionResult: success, cancelled or error.
 */
package com.melnenix.echos.server.api.core.service.task;

public enum Result {
    SUCCESS, CANCEL, ERROR
}
