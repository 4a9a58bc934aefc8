/*
 * Mutable description of a kind of task: its id, a processor name, the startup action (FAIL or
 * KEEP), whether it is audited or purged on completion, a category and a runnable rule text. The
 * two primitive flags start false and the other fields start null.
 */
package com.melnenix.echos.server.api.core.service.task;

public class TaskType {

    private String id;
    private String processor;
    private ActionOnServerStartup actionOnServerStartup;
    private boolean auditable;
    private String category;
    private boolean purgeOnCompletion;
    /**
     * Boxed, so isInternal returns null until setInternal is called, and unboxing that result into
     * a boolean throws NullPointerException.
     */
    private Boolean internal;
    private String runnableRule;

    /**
     * Category values are compared as plain strings; setCategory accepts any text, not only these
     * three.
     */
    public static final String CATEGORY_HOST = "HOST";
    public static final String CATEGORY_CONFIGURATION = "CONFIGURATION";
    public static final String CATEGORY_OTHER = "OTHER";

    public TaskType() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProcessor() {
        return processor;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    public ActionOnServerStartup getActionOnServerStartup() {
        return actionOnServerStartup;
    }

    public void setActionOnServerStartup(ActionOnServerStartup actionOnServerStartup) {
        this.actionOnServerStartup = actionOnServerStartup;
    }

    public boolean isAuditable() {
        return auditable;
    }

    public void setAuditable(boolean auditable) {
        this.auditable = auditable;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public boolean isPurgeOnCompletion() {
        return purgeOnCompletion;
    }

    public void setPurgeOnCompletion(boolean purgeOnCompletion) {
        this.purgeOnCompletion = purgeOnCompletion;
    }

    public Boolean isInternal() {
        return internal;
    }

    public void setInternal(Boolean internal) {
        this.internal = internal;
    }

    public String getRunnableRule() {
        return runnableRule;
    }

    public void setRunnableRule(String runnableRule) {
        this.runnableRule = runnableRule;
    }
}
