package com.melnenix.echos.installer.ui.error;

/**
 * One error reported by a command, as shown in an {@link ErrorArea}.
 */
public class ErrorBean {

    /**
     * How the detail of an error is to be read; the names are those of the server's command event
     * detail types.
     */
    public enum ErrorType {
        /** the detail is a URL (e.g. of a remote log) */
        URL,
        /** the detail is the id of the configuration item the error is about */
        LINK_TO_CONFIGURATION_ITEM,
        /** the detail is plain text */
        TEXT
    }

    private String id;
    private String failedOperation;
    private String host;
    private String message;
    private String detail;
    private ErrorType errorType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFailedOperation() {
        return failedOperation;
    }

    public void setFailedOperation(String failedOperation) {
        this.failedOperation = failedOperation;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }
}
