/*
 * Mutable holder for the outcome of a task run: a Result, progress text, an optional next run
 * time, an error message and code, an arbitrary payload object, the Host involved and a result
 * data string. Every field starts null and is filled through setters. The two friendly getters
 * pass the stored error or progress text through makeFriendly before returning it.
 */
package com.melnenix.echos.server.api.core.service.task;

import com.melnenix.echos.server.api.domain.model.host.Host;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecutionResult {
    private Result result;
    private String taskProgressState;
    private Date nextRunAt;
    private String errorMessage;
    private Object object;
    private String errorCode;
    private Host host;
    private String resultData;

    public ExecutionResult() {
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public String getTaskProgressState() {
        return taskProgressState;
    }

    public void setTaskProgressState(String taskProgressState) {
        this.taskProgressState = taskProgressState;
    }

    public Date getNextRunAt() {
        return nextRunAt;
    }

    public void setNextRunAt(Date nextRunAt) {
        this.nextRunAt = nextRunAt;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Reads through getErrorMessage, so a null message comes back as null.
     */
    public String getFriendlyErrorMessage() {
        return makeFriendly(getErrorMessage());
    }
    
    public String getFriendlyTaskProgressState() {
        return makeFriendly(getTaskProgressState());
    }

    // Strips a leading qualified class name prefix (e.g. "a.b.SomeException:"); falls back to the original if nothing remains.
    private String makeFriendly(String msg) {
        // Keeps the untouched input so it can be returned when stripping leaves nothing.
        String orig = msg;
        String friendly = msg;
        if ( friendly != null ) {
            // Matches two dot-terminated segments from the start, then everything up to the
            // colons; "java.lang.IllegalStateException: disk full" loses "java.", "lang.", the
            // class name and the colon, leaving "disk full" after trim.
            Pattern exceptionPattern = Pattern.compile("^([^.]+[.]){2}[^:]*:*");
            Matcher matcher = exceptionPattern.matcher(friendly);
            friendly = matcher.replaceFirst("").trim();
        }
        // A message without two dots is returned unchanged apart from trimming. "Step one. Step
        // two. Done" has no colon, so the whole text matches and becomes empty, and the original
        // is returned.
        if ( friendly == null || friendly.length() == 0 || "".equals(friendly.trim()) ) {
            return orig;
        }
        return friendly;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public String getResultData() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }
}
