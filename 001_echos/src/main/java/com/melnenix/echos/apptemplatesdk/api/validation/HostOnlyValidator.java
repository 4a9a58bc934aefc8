package com.melnenix.echos.apptemplatesdk.api.validation;

/**
 * Marks a validator that only runs on a host, not while a module's configuration is validated.
 */
public interface HostOnlyValidator {
}
