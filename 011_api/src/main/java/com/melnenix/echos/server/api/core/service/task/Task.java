package com.melnenix.echos.server.api.core.service.task;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A unit of work of the server's task engine: its type (which names the processor that runs it),
 * its properties, what it is about (host, appliance, application, module), its place in a task
 * group, and its progress and result.
 */
public class Task implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer taskId;
    private String name;
    private TaskType taskType;
    private TaskStatus taskStatus;
    private Result result;
    private String ownerId;
    private Integer hostId;
    private Integer customerId;
    private Integer applianceId;
    private Integer applicationId;
    private Integer moduleId;
    private String hostName;
    private String applianceName;
    private String applicationName;
    private String moduleName;
    private String taskGUID;
    private Integer taskGroupId;
    private Integer taskGroupSeqNum;
    private Integer taskGroupSize;
    private Integer taskPartitionId;
    private Integer concurrentId;
    private Date submittedDate;
    private Date startedDate;
    private Date completedDate;
    private Date nextRunAt;
    private String taskProgressState;
    private String progressMessage;
    private String remoteLogUrl;
    private String errorCode;
    private String resultData;
    private Map<String, String> taskPropertiesMap = new HashMap<String, String>();

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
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

    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }

    public Integer getModuleId() {
        return moduleId;
    }

    public void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getApplianceName() {
        return applianceName;
    }

    public void setApplianceName(String applianceName) {
        this.applianceName = applianceName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getTaskGUID() {
        return taskGUID;
    }

    public void setTaskGUID(String taskGUID) {
        this.taskGUID = taskGUID;
    }

    public Integer getTaskGroupId() {
        return taskGroupId;
    }

    public void setTaskGroupId(Integer taskGroupId) {
        this.taskGroupId = taskGroupId;
    }

    public Integer getTaskGroupSeqNum() {
        return taskGroupSeqNum;
    }

    public void setTaskGroupSeqNum(Integer taskGroupSeqNum) {
        this.taskGroupSeqNum = taskGroupSeqNum;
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

    public Integer getConcurrentId() {
        return concurrentId;
    }

    public void setConcurrentId(Integer concurrentId) {
        this.concurrentId = concurrentId;
    }

    public Date getSubmittedDate() {
        return submittedDate;
    }

    public void setSubmittedDate(Date submittedDate) {
        this.submittedDate = submittedDate;
    }

    public Date getStartedDate() {
        return startedDate;
    }

    public void setStartedDate(Date startedDate) {
        this.startedDate = startedDate;
    }

    public Date getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(Date completedDate) {
        this.completedDate = completedDate;
    }

    public Date getNextRunAt() {
        return nextRunAt;
    }

    public void setNextRunAt(Date nextRunAt) {
        this.nextRunAt = nextRunAt;
    }

    public String getTaskProgressState() {
        return taskProgressState;
    }

    public void setTaskProgressState(String taskProgressState) {
        this.taskProgressState = taskProgressState;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }

    public String getRemoteLogUrl() {
        return remoteLogUrl;
    }

    public void setRemoteLogUrl(String remoteLogUrl) {
        this.remoteLogUrl = remoteLogUrl;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getResultData() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }

    public TaskProperties getTaskProperties() {
        return new TaskProperties(taskPropertiesMap);
    }

    public void setTaskProperties(TaskProperties taskProperties) {
        this.taskPropertiesMap = taskProperties != null ? taskProperties.getPropertiesMap() : new HashMap<String, String>();
    }

    public Map<String, String> getTaskPropertiesMap() {
        return taskPropertiesMap;
    }

    public void setTaskPropertiesMap(Map<String, String> taskPropertiesMap) {
        this.taskPropertiesMap = taskPropertiesMap;
    }

    /**
     * @return what tells the task in a log line
     */
    public String toStringSummary() {
        return "Task [taskId=" + taskId + ", name=" + name + ", type=" + (taskType != null ? taskType.getId() : null)
                + ", status=" + taskStatus + ", result=" + result + ", groupId=" + taskGroupId + ", seqNum="
                + taskGroupSeqNum + "]";
    }

    @Override
    public String toString() {
        return toStringSummary() + " [host=" + hostName + ", appliance=" + applianceName + ", application="
                + applicationName + ", module=" + moduleName + ", progress=" + taskProgressState + "]";
    }
}
