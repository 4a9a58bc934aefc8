/*
 * Settings shared by the service classes: the resource pool used as the clone target, which is
 * "Resources" unless changed, and a TaskInfoBuilder.
 */
package com.melnenix.echos.virtualization.vmware;

public class Configuration {

    /**
     * vCenter's default resource pool
     */
    private static String DEFAULT_RESOURCE_POOL_NAME = "Resources";

    /**
     * a global default value
     */
    private static TaskInfoBuilder defaultTaskInfoBuilder = new TaskInfoBuilder();

    /*
     * ------------- Instance properties ----------
     */

    private TaskInfoBuilder taskInfoBuilder = new TaskInfoBuilder();

    private String resourcePoolName = DEFAULT_RESOURCE_POOL_NAME;

    /**
     * Replaces the per-instance builder from the field initializer with the static one, so every
     * Configuration made here shares one TaskInfoBuilder until setTaskInfoBuilder is called.
     */
    public Configuration() {
        taskInfoBuilder = defaultTaskInfoBuilder;
    }

    public TaskInfoBuilder getTaskInfoBuilder() {
        return taskInfoBuilder;
    }

    public void setTaskInfoBuilder(TaskInfoBuilder taskInfoBuilder) {
        this.taskInfoBuilder = taskInfoBuilder;
    }

    public String getResourcePoolName() {
        return resourcePoolName;
    }

    public void setResourcePoolName(String resourcePoolName) {
        this.resourcePoolName = resourcePoolName;
    }

}
