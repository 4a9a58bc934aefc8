/*
 * Holds the canned outcome of one simulated step, keyed by step id: how long it runs, the
 * completed status it ends in, and the text for the event it produces. Processors look it up by
 * step id and call createEvent when the step finishes, then set the event's IP address themselves.
 */
package com.melnenix.echos.server.stub.domain.service.command;

import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandEventDetailType;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;

import java.io.File;
import java.util.Date;

import org.springframework.util.Assert;

public class StepStubData {
    private String stepId;
    /**
     * Milliseconds, compared directly against the time a step has spent running.
     */
    private long stepRunTime;
    private CommandStatus completionStatus;
    private String summary;
    private String detail;
    private CommandEventDetailType detailType;

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public long getStepRunTime() {
        return stepRunTime;
    }

    public void setStepRunTime(long stepRunTime) {
        this.stepRunTime = stepRunTime;
    }

    public CommandStatus getCompletionStatus() {
        return completionStatus;
    }

    public void setCompletionStatus(CommandStatus status) {
        // Only statuses whose isComplete returns true are accepted; others make Spring's Assert
        // throw IllegalArgumentException, and a null status throws NullPointerException before the
        // check.
        Assert.isTrue(status.isComplete());
        this.completionStatus = status;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public CommandEventDetailType getDetailType() {
        return detailType;
    }

    public void setDetailType(CommandEventDetailType detailType) {
        this.detailType = detailType;
    }

    public static void save(File file, StepStubData data) {
    }

    public static StepStubData load(File file) {
        return null;
    }

    /**
     * Each call builds a new event stamped with the current time; a null summary, detail or detail
     * type falls back to a fixed default, and the IP address is left for the caller to set.
     */
    public CommandEvent createEvent() {
        CommandEvent event = new CommandEvent();
        event.setDetail((this.detail != null) ? this.detail : "stub detail message");
        event.setDetailType((this.detailType != null) ? this.detailType : CommandEventDetailType.TEXT);
        event.setSummary((this.summary != null) ? this.summary : "stub summary");
        event.setTimestamp(new Date());
        return event;
    }
}
