/*
 * Presents one installable step as a vertical column: a start button first, then an abort button,
 * with preview, progress and error areas added and removed as a run goes on. Callers set captions
 * and callbacks, call startProgress to show a ProgressArea, feed it through updateProgress, and
 * finish with completeProgress or abortProgress. showErrorArea adds errors and turns the start
 * button into a retry button. Areas are replaced rather than reused; preview and progress go in
 * just above the abort button, and errors go at the end.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.ui.GoToListener;
import com.melnenix.echos.installer.ui.error.ErrorArea;
import com.melnenix.echos.installer.ui.error.ErrorBean;
import com.melnenix.echos.installer.ui.progress.ProgressArea;
import com.melnenix.echos.installer.ui.progress.ProgressStepBean;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

public class StepView extends VerticalLayout {
    
    private Button installButton;
    private Button abortButton;
    private ProgressArea progressArea;
    private PreviewArea previewArea;
    private ErrorArea errorArea;
    
    /**
     * These defaults look like message keys; the setters below replace them with the text that is
     * actually shown.
     */
    private String progressAreaName = "ProgressArea";
    private String abortedMsg = "AbortedMsg";
    private String finishWithErrorMsg = "FinishWithErrorMsg";
    private String successMsg = "SuccessMsg";
    private String pleaseWait = "Please wait...";
    private String startButtonMsg = "StartButtonMsg";
    private String startButtonTT  = "StartButtonToolTip";
    private String abortButtonMsg = "AbortButtonMsg";
    private String abortButtonTT  = "AbortButtonToolTip";
    private String retryButtonMsg = "RetryButtonMsg";
    private String retryButtonTT  = "RetryButtonToolTip";
    /**
     * When true, updateProgress locks the abort button while a running progress reports errors.
     */
    private boolean forceContinuedProcessingOnError = false;

    /**
     * Hook that runs when a run completes, before the final status text is set.
     */
    public static abstract class Callback {
        public abstract void callback();
    }

    private Callback finishWithErrorCallback = null;
    private Callback finishWithSuccessCallback = null;

    public void setSuccessCallback(Callback callback) {
        finishWithSuccessCallback = callback;
    }
    
    public void setFailureCallback(Callback callback) {
        finishWithErrorCallback = callback;
    }
    
    public void setForceContinuedProcessingOnError(boolean doForce) {
        forceContinuedProcessingOnError = doForce;
    }
    
    public void setProgressAreaName(String name) {
        progressAreaName = name;
    }
    
    public void setAbortedMsg(String msg) {
        abortedMsg = msg;
    }
    
    public void setFinishWithErrorMsg(String msg) {
        finishWithErrorMsg = msg;
    }
    
    public void setSuccessMsg(String msg) {
        successMsg = msg;
    }
    
    /**
     * Unlike the retry text, start and abort text reaches the buttons at once; the constructor
     * leaves both captions empty until these setters run.
     */
    public void setStartButtonMsg(String msg, String toolTip) {
        startButtonMsg = msg;
        startButtonTT  = toolTip;
        installButton.setCaption(startButtonMsg);
        installButton.setDescription(startButtonTT);
    }
    
    public void setAbortButtonMsg(String msg, String toolTip) {
        abortButtonMsg = msg;
        abortButtonTT  = toolTip;
        abortButton.setCaption(abortButtonMsg);
        abortButton.setDescription(abortButtonTT);
    }
    
    /**
     * Only stored here; the text reaches the start button when setRetryPossible runs after an
     * abort or an error.
     */
    public void setRetryButtonMsg(String msg, String toolTip) {
        retryButtonMsg = msg;
        retryButtonTT  = toolTip;
    }

    public StepView() {
        this.setWidth(100, UNITS_PERCENTAGE);

        setMargin(true);
        setSpacing(true);

        // set up "Install" button
        installButton = new Button();

        // The full-width row holds the start button at the top left of its own line.
        HorizontalLayout hl = new HorizontalLayout();
        hl.setWidth(100, UNITS_PERCENTAGE);

        hl.addComponent(installButton);
        hl.setComponentAlignment(installButton, Alignment.TOP_LEFT);
        addComponent(hl);

        // set up "Abort" button
        abortButton = new Button();
        // Hidden until startProgress is told that aborting is allowed.
        abortButton.setVisible(false);
        addComponent(abortButton);
        setComponentAlignment(abortButton, Alignment.TOP_LEFT);
    }
    
    public Button getStartButton() {
        return installButton;
    }
    
    public Button getAbortButton() {
        return abortButton;
    }
    
    /**
     * Replaces any earlier preview and drops a previous error area. The new preview is inserted at
     * the abort button's index, which pushes the abort button down one slot: [row, abort] becomes
     * [row, preview, abort].
     */
    public void createPreview() {
        if (previewArea != null) {
            previewArea.setVisible(false);
            removeComponent(previewArea);
        }
        previewArea = new PreviewArea();
        if(errorArea != null) {
            errorArea.setVisible(false);
            removeComponent(errorArea);
        }
        int abortButtonIndex = getComponentIndex(abortButton);
        addComponent(previewArea, abortButtonIndex);
        setComponentAlignment(previewArea, Alignment.TOP_LEFT);
    }

    public void removePreview() {
        if(previewArea != null) {
            previewArea.setVisible(false);
            removeComponent(previewArea);
        }
    }

    /**
     * createPreview must have run first, because previewArea is null until then.
     */
    public void addPreviewText(String text) {
        previewArea.addPreviewText(text);
    }

    /**
     * Disables the start button for the length of the run and shows abort only when allowAbort is
     * true.
     */
    public void startProgress(List<ProgressStepBean> progressSteps, boolean allowAbort) {
        installButton.setEnabled(false);
        abortButton.setVisible(allowAbort);

        if (progressArea != null) {
            progressArea.setVisible(false);
            removeComponent(progressArea);
        }

        progressArea = new ProgressArea(progressAreaName, progressSteps);

        if (errorArea != null) {
            errorArea.setVisible(false);
            removeComponent(errorArea);
        }

        // The same insertion as in createPreview: [row, abort] becomes [row, progress, abort], so
        // abort stays below the progress.
        int abortButtonIndex = getComponentIndex(abortButton);
        addComponent(progressArea, abortButtonIndex);
        setComponentAlignment(progressArea, Alignment.TOP_LEFT);
    }

    /**
     * Needs an earlier startProgress, because progressArea is used directly. Afterwards the start
     * button is an enabled retry button.
     */
    public void abortProgress() {
        progressArea.abortProgress();
        stopProgress(abortedMsg);
        setRetryPossible();
    }

    /**
     * Unlike abortProgress, this leaves the start button disabled; showErrorArea turns it back on
     * as a retry button.
     */
    public void completeProgress(boolean withErrors) {
        String info;
        if (withErrors) {
            info = finishWithErrorMsg;
            if (finishWithErrorCallback != null) {
                finishWithErrorCallback.callback();
            }
        } else {
            info = successMsg;
            if (finishWithSuccessCallback != null) {
                finishWithSuccessCallback.callback();
            }
        }
        stopProgress(info);
    }

    /**
     * Hides abort and restores its caption, which updateProgress may have changed to the wait
     * text.
     */
    private void stopProgress(String info) {
        abortButton.setVisible(false);
        abortButton.setCaption(abortButtonMsg);

        // With no earlier startProgress, an area is built from the info text so the status call
        // has a target; this area is not added to the layout here.
        if (progressArea == null) {
            progressArea = new ProgressArea(progressAreaName, info);
        }
        progressArea.stopProgressWithStatus(info);
    }

    /**
     * A previous error area stays in the layout here and only loses this listener; startProgress
     * and createPreview remove it. The new area is appended at the end, below the abort button.
     */
    public void showErrorArea(List<ErrorBean> errors, GoToListener gotoListener) {
        setRetryPossible();

        if (errorArea != null && gotoListener != null) {
            errorArea.removeGotoListeners(gotoListener);
        }
        errorArea = new ErrorArea(errors);
        errorArea.addGotoListener(gotoListener);
        addComponent(errorArea);
        setComponentAlignment(errorArea, Alignment.TOP_LEFT);
    }

    /**
     * Turns the start button back on and relabels it with the retry text and tooltip.
     */
    private void setRetryPossible() {
        getStartButton().setEnabled(true);
        swithToRetry(true);
    }

    private void swithToRetry(boolean retry) {
        if (retry) {
            getStartButton().setCaption(retryButtonMsg);
            getStartButton().setDescription(retryButtonTT);
        } else {
            getStartButton().setCaption(startButtonMsg);
            getStartButton().setDescription(startButtonTT);
        }
    }
    
    /**
     * Does nothing before any startProgress. With forced continuation and a running area, an error
     * disables abort and shows the wait text; once errors clear, abort is turned back on with its
     * normal caption.
     */
    public void updateProgress(List<ProgressStepBean> progressSteps) {
        if(progressArea != null) {
            progressArea.updateProgress(progressSteps);
            if (forceContinuedProcessingOnError && progressArea.isRunning()) {
                Button abort = getAbortButton();
                if (progressArea.hasErrors()) {
                    abort.setEnabled(false);
                    abort.setCaption(pleaseWait);
                } else {
                    abort.setEnabled(true);
                    abort.setCaption(abortButtonMsg);
                }
            }
        }
    }
}
