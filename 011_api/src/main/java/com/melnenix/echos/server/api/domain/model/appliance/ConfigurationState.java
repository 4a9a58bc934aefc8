package com.melnenix.echos.server.api.domain.model.appliance;

/**
 * Represents the state of a configuration.  It's used to restrict the actions that can be done on 
 * the appliance's outstanding config directory.
 */

public interface ConfigurationState {
    /**
     * States are plain strings, so compare them with equals, not ==.
     */
    public static final String DRAFT = "DRAFT";
    public static final String VALIDATION_RUNNING = "VALIDATION_RUNNING";
    public static final String VALIDATED = "VALIDATED";
    public static final String ACTIVATED = "ACTIVATED";
}
