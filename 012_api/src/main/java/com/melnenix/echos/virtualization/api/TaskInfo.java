package com.melnenix.echos.virtualization.api;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A task of the virtualization infrastructure (a VM clone, for example) and its state.
 */
public class TaskInfo {

    private String key;

    private String name;

    private String description;

    private TaskInfoState state;

    private Date queueTime;

    private Date startTime;

    private Date completeTime;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public TaskInfoState getState() {
        return state;
    }

    public void setState(final TaskInfoState state) {
        this.state = state;
    }

    /**
     * @param state the name of a {@link TaskInfoState}
     */
    public void setState(final String state) {
        this.state = state != null ? TaskInfoState.valueOf(state) : null;
    }

    public Date getQueueTime() {
        return queueTime;
    }

    public void setQueueTime(final Date queueTime) {
        this.queueTime = queueTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(final Date startTime) {
        this.startTime = startTime;
    }

    public Date getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(final Date completeTime) {
        this.completeTime = completeTime;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
