/*
 * Drives the installer's install step. On activation it builds an install command for the
 * appliance and shows the generated step texts as a preview. The start button then submits that
 * command and polls its progress on a background thread. The state field (INSTALL, UNINSTALL,
 * CHECK_STATE) decides what the next press of the start button does: a failed install leads to a
 * rollback of the failed parts, and an inconsistent module during an upgrade leads to a recheck of
 * that module. A successful recovery chains into a fresh install on a launcher thread. Poll
 * threads and the launcher change the view only while holding the Vaadin application object's
 * lock, and each new action first joins the earlier poll threads.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.InstallerMode;
import com.melnenix.echos.installer.framework.ApplicationException;
import com.melnenix.echos.installer.framework.StepController;
import com.melnenix.echos.installer.ui.progress.ProgressStepBean;
import com.melnenix.echos.server.api.core.framework.exception.InconsistentModuleStateException;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceStateRecoveryService;
import com.melnenix.echos.server.api.domain.service.appliance.InstallApplianceCmdGenerator;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;
import com.melnenix.echos.server.api.domain.service.command.type.RollbackInstallCmd;
import com.vaadin.ui.Button;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * This class controls the Install step.
 * 
 */

@Configurable(preConstruction = true)
public class InstallController extends StepController {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallController.class);

    /**
     * Fills a given install command in place and returns the preview step texts. It is used both
     * for the preview and to rebuild the command later.
     */
    @Autowired(required = true)
    private InstallApplianceCmdGenerator installApplianceCmdGenerator;
    
    /**
     * Used only by checkModuleState, to start a server-side recheck of the module recorded in the
     * failed* fields.
     */
    @Autowired(required = true)
    private ApplianceStateRecoveryService stateService;
    
    @Autowired
    private CommandService commandService;
    
    @Autowired(required = true)
    private TaskService taskService;  
    
    /**
     * Current state, based on this state controller perform install,uninstall
     * or check appliance state functions.
     */
    private InstallerState currentState;

    /**
     * Set at the end of activate. Until then it is null, so getInstallCmd and installAppliance
     * treat the run as not an upgrade.
     */
    private InstallerMode currentMode;
    
    /**
     * Represents installation thread.
     */
    private InstallationThread installThread;
    
    /**
     * Represents installation error state.
     */
    private boolean installError;
    
    /**
     * Represents uninstallation thread.
     */
    private InstallationThread uninstallThread;
    
    /**
     * Represents uninstallation error state.
     */
    protected boolean uninstallError;
    
    /**
     * Represents check state thread.
     */
    private CheckStateThread checkStateThread;
    
    /**
     * Represents check state error.
     */
    private boolean checkStateError;
    
    /**
     * Represents id of the failed appliance.
     */
    private Integer failedApplianceId;
    
    /**
     * Represents name of the failed module.
     */
    private String failedModuleName;
    
    /**
     * Represents name of the application that contains failed module.
     */
    private String failedApplicationName;

    /**
     * Represents install appliance command.
     */
    InstallApplianceCmd cmd;
    
    /**
     * this class is used for start installation
     */
    private Button.ClickListener installationListener;
    /**
     * this class is used for abort installation
     */
    private Button.ClickListener abortListener;
    
    
    /* (non-Javadoc)
     * @see com.melnenix.echos.installer.framework.StepController#activate()
     */
    @Override
    public void activate() {
        super.activate();
        view.createPreview();
        // The command is filled by the generator below. This same object is what the start button
        // submits while the state is INSTALL.
        cmd = new InstallApplianceCmd();
        Appliance appliance = mainApplicationController.getAppliance();
        String applianceUpgradeArchiveName = mainApplicationController.getApplianceUpgradeArchiveName();
        boolean isUpgrade = InstallerApplication.getMainApplicationController().getInstallerMode() == InstallerMode.UPGRADE;
        
        //extract list of preview strings 
        ArrayList<String> installStepText = installApplianceCmdGenerator.generateInstall(cmd, appliance, applianceUpgradeArchiveName, isUpgrade);
        
        // A null or empty list means the generator found nothing to do. In that case the start
        // button is disabled, so installAppliance is never reached from this activation.
        if(!(installStepText == null || installStepText.isEmpty())) {
            for(String stepText: installStepText) {
                view.addPreviewText(stepText);
            }
        } else {
            view.addPreviewText("No upgrade is necessary.");
            view.getStartButton().setEnabled(false);
        }

        // Stored for later calls. activate itself reads the mode directly, because this field is
        // still unset the first time through.
        currentMode= InstallerApplication.getMainApplicationController().getInstallerMode();
    }

    /*
     * get current install appliance command.
     */
    private InstallApplianceCmd getInstallCmd(){
        // Replaces the cmd field with a command regenerated from the appliance the controller
        // returns now, not the one from activation. The preview texts returned this time are
        // discarded.
        cmd = new InstallApplianceCmd();
        Appliance appliance = mainApplicationController.getAppliance();
        String applianceUpgradeArchiveName = mainApplicationController.getApplianceUpgradeArchiveName();
        boolean isUpgrade= currentMode == InstallerMode.UPGRADE;
        installApplianceCmdGenerator.generateInstall(cmd, appliance, applianceUpgradeArchiveName, isUpgrade);
        return cmd;
   }
   
    /*
     * start new thread and wait before previous thread are closed.
     * if everything is ok launch install script in new thread.
     */
   private void startInstallInNewThread(){
       // A separate thread is needed because waitForThreads must join the rollback or check thread
       // that the click handler has just started. Blocking inside the click handler would hold the
       // UI request until that thread finished.
       Runnable r = new Runnable() {
           
           @Override
           public void run() {
               waitForThreads();
               
               // Same lock the poll threads take before touching the view. This keeps the
               // install's UI updates from interleaving with theirs.
               synchronized (view.getApplication()) {
                   // The state is rechecked after the wait. A rollback that finished with errors
                   // sets it back to UNINSTALL, and then no install is launched.
                   if (currentState == InstallerState.INSTALL) {
                       InstallController.this.installAppliance(getInstallCmd());
                   }
               }
           }
           
       };
       Thread installLauncher = new Thread(r);
       installLauncher.start();
   }

    public InstallController() {
        // Starts in INSTALL, so the first press of the start button submits the command prepared
        // in activate.
        currentState = InstallerState.INSTALL;
        currentMode=null;
        installError = false;
        uninstallError = false;
        checkStateError = false;
        failedApplianceId = null;
        failedModuleName = null;
        failedApplicationName = null;
        cmd=null;
        
        installationListener= new Button.ClickListener() {

            @Override
            public void buttonClick(Button.ClickEvent event) {
               // Runs on the UI request thread and blocks it until every earlier poll thread has
               // ended.
               waitForThreads();
                
                switch (currentState) {
                case INSTALL:
                    // Submits the cmd field built by activate, or the one rebuilt by the last
                    // getInstallCmd, without regenerating it.
                    installAppliance(cmd);
                    break;
                case UNINSTALL:
                    cleanAppliance();
                    // uninstallError here reflects only a failure to submit the rollback. The
                    // rollback's own outcome is set later by its poll thread, which the launcher
                    // waits for.
                    if (!uninstallError) {
                        currentState = InstallerState.INSTALL;
                        startInstallInNewThread();
                    }
                    break;
                case CHECK_STATE:
                    checkModuleState();
                    // As with the rollback, this flag only covers the submit step. The launcher
                    // chained below runs after the check thread has finished.
                    if (!checkStateError) {
                        currentState = InstallerState.INSTALL;
                        startInstallInNewThread();
                    }
                    break;
                }
            }
            
        };

        // Picks the poll thread that belongs to the current state and only raises its abort flag.
        // That thread stops at its next loop check, which comes at most one 500 ms sleep later.
        abortListener= new Button.ClickListener(){

            @Override
            public void buttonClick(Button.ClickEvent event) {
                AbstractInstallationThread theThread = null;
                
                switch (currentState) {
                case INSTALL:
                    theThread = installThread;
                    break;
                case UNINSTALL:
                    theThread = uninstallThread;
                    break;
                case CHECK_STATE:
                    theThread = checkStateThread;
                    break;
                }
                
                // Null when no thread has yet been started for the current state, for example an
                // abort pressed in CHECK_STATE before any check ran.
                if (theThread != null) {
                    theThread.setAborted(true);
                    view.abortProgress();
                    mainApplicationController.enableNavigation(true);
                }
            }
          
        };
        
        this.setAbortListener(abortListener);
        this.setStartListener(installationListener);
        this.setLogger(LoggerFactory.getLogger(InstallController.class));
    }
    
    /* (non-Javadoc)
     * @see com.melnenix.echos.installer.framework.StepController#buildView()
     */
    @Override
    protected StepView buildView() {
        final StepView theView = new StepView();

        theView.setProgressAreaName("Installing...");

        theView.setAbortedMsg("Installation aborted");
        theView.setFinishWithErrorMsg("Installation finished with errors");
        theView.setSuccessMsg("Installation successfully finished");

        theView.setStartButtonMsg("Start Installation", "Press button to start Installation");
        theView.setAbortButtonMsg("Abort Installation", "Press button to abort Installation");
        theView.setRetryButtonMsg("Retry Installation", "Press button to retry Installation");
        
        theView.setForceContinuedProcessingOnError(true);
        
        return theView;
    }

    /* (non-Javadoc)
     * @see com.melnenix.echos.installer.framework.StepController#gotoElement(java.lang.Integer, java.lang.String)
     */
    @Override
    public void gotoElement(Integer id, String msg) {
        // "calls" to server, may throw an exception; catch and handle
        try {
            // The call may throw ApplicationException, which is turned into an error notification
            // instead of propagating to the UI.
            mainApplicationController.gotoComponent(id, msg);
        } catch (ApplicationException e) {
            showNotificationError(e.getMessage());
        }
    }

    /**
     * Install command to the server. And start new thread to protect ui 
     * @param cmd
     */
    private void installAppliance(InstallApplianceCmd cmd) {
        view.removePreview();
        
        installError = false;
        // Navigation stays disabled while the command runs. Each early exit below re-enables it,
        // and when a poll thread is started, that thread re-enables it on completion or failure.
        mainApplicationController.enableNavigation(false);
        CommandKey cmdKey = null;
        try {
            // user click step view start button based on this start installApplianceRequest 
            try {
                cmdKey = this.commandService.submit(cmd);
            } catch (RuntimeException e) {
                // check for inconsistent state
                Throwable cause = e.getCause();
                // Only an upgrade whose failure cause is InconsistentModuleStateException is
                // recovered here. The user sees one failed step, and the state switches to
                // CHECK_STATE, so the next start press rechecks that module.
                if (currentMode == InstallerMode.UPGRADE &&
                        cause != null && cause instanceof InconsistentModuleStateException) {
                    // inconsistent state, show error and perform recovery
                    InconsistentModuleStateException imse = (InconsistentModuleStateException) cause;
                    ProgressStepBean step = new ProgressStepBean();
                    step.setLabel("Unable to update " + imse.getModuleName() + ".  Please make sure this module is installed and not running and then try again.");
                    step.setStatus(ProgressStepBean.StepStatus.FAILED);
                    List<ProgressStepBean> l = new ArrayList<ProgressStepBean>();
                    l.add(step);
                    view.startProgress(l, false);
                    view.abortProgress();
                    mainApplicationController.enableNavigation(true);
                    currentState = InstallerState.CHECK_STATE;
                    
                    // These ids are the arguments checkModuleState later passes to
                    // stateService.updateModuleState.
                    failedApplianceId = imse.getApplianceId();
                    failedApplicationName = imse.getApplicationName();
                    failedModuleName = imse.getModuleName();
                    // Returns without setting installError, because this case is handled through
                    // CHECK_STATE and not through a rollback.
                    return;
                } else {
                    // Any other runtime failure is rethrown to the outer catch. There it is logged
                    // and notified, and the state stays INSTALL.
                    throw e;
                }
            }
            // A null key means the server had nothing to run. A single successful step is shown
            // and the progress is completed at once.
            if (null != cmdKey) {
                CommandResult commandResult = this.commandService.getState(cmdKey);
                List<ProgressStepBean> progressSteps = transformToInternal(commandResult);
                view.startProgress(progressSteps, true);
                
                // create installation thread; it will be processed in background and will update state of the progressbar
                installThread = new InstallationThread(cmdKey, true);
                // Polls the command until it completes. Its process method sets installError and
                // switches to UNINSTALL if any step failed.
                installThread.start();
            } else {
                ProgressStepBean step = new ProgressStepBean();
                step.setLabel("Appliance does not require modification.");
                step.setStatus(ProgressStepBean.StepStatus.SUCCESS);
                List<ProgressStepBean> l = new ArrayList<ProgressStepBean>();
                l.add(step);
                view.startProgress(l, false);
                view.completeProgress(false);
                mainApplicationController.enableNavigation(true);
            }
        } catch (final Exception e) {
            LOGGER.error("Server side error: " + e.getMessage(), e);
            showNotificationError(e.getMessage());
            mainApplicationController.enableNavigation(true);
            installError = true;
            // Staying in INSTALL means pressing retry resubmits the same cmd field.
            currentState = InstallerState.INSTALL;
        }      
    }
    
    /**
     * Roll back the failed parts of the current appliance installation.
     */
    private void cleanAppliance() {
        uninstallError = false;
        mainApplicationController.enableNavigation(false);
        
        Appliance appliance = mainApplicationController.getAppliance();
        
        RollbackInstallCmd cmd = new RollbackInstallCmd();
        cmd.setAppliance(appliance);
        // Only the failed parts of the current appliance are rolled back, not the whole
        // installation.
        cmd.setRollbackOnlyFailed(true);

        try {        
            CommandKey cmdKey = this.commandService.submit(cmd);

            CommandResult commandResult = this.commandService.getState(cmdKey);
            List<ProgressStepBean> progressSteps = transformToInternal(commandResult);
            view.startProgress(progressSteps, false);
            
            // create uninstallation thread; it will be processed in background and will update state of the progressbar
            uninstallThread = new InstallationThread(cmdKey, false);
            // Started with install=false, so on completion its process method shows progress
            // completion only when errors occurred.
            uninstallThread.start();
        } catch (final Exception e) {
            LOGGER.error("Server side error: " + e.getMessage(), e);
            showNotificationError(e.getMessage());
            mainApplicationController.enableNavigation(true);
            uninstallError = true;
            // The state stays UNINSTALL, so the next start press retries the rollback.
            currentState = InstallerState.UNINSTALL;
        }        
    }
    
    /**
     * Re-check the state of the failed module.
     */
    private void checkModuleState() {
        checkStateError = false;
        mainApplicationController.enableNavigation(false);
        
        try {        
            // Relies on the failed* fields recorded by installAppliance when the upgrade hit an
            // inconsistent module.
            CommandKey cmdKey = stateService.updateModuleState(failedApplianceId, failedApplicationName, failedModuleName);

            CommandResult commandResult = this.commandService.getState(cmdKey);
            List<ProgressStepBean> progressSteps = transformToInternal(commandResult);
            view.startProgress(progressSteps, false);

            // create thread which will check appliance state; it will be processed in background and will update state of the progressbar
            checkStateThread = new CheckStateThread(cmdKey);
            checkStateThread.start();
        } catch (final Exception e) {
            LOGGER.error("Server side error: " + e.getMessage(), e);
            showNotificationError(e.getMessage());
            mainApplicationController.enableNavigation(true);
            checkStateError = true;
            // The state stays CHECK_STATE, so the next start press repeats the check.
            currentState = InstallerState.CHECK_STATE;
        }        
    }
    
    /**
     * Current thread is waiting while currently running thread complete his
     * activity.
     */
    private void waitForThreads() {
        // Joins run in a fixed order, and a join on a thread that has already ended returns at
        // once. The thread fields are read without locking, so a thread started while this is
        // waiting is not joined.
        try {
            // wait for all installer threads 
            if (installThread != null) {
                installThread.join();
            }
            
            if (uninstallThread != null) {
                uninstallThread.join();
            }
            
            if (checkStateThread != null) {
                checkStateThread.join();
            }
            
        } catch (InterruptedException e) {
            // If interrupted, the remaining joins are skipped and the caller proceeds anyway.
            e.printStackTrace();
        }    
    }
    /**
     * Abstract implementation of Installation thread.
     */
    private abstract class AbstractInstallationThread extends Thread {
        /**
         * Key of the server command this thread polls through commandService.getState.
         */
        private CommandKey cmdKey;
        private boolean aborted = false;
        
        public AbstractInstallationThread(CommandKey pCmdKey) {
            cmdKey = pCmdKey;
        }
        
        /**
         * Synchronized because the flag is written by the abort listener on the UI thread and read
         * by the poll loop on this thread.
         */
        public synchronized void setAborted(boolean aAborted) {
            aborted = aAborted;
        }
        
        public synchronized boolean isAborted() {
            return aborted;
        }
        
        abstract protected boolean doStop();
        
        abstract protected void process(CommandResult commandResult);
        
        @Override
        public void run() {
            boolean runnable = true;
            
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Thread is started.");
            }
            
            // Lets a subclass skip polling entirely. InstallationThread does so for an install
            // that follows a failed rollback.
            if (doStop()) {
                runnable = false;
            }
            
            CommandResult previousResult = null;
            // Polls about every 500 ms until the command reports completion, the thread is
            // aborted, or a call throws.
            while(runnable && !isAborted()) { 
                try {
                    CommandResult commandResult = commandService.getState(cmdKey);
                    previousResult = commandResult;
                    // runnable is computed before process, so the result that reports completion
                    // is still processed exactly once.
                    runnable = !commandResult.isComplete();
                    
                    // Holds the application lock so view updates from this thread do not race with
                    // UI request handling.
                    synchronized(view.getApplication()) {                                    
                        process(commandResult);
                    }
                    
                    // Also sleeps after the final result, which delays the thread's end, and with
                    // it any waitForThreads join, by up to 500 ms.
                    sleep(500);
                } catch (InterruptedException ie) {
                    runnable = false;
                    
                    LOGGER.error("Exception in thread: ", ie);
                    
                    synchronized(view.getApplication()) {
                        showNotificationError(ie.getMessage());
                        mainApplicationController.enableNavigation(true);
                    }
                } catch(Exception e) {
                    // Any failure ends polling and re-enables navigation. The controller state is
                    // left as it was, so the next start press repeats the same action.
                    runnable = false;
                    
                    LOGGER.error("Server side error: ", e);
                    
                    synchronized(view.getApplication()) {
                        showNotificationError(e.getMessage());                        
                        mainApplicationController.enableNavigation(true);        
                    }
                }
            }
            
            // After an abort, the errors of the last fetched result are shown. If the abort came
            // before the first poll, nothing is shown.
            if (isAborted() && previousResult != null) {
                showInstallationErrors(previousResult);
            }
            
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Thread is finished.");
            }
        }
    }
    
    /**
     * Thread that checks the module state.
     */
    private class CheckStateThread extends AbstractInstallationThread {

        public CheckStateThread(CommandKey pCmdKey) {
            super(pCmdKey);
        }
        
        /**
         * Never skips. The check always polls its command.
         */
        protected boolean doStop() {
            return false;
        }
        
        protected void process(CommandResult commandResult) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Process command result: " + commandResult);
            }
            
            List<ProgressStepBean> progressSteps = transformToInternal(commandResult);
            view.updateProgress(progressSteps);
            
            if (commandResult.isComplete()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Progress completed");
                }
                
                boolean withErrors = isErrorsPresent(commandResult);
                
                // Completion is shown only when the check failed. A successful check leaves the
                // progress display for the install that follows.
                if (withErrors) {
                    view.completeProgress(withErrors);
                }
                
                // A failed check keeps the failed* fields and the CHECK_STATE path for a retry. A
                // passing check clears them and switches back to INSTALL.
                if (withErrors) {
                    checkStateError = true;
                } else {
                    failedApplianceId = null;
                    failedModuleName = null;
                    failedApplicationName = null;
                    
                    currentState = InstallerState.INSTALL;
                }
                
                showInstallationErrors(commandResult);
                mainApplicationController.enableNavigation(true);
                // Next is enabled whatever the outcome.
                getNavigationController().setNextEnabled(true);
            }
        }
    }
    
    /**
     * Installation or uninstallation thread.
     */
    private class InstallationThread extends AbstractInstallationThread {
        /**
         * true polls an install command, false polls a rollback command. The flag changes which
         * completion and error handling process applies.
         */
        boolean isInstall = true;
        
        public InstallationThread(CommandKey pCmdKey, boolean install) {
            super(pCmdKey);
            
            isInstall = install;
        }
   
        protected boolean doStop() {
            // An install thread whose preceding rollback failed exits without polling.
            if (isInstall && uninstallError) {
                return true;
            }
            
            return false;
        }
        
        protected void process(CommandResult commandResult) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Process command result: " + commandResult);
            }
            
            List<ProgressStepBean> progressSteps = transformToInternal(commandResult);
            view.updateProgress(progressSteps);
            
            if (commandResult.isComplete()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Progress completed");
                }
                
                boolean withErrors = isErrorsPresent(commandResult);
                
                // completion is shown for the install thread in all cases, and for the
                // uninstall thread only when it finished with errors
                if (withErrors || isInstall) {
                    view.completeProgress(withErrors);
                }     
                
                // Both a failed rollback and a failed install lead to UNINSTALL, so the next start
                // press rolls back the failed parts.
                if (!isInstall && withErrors) {
                    uninstallError = true;
                    currentState = InstallerState.UNINSTALL;
                }
                
                if (isInstall && withErrors) {
                    installError = true;
                    currentState = InstallerState.UNINSTALL;
                } 
                
                showInstallationErrors(commandResult);
                mainApplicationController.enableNavigation(true);
                getNavigationController().setNextEnabled(true);
            }
        }
    }
    
    /**
     * The action the start button performs next. Failure paths switch it, and a successful
     * rollback or check returns it to INSTALL.
     */
    private enum InstallerState {
        INSTALL, UNINSTALL, CHECK_STATE
    }
}
