package com.melnenix.echos.installer.ui.progress;

import com.melnenix.echos.installer.ui.Echos;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class <code>ProgressArea</code> shows the steps of a running command, each with an icon for
 * its state, a progress bar while the command runs and a final status text.
 * 
 * The bar also makes the browser poll the server, so that the changes made by the background
 * thread that follows the command are shown.
 */
public class ProgressArea extends VerticalLayout {
    /** Logger for this class */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressArea.class);

    private static final int POLLING_INTERVAL = 500;

    private VerticalLayout stepsLayout;
    private List<Embedded> stepIcons = new ArrayList<Embedded>();
    private List<Label> stepLabels = new ArrayList<Label>();
    private List<ProgressStepBean> steps = new ArrayList<ProgressStepBean>();
    private ProgressIndicator indicator;
    private Label statusLabel;
    private boolean stopped;

    /**
     * Instantiates a progress area that follows the given steps.
     * 
     * @param name the title of the area
     * @param progressSteps the steps in their current state
     */
    public ProgressArea(String name, List<ProgressStepBean> progressSteps) {
        init(name);
        indicator = new ProgressIndicator(Float.valueOf(0f));
        indicator.setPollingInterval(POLLING_INTERVAL);
        indicator.setWidth("300px");
        addComponent(indicator, getComponentIndex(statusLabel));
        updateProgress(progressSteps);
    }

    /**
     * Instantiates a progress area without steps that only shows an information.
     * 
     * @param name the title of the area
     * @param info the information shown as status
     */
    public ProgressArea(String name, String info) {
        init(name);
        stopped = true;
        statusLabel.setValue(info);
    }

    /**
     * Inits the area.
     */
    private void init(String name) {
        LOGGER.debug("Initialize progress area");

        addStyleName(Echos.PROGRESS_STYLE);
        setSizeUndefined();
        setSpacing(true);
        setMargin(true);

        Label header = new Label("<b>" + name + "</b>", Label.CONTENT_XHTML);
        header.addStyleName(Echos.PROGRESS_TITLE_STYLE);
        addComponent(header);
        setComponentAlignment(header, Alignment.TOP_LEFT);

        stepsLayout = new VerticalLayout();
        stepsLayout.setSpacing(true);
        addComponent(stepsLayout);

        statusLabel = new Label();
        statusLabel.addStyleName(Echos.PROGRESS_TITLE_STYLE);
        addComponent(statusLabel);
    }

    /**
     * Shows the current state of the steps. The polling goes on until the final status is shown
     * or the progress is aborted.
     * 
     * @param progressSteps the steps in their current state
     */
    public void updateProgress(List<ProgressStepBean> progressSteps) {
        steps = new ArrayList<ProgressStepBean>(progressSteps);
        int completed = 0;
        for (int i = 0; i < steps.size(); i++) {
            ProgressStepBean step = steps.get(i);
            if (i == stepLabels.size()) {
                addStepRow();
            }
            setIcon(i, iconFor(step.getStatus()));
            Label label = stepLabels.get(i);
            String text = step.getLabel() == null ? "" : step.getLabel();
            if (!text.equals(label.getValue())) {
                label.setValue(text);
            }
            if (step.getStatus() != null && step.getStatus().isComplete()) {
                completed++;
            }
        }
        while (stepLabels.size() > steps.size()) {
            int last = stepLabels.size() - 1;
            stepsLayout.removeComponent(stepsLayout.getComponent(last));
            stepLabels.remove(last);
            stepIcons.remove(last);
        }
        if (indicator != null && !steps.isEmpty()) {
            indicator.setValue(Float.valueOf((float) completed / steps.size()));
        }
        if (!steps.isEmpty() && completed == steps.size()) {
            stopped = true;
        }
    }

    /**
     * Marks the steps that did not complete as aborted and stops the polling.
     */
    public void abortProgress() {
        for (int i = 0; i < steps.size(); i++) {
            ProgressStepBean.StepStatus status = steps.get(i).getStatus();
            if (status == null || !status.isComplete()) {
                setIcon(i, Echos.ABORT_ICON);
            }
        }
        stopPolling();
    }

    /**
     * Stops the polling and shows the final status.
     * 
     * @param info the status text
     */
    public void stopProgressWithStatus(String info) {
        stopPolling();
        statusLabel.setValue(info);
    }

    /**
     * @return true while the area follows steps that are not all complete
     */
    public boolean isRunning() {
        return !stopped;
    }

    /**
     * @return true when a step has failed
     */
    public boolean hasErrors() {
        for (ProgressStepBean step : steps) {
            if (step.getStatus() == ProgressStepBean.StepStatus.FAILED) {
                return true;
            }
        }
        return false;
    }

    private void stopPolling() {
        stopped = true;
        if (indicator != null) {
            removeComponent(indicator);
            indicator = null;
        }
    }

    private void addStepRow() {
        HorizontalLayout row = new HorizontalLayout();
        row.setSpacing(true);
        row.addStyleName(Echos.PROGRESS_ITEM_STYLE);
        Embedded icon = new Embedded();
        icon.setWidth("16px");
        icon.setHeight("16px");
        row.addComponent(icon);
        row.setComponentAlignment(icon, Alignment.MIDDLE_LEFT);
        Label label = new Label();
        row.addComponent(label);
        row.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        stepsLayout.addComponent(row);
        stepIcons.add(icon);
        stepLabels.add(label);
    }

    private void setIcon(int index, String iconPath) {
        Embedded icon = stepIcons.get(index);
        ThemeResource source = iconPath == null ? null : new ThemeResource(iconPath);
        if (source == null ? icon.getSource() != null : !source.equals(icon.getSource())) {
            icon.setSource(source);
        }
    }

    private String iconFor(ProgressStepBean.StepStatus status) {
        if (status == null) {
            return null;
        }
        switch (status) {
        case RUNNING:
            return Echos.RUNNING_ICON;
        case SUCCESS:
            return Echos.OK_ICON;
        case FAILED:
            return Echos.ERROR_ICON;
        case CANCELLED:
            return Echos.CANCEL_ICON;
        default:
            return null;
        }
    }
}
