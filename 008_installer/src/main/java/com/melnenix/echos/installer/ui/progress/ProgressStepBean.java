package com.melnenix.echos.installer.ui.progress;

/**
 * One step of a progress, as shown in a {@link ProgressArea}.
 */
public class ProgressStepBean {

    /**
     * State of a step; the names are those of the server's command status.
     */
    public enum StepStatus {
        WAITING, RUNNING, FAILED, SUCCESS, CANCELLED;

        public boolean isComplete() {
            return this == FAILED || this == SUCCESS || this == CANCELLED;
        }
    }

    private String id;
    private String label;
    private StepStatus status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public StepStatus getStatus() {
        return status;
    }

    public void setStatus(StepStatus status) {
        this.status = status;
    }
}
