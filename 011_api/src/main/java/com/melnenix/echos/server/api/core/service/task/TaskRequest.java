package com.melnenix.echos.server.api.core.service.task;

/**
 * What a caller asks of the task engine: the task type, the task's properties and what it is about,
 * and, for a task of a group, its group, sequence number and group size.
 */
public class TaskRequest {

    private String name;
    private String type;
    private String ownerId;
    private Integer hostId;
    private String hostName;
    private Integer customerId;
    private Integer applianceId;
    private String applianceName;
    private Integer applicationId;
    private String applicationName;
    private Integer moduleId;
    private String moduleName;
    private TaskProperties properties;
    private Integer taskGroupId;
    private Integer taskGroupIdSeq;
    private Integer taskGroupSize;
    private Integer taskPartitionId;
    private Integer taskConcurrentId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public Integer getHostId() {
        return hostId;
    }

    public void setHostId(Integer hostId) {
        this.hostId = hostId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public Integer getApplianceId() {
        return applianceId;
    }

    public void setApplianceId(Integer applianceId) {
        this.applianceId = applianceId;
    }

    public String getApplianceName() {
        return applianceName;
    }

    public void setApplianceName(String applianceName) {
        this.applianceName = applianceName;
    }

    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public Integer getModuleId() {
        return moduleId;
    }

    public void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public TaskProperties getProperties() {
        return properties;
    }

    public void setProperties(TaskProperties properties) {
        this.properties = properties;
    }

    public Integer getTaskGroupId() {
        return taskGroupId;
    }

    public void setTaskGroupId(Integer taskGroupId) {
        this.taskGroupId = taskGroupId;
    }

    public Integer getTaskGroupIdSeq() {
        return taskGroupIdSeq;
    }

    public void setTaskGroupIdSeq(Integer taskGroupIdSeq) {
        this.taskGroupIdSeq = taskGroupIdSeq;
    }

    public Integer getTaskGroupSize() {
        return taskGroupSize;
    }

    public void setTaskGroupSize(Integer taskGroupSize) {
        this.taskGroupSize = taskGroupSize;
    }

    public Integer getTaskPartitionId() {
        return taskPartitionId;
    }

    public void setTaskPartitionId(Integer taskPartitionId) {
        this.taskPartitionId = taskPartitionId;
    }

    public Integer getTaskConcurrentId() {
        return taskConcurrentId;
    }

    public void setTaskConcurrentId(Integer taskConcurrentId) {
        this.taskConcurrentId = taskConcurrentId;
    }
}
