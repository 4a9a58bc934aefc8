/*
 * Maps each task type to the four audit event types it goes through: queued, started, completed
 * and failed. A caller picks the constant for a task and reads the event for the current phase
 * through the getters. toString gives the constant's name with hyphens.
 */
package com.melnenix.echos.server.api.core.service.audit;

public enum TaskEventMappingEnum {
    /**
     * Constructor arguments are positional, in the order queued, started, completed, failed;
     * swapping two would record the wrong phase.
     */
    CREATE_HOST(
            EventEnum.HOST_CREATE_QUEUED, 
            EventEnum.HOST_CREATE_STARTED, 
            EventEnum.HOST_CREATE_SUCCEEDED, 
            EventEnum.HOST_CREATE_FAILED),

    DISABLE_MODULE(
            EventEnum.DISABLE_MODULE_QUEUED, 
            EventEnum.DISABLE_MODULE_STARTED, 
            EventEnum.DISABLE_MODULE_SUCCEEDED, 
            EventEnum.DISABLE_MODULE_FAILED),
            
    ENABLE_MODULE(
            EventEnum.ENABLE_MODULE_QUEUED, 
            EventEnum.ENABLE_MODULE_STARTED, 
            EventEnum.ENABLE_MODULE_SUCCEEDED, 
            EventEnum.ENABLE_MODULE_FAILED),
            
    INSTALL_MODULE(
            EventEnum.INSTALL_QUEUED, 
            EventEnum.INSTALL_STARTED, 
            EventEnum.INSTALL_SUCCEEDED, 
            EventEnum.INSTALL_FAILED),
    
    START_MODULE(
            EventEnum.START_QUEUED, 
            EventEnum.START_STARTED, 
            EventEnum.START_SUCCEEDED, 
            EventEnum.START_FAILED),

    STOP_MODULE(
            EventEnum.STOP_QUEUED, 
            EventEnum.STOP_STARTED, 
            EventEnum.STOP_SUCCEEDED, 
            EventEnum.STOP_FAILED),
    
    UNINSTALL_MODULE(
            EventEnum.UNINSTALL_QUEUED, 
            EventEnum.UNINSTALL_STARTED, 
            EventEnum.UNINSTALL_SUCCEEDED, 
            EventEnum.UNINSTALL_FAILED),
    
    UPDATE_MODULE(
            EventEnum.UPDATE_MODULE_QUEUED, 
            EventEnum.UPDATE_MODULE_STARTED, 
            EventEnum.UPDATE_MODULE_SUCCEEDED, 
            EventEnum.UPDATE_MODULE_FAILED),
            
    /**
     * Here the completed slot holds a COMPLETED event rather than a SUCCEEDED one.
     */
    VALIDATE_APPLIANCE_CONFIG(
            EventEnum.CONFIGURATION_VALIDATE_QUEUED, 
            EventEnum.CONFIGURATION_VALIDATE_STARTED, 
            EventEnum.CONFIGURATION_VALIDATE_COMPLETED, 
            EventEnum.CONFIGURATION_VALIDATE_FAILED);
    
    /**
     * These fields are not final, so the setters below can replace them.
     */
    private EventEnum submittedEventEnum;
    private EventEnum startedEventEnum;
    private EventEnum completedEventEnum;
    private EventEnum failedEventEnum;
    
    /**
     * Stores the four events exactly as given; none is checked for null.
     */
    private TaskEventMappingEnum(EventEnum submittedEnum, EventEnum startedEnum, EventEnum completedEnum, EventEnum failedEnum) {
        this.submittedEventEnum = submittedEnum;
        this.startedEventEnum = startedEnum;
        this.completedEventEnum = completedEnum;
        this.failedEventEnum = failedEnum;
    }

    public EventEnum getSubmittedEventEnum() {
        return submittedEventEnum;
    }

    /**
     * Enum constants are single instances for the whole JVM, so any setter call changes the
     * mapping for every caller from then on, with no synchronization.
     */
    public void setSubmittedEventEnum(EventEnum submittedEventEnum) {
        this.submittedEventEnum = submittedEventEnum;
    }

    public EventEnum getStartedEventEnum() {
        return startedEventEnum;
    }

    public void setStartedEventEnum(EventEnum startedEventEnum) {
        this.startedEventEnum = startedEventEnum;
    }

    public EventEnum getCompletedEventEnum() {
        return completedEventEnum;
    }

    public void setCompletedEventEnum(EventEnum completedEventEnum) {
        this.completedEventEnum = completedEventEnum;
    }

    public EventEnum getFailedEventEnum() {
        return failedEventEnum;
    }

    public void setFailedEventEnum(EventEnum failedEventEnum) {
        this.failedEventEnum = failedEventEnum;
    }
    
    /**
     * Swaps each underscore for a hyphen, so UPDATE_MODULE becomes "UPDATE-MODULE"; valueOf still
     * expects the underscore name.
     */
    public String toString() {
        return super.toString().replace('_', '-');
    }
}
